package com.brivaria.kvo;

import java.util.Observer;

/**
 * An object whose properties can be observed one by one, by property name.
 */
public interface KeyValueObservable {

	void addObserver(Observer observer, String propertyName);

	void deleteObserver(Observer observer, String propertyName);
}
