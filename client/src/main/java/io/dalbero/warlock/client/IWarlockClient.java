/*
 * Contract for sending one heartbeat for a named task with a timeout period.
 */
package io.dalbero.warlock.client;

import java.time.Duration;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface IWarlockClient {

  void beat(String taskName, Duration timeoutPeriod) throws HeartbeatFailedException;
}
