/*
 * Runs submitted runnables one at a time, in insertion order, on a single background thread that
 * the constructor starts. put appends and wakes the worker if it is waiting, take blocks while the
 * list is empty, and setShutdown stops the loop and wakes the worker.
 */
package com.brivaria.gochat.tools;

import java.util.Vector;

public class WorkerQueue implements Queue {

	private volatile Vector<Runnable> tasks;
	private volatile boolean waiting;
	private volatile boolean shutdown;
	
	
	private class Worker implements Runnable {
		@Override
		public void run() {
			while (!shutdown) {
				Runnable r = null;
				try {
					r = take();
				} catch (Exception e) { }
				
				// Checked again after take, because setShutdown wakes a waiting take, which then
				// returns null.
				if (shutdown) break;
				
				if (r != null) {
					r.run();
				}
			}
		}
	}
	
	
	public WorkerQueue(int startSize) {
		tasks = new Vector<Runnable>(startSize);
		waiting = false;
		shutdown = false;
		Worker worker = new Worker();
		Thread thread = new Thread(worker);
		thread.start();
	}
	
	@Override
	public void put(Runnable r) {
		synchronized (this) {
			tasks.add(r);
			if (waiting) {
				notifyAll();
			}
		}
	}
	
	@Override
	public Runnable take() {
		Runnable r = null;
		if (tasks.isEmpty()) {
			synchronized (this) {
				waiting = true;
				try {
					if (tasks.isEmpty()) wait();
				}
				catch (InterruptedException e) {
					waiting = false;
					if (shutdown) return r;
				}
				if (shutdown) return r;
			}
		}
		
		r = tasks.remove(0);
		return r;
	}
	
	public void setShutdown(boolean isShutdown) {
		shutdown = isShutdown;
		if (waiting) {
			synchronized(this) {
				notifyAll();
			}
		}
	}
}
