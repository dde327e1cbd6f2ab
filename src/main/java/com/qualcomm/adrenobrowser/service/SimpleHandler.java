/*
 * Handler that carries one value of type T to its own thread: notify posts it in a Message, and
 * handleMessage casts msg.obj back and passes it to notified.
 */
package com.qualcomm.adrenobrowser.service;

import android.os.Handler;
import android.os.Message;

public abstract class SimpleHandler<T> extends Handler {

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
        notified((T)msg.obj);
    }

    public void notify(T x) {
        Message msg = Message.obtain();
        msg.what = 0;
        msg.obj = x;
        sendMessage(msg);
    }

    public abstract void notified(T x);
}
