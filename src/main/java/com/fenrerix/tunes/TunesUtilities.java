package com.fenrerix.tunes;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs the work that talks to the player on one long-lived daemon thread.
 */
public final class TunesUtilities {

    private static volatile Thread thread;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        thread = new Thread(runnable, "Tunes");
        thread.setDaemon(true);
        return thread;
    });

    private TunesUtilities() {
    }

    /**
     * Runs the task on the shared thread and waits for it. Called on that thread, runs the task
     * at once.
     *
     * @param runnable task
     * @param timeout  how long to wait at most
     * @param unit     unit of the timeout
     * @throws InterruptedException if interrupted while waiting
     * @throws ExecutionException   if the task failed; its failure is the cause
     * @throws TimeoutException     if the task did not finish in time
     */
    public static void invokeAndWait(final Runnable runnable, final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (Thread.currentThread() == thread) {
            try {
                runnable.run();
            } catch (final RuntimeException | Error e) {
                throw new ExecutionException(e);
            }
            return;
        }
        final Future<?> future = EXECUTOR.submit(runnable);
        try {
            future.get(timeout, unit);
        } catch (final TimeoutException e) {
            future.cancel(true);
            throw e;
        }
    }
}
