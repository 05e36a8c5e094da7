/*
 * Handles the "expect" command by recording an app-level heartbeat for the named app, with its
 * deadline set from the timeout option. Picocli fills the public fields before run is called.
 */
package io.dalbero.warlock.server.beat;

import io.dalbero.warlock.server.command.CommandScoped;
import io.dalbero.warlock.server.utils.TimeFormats;

import javax.annotation.concurrent.NotThreadSafe;
import javax.inject.Inject;

import picocli.CommandLine;

@CommandScoped
@CommandLine.Command(
    name = "expect",
    synopsisHeading = "",
    customSynopsis = "",
    description = "Set an expected heartbeat from the specified app."
)
@NotThreadSafe
public final class ExpectCommand implements Runnable {

    private final BeatManager beats;

    @CommandLine.Parameters(
        arity = "1",
        paramLabel = "APP_NAME",
        description = "Name of the app."
    )
    public String appName;

    @CommandLine.Option(
        names = {"-t", "--timeout"},
        required = true,
        defaultValue = "1m",
        arity = "1",
        description = "The timeout period of the expected heartbeat. Examples: 5s, 1m, 2h."
    )
    public String timeout;

    @Inject
    ExpectCommand(BeatManager beats) {
        this.beats = beats;
    }

    @Override
    public void run() {
        if (appName == null) {
            throw new IllegalArgumentException();
        }
        // The empty task name marks the beat as app-level, which is the entry AppsCommand reads
        // and TasksCommand skips.
        beats.update(appName, "", TimeFormats.toDuration(timeout));
    }
}
