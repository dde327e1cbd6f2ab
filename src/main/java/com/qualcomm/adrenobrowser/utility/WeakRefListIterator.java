/*
 * Iterates the live referents of a list of weak references, walking a snapshot copy so that
 * cleared references can be removed from the backing list along the way. The next live value is
 * fetched ahead, so hasNext only checks it, and null marks the end.
 */
package com.qualcomm.adrenobrowser.utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class WeakRefListIterator<TT> implements Iterator<TT> {
    List<WeakReference<TT>> base;
    ListIterator<WeakReference<TT>> iter;
    TT next;

    public WeakRefListIterator(List<WeakReference<TT>> base) {
        this.base = base;
        // The copy keeps base.remove in prepare from disturbing this iterator.
        this.iter = new ArrayList<WeakReference<TT>>(base).listIterator();
        prepare();
    }

    // Advances to the next live referent, dropping cleared references from the backing list.
    protected void prepare() {
        while (iter.hasNext()) {
            WeakReference<TT> ref = iter.next();
            next = ref.get();
            if (next != null)
                return;
            else {
                iter.remove();
                base.remove(ref);
            }
        }
        next = null;
    }

    @Override
    public boolean hasNext() {
        return (next != null);
    }

    @Override
    public TT next() {
        // Once the list is exhausted this returns null rather than throwing.
        TT result = next;
        prepare();
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
