/*
 * Keepalive that SlackSession sends every 30 seconds from its scheduled thread.
 */
package io.dalbero.warlock.server.session.messages;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public final class SlackPing extends SlackRtmMessage {

  public static final String TYPE = "ping";

  public SlackPing() {
    super(TYPE);
  }
}
