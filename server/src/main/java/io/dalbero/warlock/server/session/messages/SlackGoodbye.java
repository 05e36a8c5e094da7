/*
 * Server notice that the connection is ending. SlackSession answers it by reconnecting.
 */
package io.dalbero.warlock.server.session.messages;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public final class SlackGoodbye extends SlackRtmMessage {

  public static final String TYPE = "goodbye";

  private String source;

  public SlackGoodbye() {
    super(TYPE);
  }
}
