package com.fenrerix.tunes;

/**
 * Failure to communicate with iTunes, because this process runs elevated and iTunes does not.
 */
public class ITunesElevatedException extends ITunesRuntimeException {

    public ITunesElevatedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
