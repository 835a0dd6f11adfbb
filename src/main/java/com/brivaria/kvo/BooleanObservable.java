package com.brivaria.kvo;

import java.util.Observable;

/**
 * An observable boolean. Setting a different value notifies the observers at once, on the calling
 * thread, with the new value as a Boolean.
 */
public class BooleanObservable extends Observable {
	private boolean mValue;

	public BooleanObservable(boolean value) {
		mValue = value;
	}

	public boolean get() {
		return mValue;
	}

	public void set(boolean value) {
		if (mValue == value) {
			return;
		}
		mValue = value;
		setChanged();
		notifyObservers(Boolean.valueOf(value));
	}
}
