/*
 * Runs a one-shot timer on its own thread that calls the listener once the timeout elapses, unless
 * stop interrupts it first.
 */
package com.qualcomm.adrenobrowser.utility;

public class WatchDog implements Runnable {

    public interface Listener {
        public void timeOut();
    }

    private Thread thread;
    private long timeOut;
    private Listener listener;

    public WatchDog(long timeOut, Listener listener) {
        this.listener = listener;
        this.timeOut = timeOut;
    }

    @Override
    public void run() {
        try {
            synchronized (this) {
                // A timeout of zero makes this wait block until the thread is notified or
                // interrupted.
                wait(timeOut);
            }
            listener.timeOut();
        } catch (InterruptedException e) {
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            synchronized (this) {
                // Cleared under the same lock that stop uses, so a stop after run has ended
                // interrupts nothing.
                thread = null;
            }
        }
    }


    public void start() {
        thread = new Thread(this, WatchDog.class.getSimpleName());
        thread.start();
    }

    public void stop() {
        synchronized (this) {
            if (thread != null) thread.interrupt();
        }
    }
}
