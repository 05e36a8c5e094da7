/*
 * Runs the snooze command: picocli fills the public fields, then run parses the time and gathers
 * app names. Names come from the argument and, with --all, from the apps of the alarms listed
 * right now. Each app is snoozed in the shared SnoozerManager and a notice is broadcast to the
 * session. When no name results, it only prints a message.
 */
package io.dalbero.warlock.server.snooze;

import io.dalbero.warlock.server.alarm.Alarm;
import io.dalbero.warlock.server.alarm.AlarmManager;
import io.dalbero.warlock.server.command.CommandScoped;
import io.dalbero.warlock.server.session.SlackSession;
import io.dalbero.warlock.server.utils.TimeFormats;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;
import javax.inject.Inject;

import picocli.CommandLine;

@CommandScoped
@CommandLine.Command(
    name = "snooze",
    synopsisHeading = "",
    customSynopsis = "",
    description = "Suppress alarms from the specified processes for a period of time."
)
@NotThreadSafe
public final class SnoozeCommand implements Runnable {

    private final SnoozerManager snoozers;
    private final AlarmManager alarms;
    private final SlackSession session;
    private final PrintWriter out;

    @CommandLine.Parameters(
        arity = "0..1",
        paramLabel = "APP_NAME",
        description = "Name of the app."
    )
    public String appName;

    @CommandLine.Option(
        names = {"-a", "--all"},
        defaultValue = "false",
        description = "Snooze all apps."
    )
    public Boolean all;

    @CommandLine.Option(
        names = {"-t", "--time"},
        required = true,
        defaultValue = "30m",
        arity = "1",
        description = "The period of time to snooze alarms for. Examples: 30m, 2h."
    )
    public String time;

    @Inject
    SnoozeCommand(
        SnoozerManager snoozers,
        AlarmManager alarms,
        SlackSession session,
        PrintWriter out
    ) {

        this.snoozers = snoozers;
        this.alarms = alarms;
        this.session = session;
        this.out = out;
    }

    @Override
    public void run() {
        if (time == null) {
            throw new IllegalArgumentException();
        }
        // toDuration upper-cases the text and prefixes PT, so "30m" parses as PT30M; text with a
        // minus sign, or text not in ISO-8601 duration form, throws.
        Duration duration = TimeFormats.toDuration(time);

        // A set, so an app named by the argument and also by a listed alarm is snoozed and
        // announced only once.
        Set<String> appNames = new HashSet<>();
        if (all) {
            alarms.list().stream().map(Alarm::getAppName).forEach(appNames::add);
        }
        if (appName != null) {
            appNames.add(appName);
        }
        // This happens when no argument is given and either --all is off or no alarms are listed.
        if (appNames.isEmpty()) {
            out.println("No app specified.");
            return;
        }

        for (String appName : appNames) {
            snooze(appName, duration);
        }
    }

    /**
     * A new snooze replaces any earlier one for the same app; the broadcast shows a two-hour
     * duration as "2h".
     */
    private void snooze(String appName, Duration duration) {
        snoozers.snooze(appName, duration);
        session.broadcast(MessageFormat.format(
            "Alarms from {0} will be suppressed for {1}.",
            appName,
            TimeFormats.toString(duration)
        ));
    }
}
