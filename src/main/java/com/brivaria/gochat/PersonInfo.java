/*
 * Holds what the connection reports about a person: avatar bytes and hash, name and status, each
 * of which a constructor may leave null.
 */
package com.brivaria.gochat;

public class PersonInfo {

	public byte[] avatar;
	public String avatarHash, name, status;

	public PersonInfo (byte[] avatar, String avatarHash, String name, String status) {
		this.avatar = avatar;
		this.avatarHash = avatarHash;
		this.name = name;
		this.status = status;
	}

	public PersonInfo (String avatarHash, byte[] avatar, String name) {
		this(avatar, avatarHash, name, null);
	}

	public PersonInfo (byte[] avatar, String name, String status) {
		this(avatar, null, name, status);
	}
}
