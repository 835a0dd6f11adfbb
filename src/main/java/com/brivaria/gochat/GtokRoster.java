package com.brivaria.gochat;

import java.util.ArrayList;

/** Interface class to handle rosters. */
public interface GtokRoster {

	/** 
	 * Gets the contacts in the roster.
	 * @return The contacts in the roster.
	 */
	public ArrayList<Person> getContacts();
	
	/**
	 * Gets the name associated to the JID given.
	 * @param jid The JID whose name is being asked.
	 * @return The name associated to the JID.
	 */
	public String getName(String jid);
	
	/**
	 * Gets the groups associated to the JID given.
	 * @param jid The JID whose groups are being asked.
	 * @return The groups associated to the JID.
	 */
	public ArrayList<String> getGroups(String jid);
}
