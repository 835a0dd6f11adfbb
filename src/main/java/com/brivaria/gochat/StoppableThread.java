/*
 * Thread with a volatile stop flag, so a write from another thread is seen by it.
 */
package com.brivaria.gochat;

public class StoppableThread extends Thread {
	public volatile boolean stop;
	
	public StoppableThread() {
		stop = false;
	}

}
