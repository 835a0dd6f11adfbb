package com.brivaria.gochat.connection;

/**
 * This exception will be thrown whenever someone looks for an avatar
 * but we could not find it.
 *
 */
public class NoAvatarException extends Exception {

    /**
     * Thrown when neither the chat nor the stored avatars have one for the person.
     */
    private static final long serialVersionUID = 1873173373464334596L;

}
