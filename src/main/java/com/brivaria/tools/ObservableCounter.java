/*
 * Holds an int counter whose setters log, update count and call notifyChanges. That method posts
 * the observer notification through the application's postRunnable with a delay of 0, so observers
 * run later, not inside the setter call.
 */
package com.brivaria.tools;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.tools.DebugLog;

import java.util.Observable;

/**
 * Una clase para utilizar el Pattern Observer para contadores (int)
 */
public class ObservableCounter extends Observable {
    private int count = 0;
     
    public ObservableCounter() {
    }
    
    public int value() {
        return count;
    }
     
    @Override
	public String toString() {
		return String.valueOf(count);
	}
 
    public int getCount() {
        return count;
    }
 
    public void setValue(int value) {
    	DebugLog.addLog("SetValue");
        this.count = value;
        this.notifyChanges();
    }
     
    public void increment() {
    	DebugLog.addLog("increment");
        this.count++;
        this.notifyChanges();
    }
    
     public void increment(int inc) {
    	DebugLog.addLog("increment");
        this.count = count+inc;
        this.notifyChanges();
    }
     
    public void decrement(int dec) {
    	DebugLog.addLog("decrement");
        this.count = count-dec;
        this.notifyChanges();
    }
     
    
    public synchronized void notifyChanges() {
    	// When there are no observers, nothing is posted.
    	if (this.countObservers() == 0) {
    		return;
    	}
    	

        GtokApplication.getInstance().postRunnable(new Runnable() {                        
            @Override
            public void run() {
                setChanged();
                // Sends count as it stands when the runnable runs, so several quick updates can
                // each report only the latest value.
                notifyObservers(count);                         
            }
        } ,0);        
    }
}
