/*
 * Public-field holder for one message; toString prints from, text and created time.
 */
package com.brivaria.gochat.message;

public class RawMessage {
	public String from;
	public String text;
	public String textHash;
	public long createdTimeMillis;
	public String toString(){
		return from + ": " + text + " - " + createdTimeMillis;
	}
}
