/*
 * Shows an indeterminate progress dialog and, in the timed variants, starts a WatchDog whose
 * timeout sends a ProgressTimeoutException to a ServerRequestHandler as a failure. The dialog, the
 * watchdog and the dialog's context are static, so every instance shares one dialog slot. A
 * showDialog call while any dialog is up only logs and returns, and dismissDialog from any
 * instance closes it. Setting up a dialog first stops any running watchdog, and dismissing or
 * cancelling stops it too, so no timeout fires after either.
 */
package com.qualcomm.adrenobrowser.ui.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.service.ServerRequestHandler;
import com.qualcomm.adrenobrowser.utility.WatchDog;

/**
 * Utility class for setting up indeterminate progress dialogs, optionally
 * guarded by a timeout watchdog, which prevent the user from performing
 * actions while the progressed item is being obtained.
 */
public class ProgressDialogHandler implements WatchDog.Listener, DialogInterface.OnCancelListener {

    /**
     * Timeout used by the three-argument showDialog and handed to WatchDog unchanged.
     */
    public static final long DEFAULT_TIMEOUT = 30000;

    public static final String TAG = ProgressDialogHandler.class.getSimpleName();

    /**
     * Stays set from setupProgressDialog until dismissDialog, even after a user cancel. Each
     * showDialog refuses to run while it is set.
     */
    static ProgressDialog progressDialog;
    static WatchDog watchDog;
    static Context contextOfExistingDialog;
    Context context;
    ServerRequestHandler<?> timeoutHandler;

    /**
     * The context of the dialog that is up is kept while it shows. A different context while a
     * dialog is up is logged, not rejected.
     */
    public ProgressDialogHandler(Context context) {
        if ((progressDialog != null) && (context != contextOfExistingDialog)) {
            Log.e(TAG, "context changed with spinning progress dialog");
        }
        this.context = context;
    }
    
    private void setupProgressDialog(boolean cancelable) {
		cancelWatchDog();
        progressDialog = new ProgressDialog(context);
        contextOfExistingDialog = context;
        progressDialog.setCancelable(cancelable);
        progressDialog.setIcon(R.drawable.icon);
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(this);
	}
    
    public void showDialog(int titleId, String message) {
        if (progressDialog != null) {
            Log.e(TAG, "trying to double up progress dialogs (existing one hasn't been dismissed yet)");
            return;
        }
        // The untimed variant is never cancelable and starts no watchdog.
        setupProgressDialog(false);
        progressDialog.setTitle(titleId);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void showDialog(int titleId, int messageId) {
       showDialog(titleId, context.getString(messageId));
    }

    public void showDialog(int titleId, String message, ServerRequestHandler<?> timeoutHandler, long timeOut, boolean cancelable) {
        if (progressDialog != null) {
            Log.e(TAG, "trying to double up progress dialogs (existing one hasn't been dismissed yet)");
            return;
        }
		setupProgressDialog(cancelable);
        progressDialog.setTitle(titleId);
        progressDialog.setMessage(message);
    	// The watchdog starts before show. timeoutHandler is stored on this instance, which is the
    	// listener the WatchDog is given.
    	setupWatchDog(timeoutHandler, timeOut);
        progressDialog.show();
    }

    public void showDialog(int titleId, int messageId, ServerRequestHandler<?> timeoutHandler, long timeOut, boolean cancelable) {
        showDialog(titleId, context.getString(messageId), timeoutHandler, timeOut, cancelable);
    }

    public void showDialog(int titleId, int messageId, ServerRequestHandler<?> timeoutHandler) {
        showDialog(titleId, messageId, timeoutHandler, DEFAULT_TIMEOUT, true);
    }

    public void dismissDialog() {
    	cancelWatchDog();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
            contextOfExistingDialog = null;
        }
    }

    /**
     * Only stops the watchdog, so a cancelled dialog sends no timeout failure. The shared dialog
     * field stays set until dismissDialog runs.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    	cancelWatchDog();
    }

    public void setupWatchDog(ServerRequestHandler<?> timeoutHandler, long timeOut) {
    	this.timeoutHandler = timeoutHandler;
        watchDog =  new WatchDog(timeOut, this);
        watchDog.start();
    }

    public void cancelWatchDog() {
        if (watchDog != null) {
            watchDog.stop();
        }
        watchDog = null;
    }

	@Override
	public void timeOut() {
		// The exception carries this handler, so whoever receives the failure can reach it through
		// getProgressDialogHandler. Without a stored timeoutHandler the timeout does nothing.
		if (timeoutHandler != null) {
			timeoutHandler.sendFailure(new ProgressTimeoutException(this));
		}
	}
	
	public class ProgressTimeoutException extends Exception {
		ProgressDialogHandler progressDialogHandler;
		
		public ProgressTimeoutException(ProgressDialogHandler progressDialogHandler) {
			this.progressDialogHandler = progressDialogHandler;
		}
		
		public ProgressDialogHandler getProgressDialogHandler() {
			return progressDialogHandler;
		}
	}
}
