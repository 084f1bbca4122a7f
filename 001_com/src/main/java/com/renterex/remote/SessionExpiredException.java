/*
 * Unchecked exception carrying the session id that a caller requested, readable through `getId`.
 */
package com.renterex.remote;

public class SessionExpiredException extends RuntimeException {
    private Integer requestedSessionId;

    public SessionExpiredException(final Integer requestedSessionId) {
        this.requestedSessionId = requestedSessionId;
    }

    public Integer getId() {
        return requestedSessionId;
    }
}
