/*
 * Reply to a sent message. JSON with no "type" key is read as this class, which labels itself
 * "confirmation" locally.
 */
package io.dalbero.warlock.server.session.messages;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public final class SlackConfirmation extends SlackRtmMessage {

  public Boolean ok;

  public Long reply_to;

  public String ts;

  public String text;

  public SlackConfirmation() {
    super("confirmation");
  }
}
