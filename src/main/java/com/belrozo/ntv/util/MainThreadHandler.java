/*
 * Supplies one shared Handler bound to the main looper, so runnables posted to it run on the main
 * thread. It is created lazily under a class lock.
 */
package com.belrozo.ntv.util;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler extends Handler {

    private static volatile MainThreadHandler instance;

    private MainThreadHandler() {
        super(Looper.getMainLooper());
    }

    public static MainThreadHandler getInstance() {
        // This fast path skips the lock once the instance exists; because the field is volatile, a
        // thread that sees it non-null also sees a fully constructed handler.
        if (null != instance) {
            return instance;
        }

        // The second check inside the lock stops two threads that both passed the first check from
        // creating two handlers.
        synchronized (MainThreadHandler.class) {
            if (null == instance) {
                instance = new MainThreadHandler();
            }
        }

        return instance;
    }
}
