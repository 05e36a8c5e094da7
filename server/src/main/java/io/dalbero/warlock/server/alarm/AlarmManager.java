/*
 * Turns overdue beats into alarms and broadcasts them. A single-thread scheduler runs check one
 * minute after construction and then one minute after each run ends. check rebuilds the whole list
 * from BeatManager, so an alarm removed by clear returns at the next check while its beat is still
 * overdue. Snoozed apps stay in the list but are left out of the broadcast. check and clear lock
 * this instance, while list reads the volatile field without locking.
 */
package io.dalbero.warlock.server.alarm;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.MoreExecutors;

import io.dalbero.warlock.server.beat.BeatManager;
import io.dalbero.warlock.server.session.SlackSession;
import io.dalbero.warlock.server.snooze.SnoozerManager;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Every minute, replaces the alarms with the beats whose timeout has passed, and broadcasts those
 * of the apps that are not snoozed.
 */
@Singleton
@ThreadSafe
public final class AlarmManager {

    private final BeatManager beats;
    private final SnoozerManager snoozers;
    private final SlackSession session;
    private final Clock clock;

    /**
     * Always replaced by a new immutable list, never changed in place, so list can return it
     * without copying or locking.
     */
    private volatile ImmutableList<Alarm> alarms = ImmutableList.of();

    @Inject
    AlarmManager(BeatManager beats, SnoozerManager snoozers, SlackSession session, Clock clock) {
        this.beats = beats;
        this.snoozers = snoozers;
        this.session = session;
        this.clock = clock;

        // With a fixed delay, the next check is counted from the end of the previous one, so a
        // slow broadcast delays checks instead of overlapping them.
        MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor())
            .scheduleWithFixedDelay(this::check, Duration.ofMinutes(1), Duration.ofMinutes(1));
    }

    public ImmutableList<Alarm> list() {
        return alarms;
    }

    public synchronized void clear(String appName) {
        alarms = alarms.stream()
            .filter(a -> !a.getAppName().equals(appName))
            .collect(ImmutableList.toImmutableList());
    }

    synchronized void check() {
        Instant now = clock.instant();
        // isBefore means a beat whose timeout equals now is not yet overdue.
        alarms = beats.list().stream()
            .filter(b -> b.getTimeoutTimestamp().isBefore(now))
            .map(b -> new Alarm(b.getAppName(), b.getTaskName(), b.getTimeoutTimestamp()))
            .collect(ImmutableList.toImmutableList());
        // Snoozer keys are compared with each alarm's app name.
        Set<String> snoozed = snoozers.getSnoozers().keySet();
        String text = alarms.stream()
            .filter(a -> !snoozed.contains(a.getAppName()))
            .map(a -> a.describe(now))
            .collect(Collectors.joining("\n"));
        // Empty when there are no alarms or every alarming app is snoozed; e.g. billing overdue
        // and mailer snoozed gives one line for billing.
        if (!text.isEmpty()) {
            session.broadcast(text);
        }
    }
}
