package com.brivaria.gochat.connection;

/**
 * Exception thrown when the password entered by the user is incorrect.
 *
 *
 */
public class IncorrectPasswordException extends Exception {

	/**
	 * Kept separate from AuthenticationFailedException so the password can be asked for again.
	 */
	private static final long serialVersionUID = 1L;

}
