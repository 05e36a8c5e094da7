/*
 * Resets one app: picocli fills appName from the single required argument, then run clears its
 * beats, its current alarms and its snooze in that order and prints a confirmation.
 */
package io.dalbero.warlock.server.alarm;

import io.dalbero.warlock.server.beat.BeatManager;
import io.dalbero.warlock.server.command.CommandScoped;
import io.dalbero.warlock.server.snooze.SnoozerManager;

import java.io.PrintWriter;
import java.text.MessageFormat;

import javax.annotation.concurrent.NotThreadSafe;
import javax.inject.Inject;

import picocli.CommandLine;

/**
 * Forgets an app's beats, alarms and snooze.
 */
@CommandScoped
@CommandLine.Command(
    name = "reset",
    synopsisHeading = "",
    customSynopsis = "",
    description = "Clear the heartbeat records, alarms and snooze of the specified app."
)
@NotThreadSafe
public final class ResetCommand implements Runnable {

    private final BeatManager beats;
    private final AlarmManager alarms;
    private final SnoozerManager snoozers;
    private final PrintWriter out;

    /**
     * arity 1 makes picocli reject a call without exactly one app name before run.
     */
    @CommandLine.Parameters(
        arity = "1",
        paramLabel = "APP_NAME",
        description = "Name of the app."
    )
    public String appName;

    @Inject
    ResetCommand(BeatManager beats, AlarmManager alarms, SnoozerManager snoozers, PrintWriter out) {
        this.beats = beats;
        this.alarms = alarms;
        this.snoozers = snoozers;
        this.out = out;
    }

    @Override
    public void run() {
        // Beats go first. Clearing only the alarms would let the next check rebuild them from the
        // still-overdue beats.
        beats.clear(appName);
        alarms.clear(appName);
        snoozers.clear(appName);
        // For appName billing this prints "billing has been reset.".
        out.println(MessageFormat.format("{0} has been reset.", appName));
    }
}
