/*
 * Remembers every runnable sent through post or postAtFront, so cancelAllCallbacks can remove all
 * of them that are still pending from the handler and then forget them.
 */
package com.brivaria.gochat.tools;

import java.util.ArrayList;

public class CancelableWorkerThread extends WorkerThread {
    ArrayList<Runnable> mCallbacks = new ArrayList<Runnable>();
    Object mLock = new Object();

    @Override
    public void post(Runnable r) {
        synchronized (mLock) {
            mCallbacks.add(r);
        }
        super.post(r);
    }

    @Override
    public void postAtFront(Runnable r) {
        synchronized (mLock) {
            mCallbacks.add(r);
        }
        super.postAtFront(r);

    }

    public void cancelAllCallbacks() {
        synchronized (mLock) {
            for (Runnable callback : mCallbacks) {
                removeCallbacks(callback);

            }
            // Runnables that already ran stay listed until this clear.
            mCallbacks.clear();
        }
    }

}
