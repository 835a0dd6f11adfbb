package com.brivaria.kvo;

import java.lang.reflect.Field;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements KeyValueObservable for a class whose observable properties are Observable fields:
 * the property name is the name of the field declared in cls, which may be private.
 */
public class KeyValueObservingHelper {

	public static void addObserver(Object target, Class<?> cls, String propertyName,
			Observer observer) {
		getObservable(target, cls, propertyName).addObserver(observer);
	}

	public static void deleteObserver(Object target, Class<?> cls, String propertyName,
			Observer observer) {
		getObservable(target, cls, propertyName).deleteObserver(observer);
	}

	private static Observable getObservable(Object target, Class<?> cls, String propertyName) {
		try {
			Field field = cls.getDeclaredField(propertyName);
			field.setAccessible(true);
			return (Observable) field.get(target);
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException("No property " + propertyName + " in " + cls.getName(), e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("Property " + propertyName + " can't be read", e);
		}
	}
}
