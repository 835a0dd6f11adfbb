/*
 * Checked exception type with no fields or messages of its own.
 */
package com.brivaria.gochat;

public class GtokResourceException extends Exception {
	private static final long serialVersionUID = 1L;

}
