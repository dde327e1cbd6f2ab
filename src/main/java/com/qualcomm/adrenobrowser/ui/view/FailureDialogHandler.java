/*
 * Shows an alert dialog with an ok button and, when asked, a cancel button, and reports the user's
 * answer to a SimpleHandler<Boolean>: false for ok, true for cancel or a back-out cancellation.
 * One AlertDialog is built lazily and kept until dismissDialog or onCancel clears it. Later
 * showDialog calls reuse it and replace only the message and the handler. The ok and cancel
 * listeners are built once in the constructor and read the current handler field at click time.
 */
package com.qualcomm.adrenobrowser.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.qualcomm.adrenobrowser.R;
import com.qualcomm.adrenobrowser.service.SimpleHandler;

/**
 * Utility class for setting up simple dialogs with an "ok" or "cancel"
 * response from the user. The handler is notified (via @see SimpleHandler.notify)
 * in the following cases:
 * a) handler.notify(true) is called in the case of a cancel button press or an unexpected cancellation
 * b) handler.notify(false) is called in the case of a ok button press
 */
public class FailureDialogHandler implements DialogInterface.OnCancelListener {
	
    private final Context context;
    private AlertDialog alertDialog;
    private SimpleHandler<Boolean> handler;
    private DialogInterface.OnClickListener okListener;
    private DialogInterface.OnClickListener cancelListener;
    private AlertDialog.Builder dialogBuilder;
    
    public FailureDialogHandler(Context context)
    {
        this.context = context;
        createOkListener();
        createCancelListener();
    }
    
    /**
     * Builds only when no dialog exists. An existing one is reused as built, so its buttons and
     * cancelability stay as first set until dismissDialog clears the field. Without cancelable the
     * back key cannot cancel the dialog, which leaves ok as the only way out.
     */
    private void setupAlertDialog(boolean cancelable) {
    	if (alertDialog == null) {
    		dialogBuilder = new AlertDialog.Builder(context);
    		dialogBuilder.setCancelable(false);
    		dialogBuilder.setOnCancelListener(this);
    		String ok = context.getString(android.R.string.ok);
            dialogBuilder.setPositiveButton(ok, okListener);
            if (cancelable) {
            	String cancel = context.getString(android.R.string.cancel);
            	dialogBuilder.setNegativeButton(cancel, cancelListener);
            	dialogBuilder.setCancelable(true);
            	dialogBuilder.setOnCancelListener(this);
            }
            alertDialog = dialogBuilder.create(); 
        }
    }

    private void show(String message) {
        alertDialog.setMessage(message);        
        alertDialog.show();
    }
    
    public void showConnectFailureDialog(SimpleHandler<Boolean> handler, boolean cancelable) {
    	showDialog(R.string.connect_failed, handler, cancelable);
    }
    
    public void showDialog(String message, SimpleHandler<Boolean> handler, boolean cancelable) {
    	this.handler = handler;
        setupAlertDialog(cancelable);
        show(message);
    }
    
    public void showDialog(int messageId, SimpleHandler<Boolean> handler, boolean cancelable) {
    	this.handler = handler;
        String message = context.getResources().getString(messageId);
        setupAlertDialog(cancelable);
        show(message);
    }
    
    public void showDialog(Exception e, SimpleHandler<Boolean> handler, boolean cancelable) {
    	showDialog(e.getMessage(), handler, cancelable);
    }

    public void dismissDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Runs when a cancelable dialog is backed out of. The dialog is dropped first, so the next
     * show builds a fresh one, and then true is reported.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        dismissDialog();
        handler.notify(true);
    }

	protected DialogInterface.OnClickListener createOkListener() {
		okListener = new DialogInterface.OnClickListener() {
    		@Override
            public void onClick(DialogInterface dialog, int which) {
                // Clicks from a dialog other than the one currently held are ignored, such as from
                // one that dismissDialog has already released.
                if (dialog == alertDialog) {
                	if (handler != null) {
                		handler.notify(false);
                	}
                }
            }
        };
        return okListener;
	}
	
	protected DialogInterface.OnClickListener createCancelListener() {
		cancelListener = new DialogInterface.OnClickListener() {
    		@Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog == alertDialog) {
                	if (handler != null) {
                		handler.notify(true);
                	}
                }
            }
        };
        return cancelListener;
	}

	/**
	 * Sets no handler of its own, so clicks report to whichever handler an earlier showDialog
	 * stored.
	 */
	public void showDialog(int failureMessageId) {
		String message = context.getResources().getString(failureMessageId);
        setupAlertDialog(false);
        show(message);
	}
}
