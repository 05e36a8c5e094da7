/*
 * Prints one status line per app for the "apps" command. It takes a single snapshot of
 * BeatManager's table and merges its row keys with the names from HeartbeatAppStore into one
 * sorted set without duplicates. For each app it looks up the entry under the empty task name,
 * which is where ExpectCommand records app-level beats. Output goes to the injected PrintWriter,
 * which within a command scope is gathered into CommandHandler's result.
 */
package io.dalbero.warlock.server.beat;

import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Table;

import io.dalbero.warlock.server.HeartbeatAppStore;
import io.dalbero.warlock.server.command.CommandScoped;
import io.dalbero.warlock.server.utils.TimeFormats;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;
import javax.inject.Inject;

import picocli.CommandLine;

@CommandScoped
@CommandLine.Command(
    name = "apps",
    synopsisHeading = "",
    customSynopsis = "",
    description = "List all connected apps and their latest heartbeat records."
)
@NotThreadSafe
public final class AppsCommand implements Runnable {

    private final BeatManager beats;
    private final HeartbeatAppStore apps;
    private final PrintWriter out;
    private final Clock clock;

    @Inject
    AppsCommand(BeatManager beats, HeartbeatAppStore apps, PrintWriter out, Clock clock) {
        this.beats = beats;
        this.apps = apps;
        this.out = out;
        this.clock = clock;
    }

    @Override
    public void run() {
        // Read once so that every printed line is measured against the same instant.
        Instant now = clock.instant();
        Table<String, String, Beat> table = beats.table();
        // Sorting gives a stable alphabetical listing, and an app found in both sources appears
        // only once.
        Set<String> allApps = ImmutableSortedSet.<String>naturalOrder()
            .addAll(table.rowKeySet())
            .addAll(apps.getList())
            .build();
        if (allApps.isEmpty()) {
            out.println("No apps connected.");
            return;
        }
        for (String appName : allApps) {
            // Only the empty-task column is consulted here; the task-level beats of an app are
            // left to the tasks command.
            Beat beat = table.get(appName, "");
            if (beat == null) {
                out.println(MessageFormat.format("{0}: no heartbeat record.", appName));
                continue;
            }
            Duration age = Duration.between(beat.getLastUpdateTimestamp(), now);
            // Example: a beat updated at t=0 with a 60s timeout, read at t=90s, gives age 90s and
            // countdown -30s, so the overdue branch prints 30s.
            Duration countdown = Duration.between(now, beat.getTimeoutTimestamp());
            if (countdown.isNegative()) {
                Duration overdue = countdown.negated();
                out.println(MessageFormat.format(
                    "{0}: received last heartbeat {1} ago, next expected update overdue for {2}.",
                    beat.getAppName(),
                    TimeFormats.toString(age),
                    TimeFormats.toString(overdue)));
            } else {
                out.println(MessageFormat.format(
                    "{0}: received last heartbeat {1} ago, expecting next update within {2}.",
                    beat.getAppName(),
                    TimeFormats.toString(age),
                    TimeFormats.toString(countdown)));
            }
        }
    }

}
