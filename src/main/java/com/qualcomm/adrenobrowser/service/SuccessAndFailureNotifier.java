package com.qualcomm.adrenobrowser.service;

import android.util.Log;

/**
 * Broadcasts a request outcome to every handler the iterator yields, each posting it to its own
 * thread.
 */
public class SuccessAndFailureNotifier<T> extends Notifier<SuccessAndFailureHandler<T>> {

    private static final String TAG = SuccessAndFailureNotifier.class.getSimpleName();

    /**
     * Returns true if at least one handler accepted the send; a handler that throws is logged and
     * skipped, so an empty or all-failing list returns false.
     */
    public boolean notifySuccess(T t) {
        boolean hadHandler = false;
        for (SuccessAndFailureHandler<T> handler : this) {
            try {
                handler.sendSuccess(t);
                hadHandler = true;
            } catch (Exception e1) {
                Log.e(TAG, "Handler send failed: " + handler, e1);
            }
        }
        return hadHandler;
    }

    public boolean notifyFailure(Exception e) {
        boolean hadHandler = false;
        for (SuccessAndFailureHandler<T> handler : this) {
            try {
                handler.sendFailure(e);
                hadHandler = true;
            } catch (Exception e1) {
                Log.e(TAG, "Handler send failed: " + handler, e1);
            }
        }
        return hadHandler;
    }

}
