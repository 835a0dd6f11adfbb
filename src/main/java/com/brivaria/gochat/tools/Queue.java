/*
 * Contract for a task queue: put adds a runnable, and take hands one back to run.
 */
package com.brivaria.gochat.tools;

/**
 * Queue interface
 * 
 */
public interface Queue {
	public void put(Runnable r);
	public Runnable take();
}
