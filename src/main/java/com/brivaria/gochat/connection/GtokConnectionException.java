package com.brivaria.gochat.connection;

/**
 * Exception produced by a GtokConnection.
 *
 */
public class GtokConnectionException extends Exception {

	/**
	 * Wraps any connection-level failure, including unexpected throwables during connect.
	 */
	private static final long serialVersionUID = 1L;
}
