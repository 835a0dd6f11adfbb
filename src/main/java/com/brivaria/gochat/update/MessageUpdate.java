/*
 * Carries a message group, an int index and a type that tells a new message group from a new
 * message.
 */
package com.brivaria.gochat.update;

import com.brivaria.gochat.message.MessageGroup;

public class MessageUpdate {
	public static final int TYPE_NEW_MESSAGE_GROUP = 0;
	public static final int TYPE_NEW_MESSAGE = 1;

	public MessageGroup msgGroup;

	public int index;

	public int type;

}
