/*
 * Declares the single call that reports a process's heartbeat: its name, the time it was sent and
 * the period it covers.
 */
package io.dalbero.warlock;

import java.time.Duration;
import java.time.Instant;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface IHeartbeatServiceApi {

    void sendHeartbeat(String processName, Instant timestamp, Duration heartbeatPeriod);
}
