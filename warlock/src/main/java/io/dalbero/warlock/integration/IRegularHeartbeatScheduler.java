/*
 * Start and stop contract for periodic heartbeats. It defaults to a NoOp implementation when no
 * module binds another one.
 */
package io.dalbero.warlock.integration;

import com.google.inject.ImplementedBy;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;

@ImplementedBy(IRegularHeartbeatScheduler.NoOp.class)
@ThreadSafe
public interface IRegularHeartbeatScheduler {

    void start();

    void stop();

    @Immutable
    final class NoOp implements IRegularHeartbeatScheduler {

        @Override
        public void start() {}

        @Override
        public void stop() {}
    }
}
