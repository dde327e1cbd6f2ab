/*
 * Shows a progress dialog when an operation starts and dismisses it on success. On failure it
 * dismisses the progress dialog and shows a failure dialog built from the exception's message.
 * Failure dialogs report their outcome through cancelHandler into canceled, which does nothing
 * here, so subclasses override canceled to react.
 */
package com.qualcomm.adrenobrowser.notification;

import android.content.Context;

import com.qualcomm.adrenobrowser.service.SimpleHandler;
import com.qualcomm.adrenobrowser.service.SuccessAndFailureHandler;
import com.qualcomm.adrenobrowser.ui.view.FailureDialogHandler;
import com.qualcomm.adrenobrowser.ui.view.ProgressDialogHandler;

public class SuccessAndFailureDialogWrapper<T> extends SuccessAndFailureHandler<T> {

    private final ProgressDialogHandler progressDialogHandler;
    private final FailureDialogHandler failureDialogHandler;
    /**
     * Stays 0 when the four-argument constructor is used; only showFailureDialog(boolean) reads
     * it.
     */
    private final int failureMessageId;
    private int titleId;
    private int messageId;
    /**
     * Passed to the failure dialogs, except in showFailureDialog(boolean), whose parameter of the
     * same name takes its place.
     */
    boolean cancelable;

    public SuccessAndFailureDialogWrapper(Context context, int titleId, int messageId, boolean cancelable) {
        this(context, titleId, messageId, 0, cancelable);
    }

    public SuccessAndFailureDialogWrapper(Context context, int titleId, int messageId, int failureMessageId, boolean cancelable) {
        progressDialogHandler = new ProgressDialogHandler(context);
        this.titleId = titleId;
        this.messageId = messageId;
        failureDialogHandler = new FailureDialogHandler(context);
        this.failureMessageId = failureMessageId;
        this.cancelable = cancelable;
    }

    @Override
    public void starting() {
        if (progressDialogHandler != null) {
            progressDialogHandler.showDialog(titleId, messageId);
        }
    }

    @Override
    public void success(T t) {
        progressDialogHandler.dismissDialog();
    }

    @Override
    public void failure(Exception e) {
        progressDialogHandler.dismissDialog();
        showFailureDialog(e);
    }

    public void showFailureDialog(Exception e) {
        // If the exception has no message, getMessage returns null and null is passed to the
        // dialog.
        showFailureDialog(e.getMessage());
    }

    public void showFailureDialog(String message) {
        failureDialogHandler.showDialog(message, cancelHandler, cancelable);
    }

    /**
     * Shows the string resource given at construction, and the cancelable parameter here replaces
     * the field for this call.
     */
    public void showFailureDialog(boolean cancelable) {
        failureDialogHandler.showDialog(failureMessageId, cancelHandler, cancelable);
    }

    public void showConnectFailureDialog() {
        failureDialogHandler.showConnectFailureDialog(cancelHandler, cancelable);
    }

    /**
     * Forwards each Boolean reported by a failure dialog to canceled on this wrapper.
     */
    SimpleHandler<Boolean> cancelHandler = new SimpleHandler<Boolean>() {
        @Override
        public void notified(Boolean t) {
            SuccessAndFailureDialogWrapper.this.canceled(t);
        }
    };

    public void canceled(boolean canceled){

    }
}
