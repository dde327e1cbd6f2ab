/*
 * Base Handler that turns the starting, success and failure callbacks into Messages tagged with a
 * type code and dispatches them on the Handler's thread. When the static test mode flag is set,
 * the callbacks run directly on the caller's thread instead. Subclasses supply success and failure
 * and may override starting or deliverOnSameThread. The sender overloads ignore the sender.
 */
package com.qualcomm.adrenobrowser.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public abstract class SuccessAndFailureHandler<T> extends Handler implements ServerRequestHandler<T> {

    private static final String TAG = SuccessAndFailureHandler.class.getSimpleName();

    protected static final int STARTING_TYPE = 1;
    protected static final int SUCCESS_TYPE = 2;
    protected static final int FAILURE_TYPE = 3;

    /**
     * Static, so one switch changes delivery for every instance at once.
     */
    protected static boolean testMode = false;

	@Override
	public void handleMessage(Message msg) {
		// Exceptions from callbacks are logged here rather than thrown out of handleMessage.
		try {
			handleMessageInternal(msg);
		} catch (Exception e) {
			Log.e(TAG, "Caught Exception in handleMessage ", e);
		}
	}

	@SuppressWarnings("unchecked")
	private void handleMessageInternal(Message msg) {
        if (msg.what == STARTING_TYPE) {
            starting();
        } else if (msg.what == SUCCESS_TYPE) {
			// Unchecked cast to T, so a wrongly typed obj does not fail here but where the value
			// is used.
			success((T) msg.obj);
		} else if (msg.what == FAILURE_TYPE) {
			// A non-Exception obj throws ClassCastException, which handleMessage catches and logs.
			failure((Exception) msg.obj);
        } else {
            Log.e(TAG, "Unrecognized notification type: " + msg.what);
        }
	}

    public void starting() { };

    @Override
    public void sendStarting() {
        // In test mode the callback runs synchronously on the caller's thread and no Message is
        // queued.
        if (deliverOnSameThread()) {
            starting();
        } else {
            // what selects the callback in handleMessageInternal; STARTING carries no obj.
            Message msg = Message.obtain();
            msg.what = STARTING_TYPE;
            sendMessage(msg);
        }
    }

    @Override
	public void sendSuccess(T t) {
        if (deliverOnSameThread()) {
            success(t);
        } else {
		    Message msg = Message.obtain();
		    msg.what = SUCCESS_TYPE;
		    msg.obj = t;
		    sendMessage(msg);
        }
	}

    @Override
	public void sendFailure(Exception e) {
        if (deliverOnSameThread()) {
            failure(e);
        } else {
		    Message msg = Message.obtain();
		    msg.what = FAILURE_TYPE;
		    msg.obj = e;
		    sendMessage(msg);
        }
	}

    @Override
    public void sendStarting(Object sender) {
        sendStarting();
    }

    @Override
    public void sendSuccess(T t, Object sender) {
        sendSuccess(t);
    }

    @Override
    public void sendFailure(Exception e, Object sender) {
        sendFailure(e);
    }

    /**
     * Returns the static flag by default; a subclass can override it to force direct delivery.
     */
    protected boolean deliverOnSameThread() {
        return testMode;
    }

	public static boolean isTestMode() {
		return testMode;
	}

	public static void setTestMode(boolean testMode) {
        SuccessAndFailureHandler.testMode = testMode;
	}

}
