package com.brivaria.tools;

/**
 * Thread with a volatile stop flag that its run loop can check.
 */
public class StoppableThread extends Thread {
    /**
     * The thread only stops if run() checks this flag; volatile makes a write from another thread
     * visible.
     */
    public volatile boolean stop = false;
}
