/*
 * Carries one contact with a byte event code, either ADD or REMOVE.
 */
package com.brivaria.gochat.update;

import com.brivaria.gochat.contact.Person;

public class GroupUpdate {
	public static final byte ADD = 0;

	public static final byte REMOVE = 1;

	public byte event;

	public Person contact;

}
