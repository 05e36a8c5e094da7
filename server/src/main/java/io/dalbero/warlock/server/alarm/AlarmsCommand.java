/*
 * Prints the alarms of the last AlarmManager check, snoozed apps included, each measured against
 * the command's own clock reading. Overdue times therefore grow between checks while the list
 * stays the same.
 */
package io.dalbero.warlock.server.alarm;

import io.dalbero.warlock.server.command.CommandScoped;

import java.io.PrintWriter;
import java.time.Clock;
import java.time.Instant;
import java.util.List;

import javax.annotation.concurrent.NotThreadSafe;
import javax.inject.Inject;

import picocli.CommandLine;

/**
 * Lists the alarms of the latest check, one line each.
 */
@CommandScoped
@CommandLine.Command(
    name = "alarms",
    synopsisHeading = "",
    customSynopsis = "",
    description = "List the current alarms."
)
@NotThreadSafe
public final class AlarmsCommand implements Runnable {

    private final AlarmManager alarms;
    private final PrintWriter out;
    private final Clock clock;

    @Inject
    AlarmsCommand(AlarmManager alarms, PrintWriter out, Clock clock) {
        this.alarms = alarms;
        this.out = out;
        this.clock = clock;
    }

    @Override
    public void run() {
        // A single instant for every line, so all lines are measured from the same moment.
        Instant now = clock.instant();
        List<Alarm> list = alarms.list();
        // With an empty list only this line prints; the loop below then does nothing.
        if (list.isEmpty()) {
            out.println("No alarms.");
        }
        for (Alarm alarm : list) {
            out.println(alarm.describe(now));
        }
    }
}
