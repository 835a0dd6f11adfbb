/*
 * Holds a contact's avatar bytes, avatar hash, name and status in public mutable fields; the
 * shorter constructors delegate to the full one and leave the omitted field null.
 */
package com.brivaria.gochat.contact;

public class PersonInfo {
	public byte[] avatar;
	public String avatarHash;
	public String name;
	public String status;
	
	public PersonInfo(byte[] avatar, String avatarHash, String name, String status) {
		this.avatar = avatar;
		this.avatarHash = avatarHash;
		this.name = name;
		this.status = status;
	}
	
	public PersonInfo(byte[] avatar, String name, String status) {this(avatar, null, name, status);}
	/**
	 * Takes the hash before the avatar bytes, the reverse of the full constructor's order, and
	 * leaves status null.
	 */
	public PersonInfo(String avatarHash, byte[] avatar, String name) {this(avatar, avatarHash, name, null);}
}
