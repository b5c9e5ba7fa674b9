package com.ixretec.android.nvlisten.module;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Default uncaught-exception handler: logs the trace, finishes the open activities and hands the
 * exception on to the handler that was there before. It ends no process itself.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private MyActivityLifecycleCallbacks mCallback;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Makes this the default handler. Called again (a second Application start in one process),
     * it keeps the handler found the first time rather than chaining to itself.
     */
    public void initial(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public void setLifecycleCallback(MyActivityLifecycleCallbacks callback) {
        mCallback = callback;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaught exception in thread " + thread.getName(), ex);
        try {
            if (mCallback != null) {
                for (Activity activity : mCallback.getActivities()) {
                    if (!activity.isFinishing()) {
                        activity.finish();
                    }
                }
            }
        } finally {
            // The exception goes on even when finishing an activity fails.
            if (mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(thread, ex);
            }
        }
    }
}
