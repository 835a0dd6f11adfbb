package com.brivaria.gochat;

/**
 * Callback for receiving a name.
 *
 */
public interface OnGetNameListener {
	/**
	 * Called with the obtained name
	 * @param name
	 */
	public void onGetName(String name);
}
