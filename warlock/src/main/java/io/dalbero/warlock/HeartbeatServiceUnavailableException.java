/*
 * Unchecked exception that wraps whatever made a heartbeat send fail.
 */
package io.dalbero.warlock;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class HeartbeatServiceUnavailableException extends RuntimeException {

    public HeartbeatServiceUnavailableException(Throwable cause) {
        super(cause);
    }
}
