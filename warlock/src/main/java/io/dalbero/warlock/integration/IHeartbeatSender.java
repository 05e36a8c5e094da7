/*
 * Sends a heartbeat either with an explicit period or with the time the next one is due.
 * @ImplementedBy makes NoOp the default, so without an explicit binding injected senders silently
 * discard heartbeats.
 */
package io.dalbero.warlock.integration;

import com.google.inject.ImplementedBy;

import java.time.Duration;
import java.time.Instant;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;

@ImplementedBy(IHeartbeatSender.NoOp.class)
@ThreadSafe
public interface IHeartbeatSender {

    void send(Duration heartbeatPeriod) throws HeartbeatServiceUnavailableException;

    void send(Instant nextHeartbeatTimestamp) throws HeartbeatServiceUnavailableException;

    @Immutable
    final class NoOp implements IHeartbeatSender {
        @Override
        public void send(Duration heartbeatPeriod) throws HeartbeatServiceUnavailableException {}

        @Override
        public void send(Instant nextHeartbeatTimestamp) throws HeartbeatServiceUnavailableException {}
    }
}
