/*
 * Typing notice naming the user and channel. It is parsed by the factory but ignored by
 * SlackSession.
 */
package io.dalbero.warlock.server.session.messages;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public final class SlackUserTyping extends SlackRtmMessage {

  public static final String TYPE = "user_typing";

  public String user;

  public String channel;

  public SlackUserTyping() {
    super(TYPE);
  }
}
