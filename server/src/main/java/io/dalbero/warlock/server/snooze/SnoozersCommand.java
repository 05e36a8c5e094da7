/*
 * Lists active snoozes by taking the pruned snapshot from SnoozerManager and printing, for each
 * app, the time left until expiry and the duration first asked for. Lines follow the snapshot's
 * map order, which is not sorted.
 */
package io.dalbero.warlock.server.snooze;

import com.google.common.collect.ImmutableList;

import io.dalbero.warlock.server.command.CommandScoped;
import io.dalbero.warlock.server.utils.TimeFormats;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import javax.annotation.concurrent.NotThreadSafe;
import javax.inject.Inject;

import picocli.CommandLine;

@CommandScoped
@CommandLine.Command(
    name = "snoozers",
    synopsisHeading = "",
    customSynopsis = "",
    description = "List the snoozed apps."
)
@NotThreadSafe
public final class SnoozersCommand implements Runnable {

    private final SnoozerManager snoozerManager;
    private final PrintWriter writer;
    private final Clock clock;

    @Inject
    SnoozersCommand(SnoozerManager snoozerManager, PrintWriter writer, Clock clock) {
        this.snoozerManager = snoozerManager;
        this.writer = writer;
        this.clock = clock;
    }

    @Override
    public void run() {
        // now is read before the manager prunes, so with a clock that never goes backwards each
        // remaining entry expires at or after now, and remain is never negative, which
        // TimeFormats.toString would reject.
        Instant now = clock.instant();
        List<Snoozer> snoozers = ImmutableList.copyOf(snoozerManager.getSnoozers().values());
        if (snoozers.isEmpty()) {
            writer.println("No snoozed apps.");
        }
        for (Snoozer snoozer : snoozers) {
            // For example, an expiry 90 seconds past now gives PT1M30S, which prints as "1m30s";
            // any nanoseconds are dropped.
            Duration remain = Duration.between(now, snoozer.getExpiryTimestamp());
            writer.println(MessageFormat.format(
                "{0}: snoozed for the next {1} ({2} in total).",
                snoozer.getAppName(),
                TimeFormats.toString(remain),
                TimeFormats.toString(snoozer.getTotalSnoozedDuration())
            ));
        }
    }
}
