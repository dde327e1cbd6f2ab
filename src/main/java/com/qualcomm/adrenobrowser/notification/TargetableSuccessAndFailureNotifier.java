/*
 * Extends SuccessAndFailureNotifier so a success, failure or starting notification can also be
 * sent to one NotificationTarget, using the target's stored context. Success and failure send to
 * the target first, log any exception it throws, and then always run the inherited notification.
 * Starting sends only to the target, without a try block, and makes no inherited call.
 */
package com.qualcomm.adrenobrowser.notification;

import android.util.Log;

import com.qualcomm.adrenobrowser.service.ServerRequestHandler;
import com.qualcomm.adrenobrowser.service.SuccessAndFailureNotifier;

public class TargetableSuccessAndFailureNotifier<T> extends SuccessAndFailureNotifier<T>{

	private static final String TAG = TargetableSuccessAndFailureNotifier.class.getSimpleName();
	
    public void notifySuccess(T t, NotificationTarget<T> target) {
		if(target != null) {
			ServerRequestHandler<T> handler = target.getHandler();
			if(handler != null) {
				try {
					handler.sendSuccess(t, target.getContext());
				} catch(Exception e) {
					Log.w(TAG, "Handler send failed: "+target, e);
				}
			}
		}
		// Runs even when the target is null, has no handler, or its handler threw.
		notifySuccess(t);
    }
	
    public void notifyFailure(Exception e, NotificationTarget<T> target) {
		if(target != null) {
			ServerRequestHandler<T> handler = target.getHandler();
			if(handler != null) {
				try {
					handler.sendFailure(e, target.getContext());
				} catch(Exception e1) {
					Log.w(TAG, "Handler send failed: "+target, e1);
				}
			}
		}
		// As with success, the inherited failure notification runs whatever happened with the
		// target.
		notifyFailure(e);
    }
    
	public void notifyStarting(NotificationTarget<T> target) {
		if(target != null) {
			ServerRequestHandler<T> handler = target.getHandler();
			if(handler != null) {
				// Not wrapped in a try block, so an exception from the handler reaches the caller.
				handler.sendStarting(target.getContext());
			}
		}
	}
}
