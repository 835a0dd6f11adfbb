/*
 * Wraps an ArrayList as an Observable List. Each mutating method delegates to the list and then
 * calls notifyChangesToObservers, which passes the wrapper itself to the observers. Reads delegate
 * directly. retainAll, and changes made through getArray, iterators or subList, send no
 * notification. Notification fires even when a call changes nothing; addAll with an empty
 * collection, for example, returns false but still notifies.
 */
package com.brivaria.tools;

import com.brivaria.gochat.tools.DebugLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;
import java.util.RandomAccess;

public class ObservableArrayList<E> extends Observable implements List<E>, Collection<E>,
		Iterable<E>, RandomAccess, Serializable, Cloneable { 

	private static final long serialVersionUID = 1L;
	
	private ArrayList<E> array;
	
	public ArrayList<E> getArray() {
		return array;
	}
	
	public ObservableArrayList() {
		array = new ArrayList<E>();
	}
	
	public ObservableArrayList(Collection<? extends E> collection) {
		array = new ArrayList<E>(collection);		
	}
	
	public ObservableArrayList(int initialCapacity) {
		array = new ArrayList<E>(initialCapacity);
	}
	
	public boolean add(E object) {
		boolean ret = array.add(object);
		// The log runs before notification, so hasChanged normally reports false here.
		DebugLog.addLog("SHARE UPDATE Añado. ObserverCount:" + this.countObservers() + "   Haschanged()=" + hasChanged());
		notifyChangesToObservers();		
		return ret;
	}
	
	public void add(int index, E object) {
		array.add(index, object);
		notifyChangesToObservers();		
	}
	
	public boolean addAll(Collection<? extends E> collection) {
		boolean ret = array.addAll(collection);
		notifyChangesToObservers();
		return ret;
	}
	
	public boolean addAll(int index, Collection<? extends E> collection) {
		boolean ret = array.addAll(index, collection);
		notifyChangesToObservers();
		return ret;
	}
	
	public void clear() {
		array.clear();
		notifyChangesToObservers();
	}
	
	public boolean contains(Object object) {
		return array.contains(object);
	}
	
	public boolean containsAll(Collection<?> collection) {
		return array.containsAll(collection);
	}
	
	@Override
	public E get(int index) {
		return array.get(index);
	}
	
	public int indexOf(Object object) {
		return array.indexOf(object);
	}
	
	public boolean isEmpty() {
		return array.isEmpty();
	}
	
	public Iterator<E> iterator() {
		return array.iterator();
	}
	
	public int lastIndexOf(Object object) {
		return array.lastIndexOf(object);
	}
	
	public ListIterator<E> listIterator() {
		return array.listIterator();
	}
	
	public ListIterator<E> listIterator(int location) {
		return array.listIterator(location);
	}
	
	@Override
	public E remove(int index) {
		E ret = array.remove(index);
		notifyChangesToObservers();
		return ret;
	}
	
	@Override
	public boolean remove(Object object) {
		boolean ret = array.remove(object);
		notifyChangesToObservers();
		// This log runs after observers have already been notified.
		DebugLog.addLog("SHARE UPDATE Elimino. ObserverCount:" + this.countObservers());
		return ret;
	}
	
	public boolean removeAll(Collection<?> collection) {
		boolean ret = array.removeAll(collection);
		notifyChangesToObservers();		
		return ret;
	}
	
	public boolean retainAll(Collection<?> collection) {
		// Changes the list without notifying observers.
		return array.retainAll(collection);
	}
	
	@Override
	public E set(int index, E object) {
		E ret = array.set(index, object);
		notifyChangesToObservers();
		return ret;
	}
	
	public int size() {
		return array.size();
	}
	
	public List<E> subList(int start, int end) {
		return array.subList(start, end);
	}
	
	public Object[] toArray() {
		return array.toArray();
	}
	
	public <T> T[] toArray(T[] contents) {
		return array.toArray(contents);
	}
	
	/**
	 * setChanged is required because Observable.notifyObservers does nothing unless the changed
	 * flag is set, and it clears that flag afterwards.
	 */
	private void notifyChangesToObservers() {
		setChanged();
		notifyObservers(this);	
	}

}
