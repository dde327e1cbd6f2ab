/*
 * Android Service that runs queued requests on a small pool of worker threads, taking them from a
 * shared PriorityQueue so that the smallest request by compareTo runs first. queueRequest adds a
 * request, wakes one waiting worker and starts another worker if fewer than MAX_THREADS exist.
 * Each worker passes requests to processRequest and exits when it is interrupted or idle for
 * MAX_DORMANT_TIME, and the last worker to exit calls stopSelf. Locks are always taken queue
 * first, then threads.
 */
package com.qualcomm.adrenobrowser.service;

import android.app.Service;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

public abstract class ThreadedService<T extends Comparable<T>> extends Service implements Runnable {

    protected static final long MAX_DORMANT_TIME = 5 * 60 * 1000;  // 5 minutes
    protected static final int MAX_THREADS = 3;

    private PriorityQueue<T> queue;
    private List<Thread> threads;
    /**
     * Static counter appended to worker names, giving name-0, name-1 and so on; it is never reset.
     */
    protected static int threadId;
    protected final String name;

    public ThreadedService(String name) {
        super();
        queue = new PriorityQueue<T>();
        threads = new ArrayList<Thread>();
        this.name = name;
    }

    @Override
    public void onDestroy() {
        // Clears pending requests and interrupts every worker; a worker in wait or sleep gets
        // InterruptedException, others see the flag at the top of their loop.
        synchronized (queue) {
            queue.clear();
            synchronized (threads) {
                for (Thread t : threads) {
                    t.interrupt();
                }
            }
        }
        Log.i(name, "Destroyed!");
    }

    protected void queueRequest(T request) {
        synchronized (queue) {
            queue.offer(request);
            // Wakes at most one worker waiting on the queue.
            queue.notify();
        }

        // Runs after the first lock is released, so other workers may already have drained the
        // queue when it checks size.
        createRequestHandler();
    }

    protected void createRequestHandler() {
        synchronized (queue) {
            if (queue.size() > 0) {
                synchronized (threads) {
                    // Caps the pool at MAX_THREADS; further requests wait for an existing worker.
                    if (threads.size() < MAX_THREADS) {
                        Thread requester = new Thread(this,name+"-"+threadId++);
                        threads.add(requester);
                        requester.start();
                    }
                }
            }
        }
    }

    @Override
    public void run() {
        T request = null;
        long lastActiveTime = System.currentTimeMillis();
        int count = 0;
        try {
            while (true) {
                try {
                    if (Thread.interrupted()) {
                        return;
                    }

                    synchronized (queue) {
                        if (queue.size() == 0) {
                            // The timed wait can end by notify, interrupt, timeout or spuriously,
                            // so size is checked again below.
                            queue.wait(MAX_DORMANT_TIME);
                        }

                        if (queue.size() > 0) {
                            request = queue.poll();
                            count++;
                        } else {
                            long curtime = System.currentTimeMillis();
                            // Idle time counts from thread start or the last finished request; a
                            // request finished at time t with nothing after it lets the worker
                            // exit at the first empty check after t plus 300000 ms.
                            if (curtime > lastActiveTime + MAX_DORMANT_TIME) {
                                // Deregistered under the queue lock, so a request queued from
                                // here on starts a new worker instead of counting this one.
                                synchronized (threads) {
                                    threads.remove(Thread.currentThread());
                                }
                                return;
                            }
                        }
                    }

                    if (request != null) {
                        try {
                            processRequest(request);
                        } catch (InterruptedException e) {
                            // Rethrown so the outer catch restores the interrupt flag and the next
                            // loop pass exits.
                            throw e;
                        } catch (Throwable e) {
                            Log.e(name, "ThreadedService thread failed: " + request, e);
                        } finally {
                            lastActiveTime = System.currentTimeMillis();
                            request = null;
                            // Short pause after each request before the worker checks the queue
                            // again.
                            Thread.sleep(25);
                        }
                    }
                } catch (InterruptedException e) {
                    // Restoring the flag makes the Thread.interrupted check at the top of the loop
                    // end the worker.
                    Thread.currentThread().interrupt();
                } catch (final RuntimeException e) {
                    // A runtime failure outside processRequest ends this worker; the finally block
                    // still deregisters it.
                    Log.e(name, "ThreadedService thread failed - giving up", e);
                    return;
                }
            }
        } finally {
            // A worker that exits deregisters itself; the last one stops the service.
            synchronized (threads) {
                threads.remove(Thread.currentThread());
                // Only the last exiting worker stops the service.
                if (threads.size() == 0) {
                    stopSelf();
                }
            }
        }
    }

    /**
     * Runs on a worker thread, possibly alongside other workers handling other requests; throwing
     * InterruptedException ends the worker, while any other Throwable is logged and the worker
     * continues.
     */
    public abstract void processRequest(T request) throws InterruptedException;

}
