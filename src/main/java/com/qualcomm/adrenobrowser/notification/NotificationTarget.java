/*
 * Pairs a ServerRequestHandler with a context object that is passed back to that handler when it
 * is notified; either may be null, and both are fixed at construction.
 */
package com.qualcomm.adrenobrowser.notification;

import com.qualcomm.adrenobrowser.service.ServerRequestHandler;

public class NotificationTarget<T> {
    private ServerRequestHandler<T> handlerRef;
    private Object context;

    public NotificationTarget(ServerRequestHandler<T> handler, Object context){
    	this.handlerRef = handler;
    	this.context = context;
    }

    public ServerRequestHandler<T> getHandler(){
    	return handlerRef;
    }

    public Object getContext(){
    	return context;
    }

}
