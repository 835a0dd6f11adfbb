package com.brivaria.gochat.update;

/**
 * Class that represent the change of one attribute of a person
 * 
 * @see com.brivaria.gochat.contact.Person
 */
public class PersonUpdate {
	/** Flag to know if we are trying to add the person to the favorites */
	public boolean isFavorite;
}
