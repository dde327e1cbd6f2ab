/*
 * Keeps listeners only through weak references, so registering does not keep a listener reachable.
 * It calls the start hook when the list grows to one entry and the stop hook when removal empties
 * it. Mutation, counting and iterator creation all synchronize on the notifier, and subclasses
 * reach listeners with for-each through WeakRefListIterator.
 */
package com.qualcomm.adrenobrowser.service;

import com.qualcomm.adrenobrowser.utility.WeakRefListIterator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class Notifier<T> implements Iterable<T> {

    protected List<WeakReference<T>> listeners;

    public Notifier() {
        listeners = new ArrayList<WeakReference<T>>();
    }

    public synchronized void addListener(T listener) {
        listeners.add(new WeakReference<T>(listener));
        // Checked after the add, so start fires only when this entry is the first; cleared
        // references still count toward size.
        if (listeners.size() == 1)
            start();
    }

    public synchronized void removeListener(T listener) {
        if (listeners.size() > 0) {
            ListIterator<WeakReference<T>> iter = listeners.listIterator();
            while (iter.hasNext()) {
                WeakReference<T> ref = iter.next();
                T l = ref.get();
                // Compares by identity and stops at the first match, so a listener added twice
                // keeps its other entry; cleared references met earlier are pruned.
                if (l == listener) {
                    iter.remove();
                    break;
                } else if (l == null) {
                    iter.remove();
                }
            }
            // Pruning can empty the list and trigger stop even when the given listener was never
            // found.
            if (listeners.size() == 0)
                stop();
        }
    }

    public synchronized void removeAllListeners() {
        if (listeners.size() > 0) {
            listeners.clear();
            stop();
        }
    }

    public synchronized int getListenerCount() {
        return listeners.size();
    }

    protected void start() {
    }

    protected void stop() {
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return new WeakRefListIterator<T>(listeners);
    }

}
