package com.brivaria.gochat.contact;

/**
 * Represents a object which process a request of the name.
 */
public interface OnGetNameListener {
	/**
	 * Receives the name that was requested.
	 */
	void onGetName(String personName);
}
