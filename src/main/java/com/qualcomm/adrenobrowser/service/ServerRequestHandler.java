/*
 * Contract for the life of a server request: starting, success with a result of type T, or failure
 * with an exception, plus send variants and sender overloads.
 */
package com.qualcomm.adrenobrowser.service;

import android.os.Message;

public interface ServerRequestHandler<T> {

    public void handleMessage(Message msg);

    public void sendStarting();

    public void sendSuccess(T t);

    public void failure(Exception e);

    public void sendFailure(Exception e);

    public void success(T t);

	public void sendStarting(Object sender);
	
	public void sendSuccess(T t, Object sender);
	
	public void sendFailure(Exception e, Object sender);

}
