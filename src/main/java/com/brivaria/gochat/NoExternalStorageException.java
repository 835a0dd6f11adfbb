/*
 * Checked exception type with no fields or messages of its own.
 */
package com.brivaria.gochat;

public class NoExternalStorageException extends Exception {

}
