/*
 * Starts itself in the constructor and runs an Android Looper whose Handler executes posted
 * runnables on this thread. run publishes the looper and handler under the object lock and
 * notifies. The posting and removal methods wait on that lock until both exist, and quit until the
 * looper exists, so all of them can be called right after construction.
 */
package com.brivaria.gochat.tools;

import android.os.Handler;
import android.os.Looper;

/**
 * Worker thread that uses an Android Handler to process runnables
 * 
 * 
 */
public class WorkerThread extends Thread {
	private Handler mHandler;
	private Looper mLooper;

	@Override
	public void run() {
		Looper.prepare();

		synchronized (this) {
			mLooper = Looper.myLooper();
			mHandler = new Handler();
			notifyAll();
		}

		Looper.loop();
	}

	public WorkerThread() {
		start();
	}

	/**
	 * Queues r ahead of every pending message instead of after them.
	 */
	public void postAtFront(Runnable r) {
		if (mLooper == null || mHandler == null) {
			synchronized (this) {
				while (mLooper == null || mHandler == null) {
					try {
						wait();
					} catch (InterruptedException e) {

					}
				}
			}
		}
		mHandler.postAtFrontOfQueue(r);
	}

	public void post(Runnable r) {
		if (mLooper == null || mHandler == null) {
			synchronized (this) {
				while (mLooper == null || mHandler == null) {
					try {
						wait();
					} catch (InterruptedException e) {

					}
				}
			}
		}
		mHandler.post(r);
	}

	public void put(Runnable r) {
		post(r);
	}
	public void removeCallbacks(Runnable r) {
		if (mLooper == null || mHandler == null) {
			synchronized (this) {
				while (mLooper == null || mHandler == null) {
					try {
						wait();
					} catch (InterruptedException e) {

					}
				}
			}
		}

		mHandler.removeCallbacks(r);
	}

	public synchronized void quit() {
		while (mLooper == null) {
			try {
				wait();
			} catch (InterruptedException e) {

			}
		}
		mLooper.quit();
	}

}
