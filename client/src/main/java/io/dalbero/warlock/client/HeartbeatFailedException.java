/*
 * Checked exception that carries the cause of a failed heartbeat send.
 */
package io.dalbero.warlock.client;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class HeartbeatFailedException extends Exception {
  HeartbeatFailedException(Throwable cause) {
    super(cause);
  }
}
