package com.brivaria.gochat.connection;

import com.brivaria.gochat.contact.Person;

import java.util.ArrayList;

/**
 * This class represents the roster or contact list of the user in a connection.
 *
 */
public interface GtokRoster {

    /**
     * Returns the contacts in this roster.
     *
     * @return the list of contacts.
     */
    ArrayList<Person> getContacts();

    /**
     * Gets the number of groups of this roster.
     *
     * @return the number of groups
     */
    int getGroupCount();

    /**
     * Gets the groups of a user.
     *
     * @param id
     * @return the groups.
     */
    ArrayList<String> getGroups(String id);

    /**
     * Gets the name of a user.
     *
     * @param id
     * @return the name in the contact list.
     */
    String getName(String id);
}
