/*
 * Checks TunesUtilities.invokeAndWait: tasks run on one thread other than the caller's, a call
 * made from that thread runs its task at once, a task's exception comes back as an
 * ExecutionException's cause, and a task outlasting the wait gives a TimeoutException.
 */
package com.fenrerix.tunes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class TunesUtilitiesTest {

    @Test
    void runsTasksOnOneThread() throws Exception {
        final AtomicReference<Thread> first = new AtomicReference<>(), second = new AtomicReference<>();
        TunesUtilities.invokeAndWait(() -> {
            first.set(Thread.currentThread());
            try {
                // called on its own thread, it runs the task at once instead of waiting for itself
                TunesUtilities.invokeAndWait(() -> second.set(Thread.currentThread()), 1, TimeUnit.SECONDS);
            } catch (final Exception e) {
                throw new IllegalStateException(e);
            }
        }, 5, TimeUnit.SECONDS);
        assertNotEquals(Thread.currentThread(), first.get());
        assertSame(first.get(), second.get());

        final IllegalStateException failure = new IllegalStateException();
        assertSame(failure, assertThrows(ExecutionException.class, () -> TunesUtilities.invokeAndWait(() -> {
            throw failure;
        }, 5, TimeUnit.SECONDS)).getCause());
        // The task sleeps 2000 ms against a 50 ms wait, so the call times out while it still runs.
        assertThrows(TimeoutException.class, () -> TunesUtilities.invokeAndWait(() -> {
            try {
                Thread.sleep(2000);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, 50, TimeUnit.MILLISECONDS));
        // This task waits behind the sleeping one, about 2 s inside the 5 s allowed, and still
        // runs on the first thread.
        TunesUtilities.invokeAndWait(() -> second.set(Thread.currentThread()), 5, TimeUnit.SECONDS);
        assertEquals(first.get(), second.get());
    }
}
