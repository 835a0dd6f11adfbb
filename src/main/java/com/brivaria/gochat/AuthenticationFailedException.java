/*
 * Checked exception with no state, thrown by ChatTools.login when login fails and the session is
 * no longer valid.
 */
package com.brivaria.gochat;

public class AuthenticationFailedException extends Exception {

}
