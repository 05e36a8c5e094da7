/*
 * Single module that wires the whole client. It installs the channel module with the server
 * address, binds a UTC system clock, and installs the sender module with the process name. It adds
 * an auto-starting scheduler only when a heartbeat period is set. The checks run in order, so a
 * missing address is reported before a missing process name. Retry settings keep the sender
 * module's defaults.
 */
package io.dalbero.warlock.integration;

import com.google.inject.AbstractModule;

import io.dalbero.warlock.WarlockClientModule;

import java.time.Clock;
import java.time.Duration;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public final class IntegratedWarlockClientModule extends AbstractModule {

    public String serverAddress;
    public String processName;
    public Duration heartbeatPeriod;

    public IntegratedWarlockClientModule setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
        return this;
    }

    public IntegratedWarlockClientModule setProcessName(String processName) {
        this.processName = processName;
        return this;
    }

    public IntegratedWarlockClientModule setHeartbeatPeriod(Duration heartbeatPeriod) {
        this.heartbeatPeriod = heartbeatPeriod;
        return this;
    }

    @Override
    protected void configure() {
        if (serverAddress == null) {
            throw new IllegalArgumentException("No server address provided");
        }
        install(new WarlockClientModule().setAddress(serverAddress));
        // The sender stamps each heartbeat with this clock.
        bind(Clock.class).toInstance(Clock.systemUTC());

        if (processName == null) {
            throw new IllegalArgumentException("No process name provided");
        }
        install(new HeartbeatSender.Module().setProcessName(processName));

        // Without a period nothing binds IRegularHeartbeatScheduler, so it falls back to its NoOp
        // and heartbeats are sent only by explicit calls.
        if (heartbeatPeriod != null) {
            install(
                    new RegularHeartbeatScheduler.Module()
                            .setHeartbeatPeriod(heartbeatPeriod)
                            .setAutoStart(true));
        }
    }
}
