/*
 * Wraps another SuccessAndFailureHandler so that a progress dialog is shown while a request runs.
 * On success the dialog is dismissed and the result is forwarded to the wrapped handler. On
 * failure the dialog is also dismissed, a failure dialog with the fixed message id is shown, and
 * the exception is forwarded.
 */
package com.qualcomm.adrenobrowser.service;

import com.qualcomm.adrenobrowser.ui.view.FailureDialogHandler;
import com.qualcomm.adrenobrowser.ui.view.ProgressDialogHandler;

public class ServerRequestHandlerProgressWrapper<T> extends SuccessAndFailureHandler<T> implements ServerRequestHandler<T> {

    private final SuccessAndFailureHandler<T> handler;

    private final ProgressDialogHandler progressDialogHandler;
    private final FailureDialogHandler failureDialogHandler;
    private final int failureMessageId;

    public ServerRequestHandlerProgressWrapper(SuccessAndFailureHandler<T> handler, ProgressDialogHandler progressDialogHandler, FailureDialogHandler failureDialogHandler, int failureMessageId) {
        this.handler = handler;
        this.progressDialogHandler = progressDialogHandler;
        this.failureDialogHandler = failureDialogHandler;
        this.failureMessageId = failureMessageId;
    }

    public void showDialog(int titleId, int messageId) {
        // Passes itself to the progress dialog handler along with the title and message ids.
        progressDialogHandler.showDialog(titleId, messageId, this);
    }

    @Override
    public void failure(Exception e) {
        progressDialogHandler.dismissDialog();
        failureDialogHandler.showDialog(failureMessageId);
        // Forwarded through sendFailure, so the wrapped handler gets it on its own thread unless
        // test mode delivers it at once.
        handler.sendFailure(e);
    }

    @Override
    public void success(T t) {
        progressDialogHandler.dismissDialog();
        handler.sendSuccess(t);
    }

}
