/*
 * Greeting from the server, parsed with its region, host and start fields and then ignored by
 * SlackSession.
 */
package io.dalbero.warlock.server.session.messages;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public final class SlackHello extends SlackRtmMessage {

  public static final String TYPE = "hello";

  public String region;

  public String host_id;

  public Boolean start;

  public SlackHello() {
    super(TYPE);
  }
}
