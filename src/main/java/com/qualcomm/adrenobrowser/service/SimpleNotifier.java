/*
 * Posts one value to each SimpleHandler the iterator yields; an exception from one handler is
 * ignored.
 */
package com.qualcomm.adrenobrowser.service;

public class SimpleNotifier<T> extends Notifier<SimpleHandler<T>> {

    public void notify(T t) {
        for (SimpleHandler<T> handler : this) {
            try {
                handler.notify(t);
            } catch (Exception e) {
            }
        }
    }

}
