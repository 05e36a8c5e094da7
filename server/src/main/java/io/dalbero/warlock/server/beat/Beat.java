/*
 * Holds one heartbeat record: the app and task that sent it, when it arrived, and the instant by
 * which the next one is due. BeatManager builds it with the deadline already computed as arrival
 * time plus timeout, so readers only compare instants.
 */
package io.dalbero.warlock.server.beat;

import java.time.Instant;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class Beat {

    private final String appName;
    private final String taskName;
    private final Instant lastUpdateTimestamp;
    private final Instant timeoutTimestamp;

    Beat(String appName, String taskName, Instant lastUpdateTimestamp, Instant timeoutTimestamp) {
        this.appName = appName;
        this.taskName = taskName;
        this.lastUpdateTimestamp = lastUpdateTimestamp;
        this.timeoutTimestamp = timeoutTimestamp;
    }

    public String getAppName() {
        return appName;
    }

    public String getTaskName() {
        return taskName;
    }

    public Instant getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    public Instant getTimeoutTimestamp() {
        return timeoutTimestamp;
    }
}
