/*
 * Holds one app's snooze as an immutable value: the app name, the full duration asked for in the
 * latest snooze (not the time left) and the instant it ends. SnoozerManager builds these with
 * expiry equal to now plus that duration.
 */
package io.dalbero.warlock.server.snooze;

import java.time.Duration;
import java.time.Instant;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class Snoozer {

    private final String appName;
    private final Duration totalSnoozedDuration;
    private final Instant expiryTimestamp;

    Snoozer(String appName, Duration totalSnoozedDuration, Instant expiryTimestamp) {
        this.appName = appName;
        this.totalSnoozedDuration = totalSnoozedDuration;
        this.expiryTimestamp = expiryTimestamp;
    }

    public String getAppName() {
        return appName;
    }

    public Duration getTotalSnoozedDuration() {
        return totalSnoozedDuration;
    }

    public Instant getExpiryTimestamp() {
        return expiryTimestamp;
    }
}
