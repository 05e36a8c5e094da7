/*
 * Configures the child injector for a single command run. Output written through the bound
 * PrintWriter lands in the bound StringWriter, which CommandHandler reads after execution. Objects
 * marked CommandScoped are shared within this injector, so the command and the CommandLine see the
 * same writer.
 */
package io.dalbero.warlock.server.command;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.internal.SingletonScope;

import io.dalbero.warlock.server.alarm.AlarmsCommand;
import io.dalbero.warlock.server.alarm.ResetCommand;
import io.dalbero.warlock.server.beat.AppsCommand;
import io.dalbero.warlock.server.beat.ExpectCommand;
import io.dalbero.warlock.server.beat.TasksCommand;
import io.dalbero.warlock.server.session.ChannelCommand;
import io.dalbero.warlock.server.snooze.SnoozeCommand;
import io.dalbero.warlock.server.snooze.SnoozersCommand;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.annotation.concurrent.NotThreadSafe;

import picocli.CommandLine;

@NotThreadSafe
final class CommandModule extends AbstractModule {

    @Override
    protected void configure() {
        StringWriter output = new StringWriter();
        PrintWriter writer = new PrintWriter(output);
        // A new SingletonScope for each module instance makes CommandScoped objects one per
        // command run, not one per server.
        bindScope(CommandScoped.class, new SingletonScope());
        bind(StringWriter.class).toInstance(output);
        bind(PrintWriter.class).toInstance(writer);
    }

    @CommandScoped
    @Provides
    static CommandLine providesCommandLine(PrintWriter writer, Injector injector) {
        // Passing injector::getInstance lets picocli create the subcommands through Guice, so
        // their constructor dependencies are injected.
        return new CommandLine(MasterCommand.class, injector::getInstance)
            .setOut(writer)
            .setErr(writer);
    }

    /**
     * This class holds no logic of its own; picocli dispatches the first argument to the matching
     * subcommand.
     */
    @CommandLine.Command(
        synopsisHeading = "",
        customSynopsis = "",
        subcommands = {
            AlarmsCommand.class,
            AppsCommand.class,
            ChannelCommand.class,
            ExpectCommand.class,
            ResetCommand.class,
            SnoozeCommand.class,
            SnoozersCommand.class,
            TasksCommand.class,
            CommandLine.HelpCommand.class
        }
    )
    private static final class MasterCommand {}
}
