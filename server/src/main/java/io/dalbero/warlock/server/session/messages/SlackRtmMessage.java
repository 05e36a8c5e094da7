/*
 * Base of every RTM message. The type string drives both parsing and SlackSession's dispatch.
 */
package io.dalbero.warlock.server.session.messages;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public abstract class SlackRtmMessage {

  public final String type;

  public SlackRtmMessage(String type) {
    this.type = type;
  }
}
