/*
 * Keeps an int count. Each mutator logs, changes the count and calls notifyChanges, which posts a
 * task to GtokApplication with a delay argument of 0, but only while observers are registered, so
 * observers receive the count as an Integer.
 */
package com.brivaria.gochat;

import com.brivaria.gochat.tools.DebugLog;

import java.util.Observable;

/**
 * A counter that notifies its observers whenever its value changes.
 * 
 */
public class ObservableCounter extends Observable {
	
	private int count = 0;

	public int value()
	{
		return count;
	}
	
	@Override
	public String toString()
	{
		return String.valueOf(count);
	}
	
	public int getCount(){
		return count;
	}

	public void setValue(int val)
	{
		DebugLog.addLog("SetValue");
		count = val;
		notifyChanges();
	}

	public void increment()
	{
		DebugLog.addLog("increment");
		count++;
		notifyChanges();
	}
	
	public void increment(int inc)
	{
		DebugLog.addLog("increment");
		count += inc;
		notifyChanges();
	}
	
	public void decrement(int dec)
	{
		DebugLog.addLog("decrement");
		count -= dec;
		notifyChanges();
	}

	// Posts the current value to the observers, if there are any
	public synchronized void notifyChanges() {
		if (countObservers() != 0) {
			GtokApplication.getInstance().postRunnable(new Runnable() {
				
				@Override
				public void run() {
					// Observable.notifyObservers does nothing unless setChanged was called. count
					// is read when the task runs, so observers may see a newer value than the one
					// that caused the post.
					setChanged();
					notifyObservers(new Integer(count));
				}
			},
			0);
		}
	}
}
