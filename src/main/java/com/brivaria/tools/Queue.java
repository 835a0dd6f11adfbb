package com.brivaria.tools;

/**
 * Generic interface for queue like structures. The queue structure has simple methods to put and take objects from the
 * queue.
 */
public interface Queue {
    /**
     * Puts an object in the last position of the queue
     * 
     * @param object
     *            the object to be placed in queue
     */
    public void put(Runnable object);

    /**
     * Gets an object from the first position of the queue and removes it from queue.
     * 
     * @return the first object queue
     */
    public Runnable take();
}
