/*
 * Keeps the current snooze for each app name in one map, guarded by locking on the map itself, and
 * is shared as a singleton by the snooze and snoozers commands. Expired entries are not dropped by
 * a timer; they are pruned lazily whenever getSnoozers is read.
 */
package io.dalbero.warlock.server.snooze;

import com.google.common.collect.ImmutableMap;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@ThreadSafe
public final class SnoozerManager {

    private final Clock clock;
    private final Map<String, Snoozer> snoozers = new HashMap<>();

    @Inject
    SnoozerManager(Clock clock) {
        this.clock = clock;
    }

    public ImmutableMap<String, Snoozer> getSnoozers() {
        Instant now = clock.instant();
        synchronized (snoozers) {
            // Only entries strictly before now are removed, so a snooze ending exactly at now
            // still shows; the returned copy is not affected by later changes.
            snoozers.values().removeIf(s -> s.getExpiryTimestamp().isBefore(now));
            return ImmutableMap.copyOf(snoozers);
        }
    }

    public void clear(String appName) {
        synchronized (snoozers) {
            snoozers.remove(appName);
        }
    }

    public void snooze(String appName, Duration snoozedTime) {
        Instant expiry = clock.instant().plus(snoozedTime);
        synchronized (snoozers) {
            snoozers.put(appName, new Snoozer(appName, snoozedTime, expiry));
        }
    }
}
