/*
 * Signals a failed upload; extending Throwable directly, catch (Exception) misses it.
 */
package com.brivaria.gochat.tools;

public class UploadFailedException extends Throwable {

	private static final long serialVersionUID = 1L;

}
