/*
 * Reply type to a ping. It is parsed by the factory and ignored by SlackSession.
 */
package io.dalbero.warlock.server.session.messages;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public final class SlackPong extends SlackRtmMessage {

  public static final String TYPE = "pong";

  public SlackPong() {
    super(TYPE);
  }
}
