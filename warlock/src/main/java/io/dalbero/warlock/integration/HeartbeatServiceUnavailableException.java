/*
 * Unchecked wrapper for any heartbeat call failure; the sender's Retry retries only this type.
 */
package io.dalbero.warlock.integration;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class HeartbeatServiceUnavailableException extends RuntimeException {

    HeartbeatServiceUnavailableException(Throwable cause) {
        super(cause);
    }
}
