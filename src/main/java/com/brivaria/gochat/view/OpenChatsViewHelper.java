package com.brivaria.gochat.view;

/**
 * Implemented by the host to decide whether an empty list hides itself.
 */
public interface OpenChatsViewHelper {

	/**
	 * Determines whether the view should hide or not when empty, depending on
	 * the activity.
	 * @return true if the view should hide when empty
	 */
	public abstract boolean hideOpenChatsWhenEmpty();

}
