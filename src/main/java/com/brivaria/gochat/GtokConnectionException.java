/*
 * Checked exception that the connection and chat interfaces declare for failed operations.
 */
package com.brivaria.gochat;

public class GtokConnectionException extends Exception {

    public GtokConnectionException() {
        super();
    }
}
