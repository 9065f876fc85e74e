/*
 * Unchecked exception that wraps a failure to reach the player, with an optional message and a
 * cause.
 */
package com.fenrerix.tunes;

/**
 * Failure to communicate with iTunes.
 */
public class ITunesRuntimeException extends RuntimeException {

    public ITunesRuntimeException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public ITunesRuntimeException(final Throwable cause) {
        super(cause);
    }
}
