/*
 * Delivers starting, success and failure notifications to its own callbacks through the
 * superclass, then passes each one on to the handler held in a NotificationTarget. When
 * forwarding, it sends the target's stored context rather than the context that arrived.
 */
package com.qualcomm.adrenobrowser.notification;

import com.qualcomm.adrenobrowser.service.SuccessAndFailureHandler;

/**
 * A contextual handler that, after handling starting, success and failure notifications itself,
 * forwards them on to a contained NotificationTarget.
 * 
 * @param <T>
 * @param <C>
 */
public abstract class ContextualSuccessAndFailureForwarder<T,C> extends ContextualSuccessAndFailureHandler<T, C> {

	/**
	 * Forwarding is skipped when this is null or holds a null handler.
	 */
	NotificationTarget<T> forwardTo;
	
	
	public ContextualSuccessAndFailureForwarder(SuccessAndFailureHandler<T> handler) {
		// Forwards with a null context.
		this(new NotificationTarget<T>(handler, null));
	}
	
	public ContextualSuccessAndFailureForwarder(SuccessAndFailureHandler<T> handler, C context) {
		this(new NotificationTarget<T>(handler, context));
	}
	
	public ContextualSuccessAndFailureForwarder(NotificationTarget<T> forward) {
		forwardTo = forward;
	}
	
	@Override
	public void sendStarting(Object context) {
		super.sendStarting(context);
		if(forwardTo != null && forwardTo.getHandler() != null) {
			// The target receives its own stored context, not the context passed to this call.
			forwardTo.getHandler().sendStarting(forwardTo.getContext());
		}
	}

	@Override
	public void sendSuccess(T t, Object context) {
		super.sendSuccess(t, context);
		if(forwardTo != null && forwardTo.getHandler() != null) {
			forwardTo.getHandler().sendSuccess(t, forwardTo.getContext());
		}
	}

	@Override
	public void sendFailure(Exception e, Object context) {
		super.sendFailure(e, context);
		if(forwardTo != null && forwardTo.getHandler() != null) {
			forwardTo.getHandler().sendFailure(e, forwardTo.getContext());
		}
	}

}
