package com.brivaria.gochat.connection;

/**
 * This exception will be thrown after trying to login with valid user
 * but expired token
 *
 */
public class AuthenticationFailedException extends Exception {

	/**
	 * Thrown by login when credentials fail or the session is no longer valid.
	 */
	private static final long serialVersionUID = 1L;

}
