/*
 * Holds any type name the factory does not map. SlackSession ignores it.
 */
package io.dalbero.warlock.server.session.messages;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public final class SlackUnknownTypeMessage extends SlackRtmMessage {

  public SlackUnknownTypeMessage(String typeName) {
    super(typeName);
  }
}
