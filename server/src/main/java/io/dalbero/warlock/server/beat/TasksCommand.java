/*
 * Handles the "tasks" command by listing the task-level heartbeats of one app from a snapshot of
 * BeatManager's table. The app's row maps task names to beats. The entry under the empty task name
 * is the app-level beat and is not printed here. Each task line reports how long ago its beat
 * arrived and either the time left until its deadline or how far past the deadline it is.
 */
package io.dalbero.warlock.server.beat;

import io.dalbero.warlock.server.command.CommandScoped;
import io.dalbero.warlock.server.utils.TimeFormats;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;
import javax.inject.Inject;

import picocli.CommandLine;

@CommandScoped
@CommandLine.Command(
    name = "tasks",
    synopsisHeading = "",
    customSynopsis = "",
    description = "List all tasks of a connected app and their latest heartbeat records."
)
@NotThreadSafe
public final class TasksCommand implements Runnable {

    private final BeatManager beats;
    private final PrintWriter out;
    private final Clock clock;

    @CommandLine.Parameters(
        arity = "1",
        paramLabel = "APP_NAME",
        description = "Name of the app."
    )
    public String appName;

    @Inject
    TasksCommand(BeatManager beats, PrintWriter out, Clock clock) {
        this.beats = beats;
        this.out = out;
        this.clock = clock;
    }

    @Override
    public void run() {
        Instant now = clock.instant();
        // This is the row of an immutable snapshot, so later updates do not change the listing; an
        // unknown app yields an empty map.
        Map<String, Beat> map = beats.table().row(appName);
        if (map.isEmpty()) {
            out.println(MessageFormat.format("{0} is not connected.", appName));
        }
        // True when the app holds only the app-level beat set by the expect command; an empty map
        // prints only the not-connected line.
        if (map.size() == 1 && map.containsKey("")) {
            out.println(MessageFormat.format("{0} has no active tasks.", appName));
        }
        for (Beat beat : map.values()) {
            String taskName = beat.getTaskName();
            if (taskName.isEmpty()) {
                continue;
            }
            Duration age = Duration.between(beat.getLastUpdateTimestamp(), now);
            // Example: a deadline at t=60s read at t=45s gives a countdown of 15s, printed as
            // expecting the next update within 15s.
            Duration countdown = Duration.between(now, beat.getTimeoutTimestamp());
            if (countdown.isNegative()) {
                Duration overdue = countdown.negated();
                out.println(MessageFormat.format(
                    "{0}: received last heartbeat {1} ago, next expected update overdue for {2}.",
                    taskName,
                    TimeFormats.toString(age),
                    TimeFormats.toString(overdue)));
            } else {
                out.println(MessageFormat.format(
                    "{0}: received last heartbeat {1} ago, expecting next update within {2}.",
                    taskName,
                    TimeFormats.toString(age),
                    TimeFormats.toString(countdown)));
            }
        }
    }
}
