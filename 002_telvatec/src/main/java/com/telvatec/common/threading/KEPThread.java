package com.telvatec.common.threading;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default thread management class for use in Java Agents.
 *
 * This class creates a thread using the <code>ScheduledExecutorService</code> class.
 * To create a thread, call the <code>start</code> with a <code>Runnable</code> class.
 * To stop the thread, use the <code>stop</code> method, which implements a graceful shutdown.
 */
public class KEPThread {

    private static final Logger LOG = LoggerFactory.getLogger(KEPThread.class);

    private ScheduledExecutorService thread;
    private ScheduledFuture<?> task;

    /**
     * This class is a capture-all wrapper for Runnable that catches any runtime exceptions that
     * escape beyond the main thread class and prints an error message. This
     * will prevent crashes caused by unhandled runtime errors from bringing down our process.
     *
     */
    class _Runnable implements Runnable {
        Runnable target;

        _Runnable(Runnable target) {
            this.target = target;
        }

        @Override
        public void run() {
            try {
                target.run();
            } catch(RuntimeException e) {
                LOG.error("KEPThread detected a runtime exception in thread \"{}\". Reason: \"{}\"", Thread.currentThread().getName(), e.getMessage());
            }
        }
    }

    /**
     * Custom thread factory class
     *
     * Creates a factory that use default parameters and set's a custom thread name.
     * This is useful to identify thread type in debugging.
     */
    class _ThreadFactory implements ThreadFactory {
        String name;
        _ThreadFactory(String name){
            this.name = name;
        }
        @Override
        public Thread newThread(Runnable r) {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setName(name);
            return t;
        }
    }

    /**
     * Start thread using the Runnable interface.
     *
     * @param run the task to execute on a new thread
     * @param rateMS the scheduled delay between successive calls of target
     * @param name the custom name assigned to the thread class
     */
    public void start(Runnable run, Integer rateMS, String name) {
        thread = Executors.newSingleThreadScheduledExecutor(new _ThreadFactory(name));
        task = thread.scheduleAtFixedRate(new _Runnable(run), rateMS, rateMS, TimeUnit.MILLISECONDS);
    }

    /**
     * Start a single run thread using the Runnable interface.
     *
     * @param run the task to execute on a new thread
     * @param name the custom name assigned to the thread class
     */
    public void start(Runnable run, String name) {
        thread = Executors.newSingleThreadScheduledExecutor(new _ThreadFactory(name));
        task = thread.schedule(run, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops thread that was instantiated from a Runnable.
     *
     * This is a blocking call until the thread is stopped.
     */
    public void stop(){
        if (task == null) {
            return;
        }
        task.cancel(true);
        thread.shutdownNow();
        try {
            thread.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            LOG.warn("Failed to stop thread:", e);
        }
    }

    /**
     * Block waiting for the current Agent task to complete
     *
     *  This method is a non-reentrant blocking call that waits for the specified timeout period for
     *  the current Agent thread to complete. It also covers when the Agent thread is a  single-run thread.
     *  This can be used to synchronously wait for a single-run thread to complete, however, if the Agent thread
     *  is not a single-run thread, the join command will most likely expire.
     *
     * @param timeout how long to wait
     * @param unit a TimeUnit determining how to interpret the timeout parameter
     */
    public void join(long timeout, TimeUnit unit) {
        if (task != null) {
            try {
                task.get(timeout, unit);
            } catch (InterruptedException e) {
                LOG.warn("The current thread was interrupted while waiting. Reason {}", e.getMessage(), e);
            } catch (ExecutionException e) {
                LOG.warn("The computation threw an exception. Reason {}", e.getMessage(), e);
            } catch (TimeoutException e) {
                LOG.error("Timeout exception. Reason {}", e.getMessage(), e);
            }
        }
    }
}
