/*
 * Collects RawMessage items with sender name, unread count and update time; toString prints a
 * header line then one line per message, so messages must be set.
 */
package com.brivaria.gochat.message;

import java.util.ArrayList;

public class RawMessageSet {
	public String from;
	public String fromName;
	public long updatedTimeMillis;
	public int unreadCount;
	public ArrayList<RawMessage> messages;
	public String toString(){
		String str = "fromId: " + from + " fromName: " + fromName + " unreadCount:" + 
						unreadCount + " updatedTime=" + updatedTimeMillis + " \n";
		for (RawMessage m :  messages){
			str += m;
			str +=  '\n';
		}
		return str;
	}
}
