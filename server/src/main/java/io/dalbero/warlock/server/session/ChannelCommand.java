/*
 * Picocli command that prints the configured broadcast channel name through the injected writer.
 * It holds no state beyond the session and writer it is given.
 */
package io.dalbero.warlock.server.session;

import io.dalbero.warlock.server.command.CommandScoped;

import java.io.PrintWriter;
import java.text.MessageFormat;

import javax.annotation.concurrent.NotThreadSafe;
import javax.inject.Inject;

import picocli.CommandLine;

@CommandScoped
@CommandLine.Command(
    name = "channel",
    synopsisHeading = "",
    customSynopsis = "",
    description = "Return the name of the broadcast channel.")
@NotThreadSafe
public final class ChannelCommand implements Runnable {

  private final SlackSession session;
  private final PrintWriter writer;

  @Inject
  ChannelCommand(SlackSession session, PrintWriter writer) {
    this.session = session;
    this.writer = writer;
  }

  @Override
  public void run() {
    // Prints the name exactly as configured, before SlackSession strips its first character, e.g.
    // "Broadcast channel is #ops."
    writer.println(MessageFormat.format("Broadcast channel is {0}.", session.getChannelName()));
  }
}
