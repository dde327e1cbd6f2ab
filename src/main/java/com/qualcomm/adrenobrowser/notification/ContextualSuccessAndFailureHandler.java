/*
 * Extends SuccessAndFailureHandler so each starting, success and failure notification carries a
 * context object. Each send method either calls the callback directly, when deliverOnSameThread
 * returns true, or posts a Message with its own what code. handleMessage later unpacks that
 * Message into the contextual callback. The context-free send methods forward with a null context.
 * The context-free success and failure are final no-ops, so subclasses implement only the
 * two-argument versions.
 */
package com.qualcomm.adrenobrowser.notification;

import android.os.Message;

import com.qualcomm.adrenobrowser.service.SuccessAndFailureHandler;

public abstract class ContextualSuccessAndFailureHandler<T,C> extends SuccessAndFailureHandler<T> {
	/**
	 * These what codes mark contextual messages; any other code is handed to the superclass's
	 * handleMessage.
	 */
	protected static final int CONTEXTUAL_STARTING_TYPE = 11;
	protected static final int CONTEXTUAL_SUCCESS_TYPE = 12;
	protected static final int CONTEXTUAL_FAILURE_TYPE = 13;

	/**
	 * By default the context is ignored and the context-free starting is called.
	 */
	public void starting(C context) {starting();}

	@Override
	public void sendSuccess(T t) {sendSuccess(t ,null);}
	
	@Override
	public void sendFailure(Exception e) {sendFailure(e, null);}
	
	@Override
	public final void failure(Exception e) {}
	
	/**
	 * Final and empty so results reach only the contextual success; a subclass cannot receive them
	 * here.
	 */
	@Override
	public final void success(T t) {}
	
	public abstract void success(T result, C context);
	
	public abstract void failure(Exception e, C context);

	@Override
	public void handleMessage(Message msg) {
		// The casts to C are unchecked, so the context's type depends on what the sender passed;
		// failures read the exception from the Tuple's e field.
		if(msg.what == CONTEXTUAL_STARTING_TYPE) starting((C) msg.obj);
		else if(msg.what==CONTEXTUAL_SUCCESS_TYPE) success(((Tuple)msg.obj).t,(C)((Tuple)msg.obj).c);
		else if(msg.what==CONTEXTUAL_FAILURE_TYPE) failure(((Tuple)msg.obj).e,(C)((Tuple)msg.obj).c);
		else super.handleMessage(msg);
	}
	
	@Override
	public void sendStarting() {sendStarting(null);}
	
	@Override
	public void sendSuccess(T t, Object context) {
		// When deliverOnSameThread is false, the callback runs later on this handler's thread via
		// the queued message instead of on the caller's thread.
		if(deliverOnSameThread()) success(t,(C) context);
		else {
			Message msg = Message.obtain();
			msg.what = CONTEXTUAL_SUCCESS_TYPE;
			// A Tuple pairs the result with its context because Message.obj holds only one object.
			msg.obj = new Tuple(t,context);
			sendMessage(msg);
		}
	}
	
	@Override
	public void sendFailure(Exception e, Object context) {
		if(deliverOnSameThread()) failure(e,(C) context);
		else {
			Message msg = Message.obtain();
			msg.what = CONTEXTUAL_FAILURE_TYPE;
			msg.obj = new Tuple(e, context);
			sendMessage(msg);
		}
	}
	
	@Override
	public void sendStarting(Object context) {
		if(deliverOnSameThread()) starting((C) context);
		else {
			Message msg = Message.obtain();
			msg.what = CONTEXTUAL_STARTING_TYPE;
			// A starting notification has no result, so the context goes into obj directly without
			// a Tuple.
			msg.obj = context;
			sendMessage(msg);
		}
	}

	/**
	 * Only one of t and e is set, depending on which constructor is used, and c holds the context
	 * in both cases.
	 */
	protected class Tuple {
		T t;
		Exception e;
		Object c;
		
		public Tuple(T t, Object c) {this.t = t; this.c = c;}
		
		public Tuple(Exception e, Object c) {this.e = e; this.c = c;}
	}
	
}
