/*
 * Keeps one Slack RTM websocket open, answers commands sent to the bot, and posts broadcast text
 * to the configured channel. Incoming JSON goes from onMessage through Gson to handleCommand, and
 * the CommandHandler output is sent back to the same conversation. Outgoing messages all pass
 * through send, which holds the client's lock and reconnects once on failure. A background thread
 * pings every 30 seconds after a 10-second delay, and a failing ping takes the same reconnect
 * path. Channel ids are resolved through the conversation cache on each use.
 */
package io.dalbero.warlock.server.session;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.RateLimiter;
import com.google.gson.Gson;
import com.slack.api.Slack;
import com.slack.api.model.Conversation;
import com.slack.api.rtm.RTMClient;
import com.slack.api.util.json.GsonFactory;

import io.dalbero.warlock.server.WarlockServerYml;
import io.dalbero.warlock.server.command.CommandHandler;
import io.dalbero.warlock.server.command.CommandResult;
import io.dalbero.warlock.server.session.messages.GsonSlackRtmMessageFactory;
import io.dalbero.warlock.server.session.messages.SlackGoodbye;
import io.dalbero.warlock.server.session.messages.SlackMessage;
import io.dalbero.warlock.server.session.messages.SlackPing;
import io.dalbero.warlock.server.session.messages.SlackRtmMessage;

import java.time.Duration;
import java.util.Iterator;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;
import javax.inject.Singleton;
import javax.websocket.CloseReason;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@ThreadSafe
public final class SlackSession {

  /**
   * The largest buffer broadcast fills before a newline is added, and the longest command text
   * accepted.
   */
  private static final int TEXT_LIMIT = 2_000;
  private static final int RECONNECT_ATTEMPTS = 3;

  private static final Logger log = LoggerFactory.getLogger(SlackSession.class);

  private final String channelName;

  private final RTMClient rtm;

  private final CommandHandler handler;
  private final SlackConversationCache conversations;

  private final Gson gson =
      GsonFactory.createSnakeCase()
          .newBuilder()
          .registerTypeAdapter(SlackRtmMessage.class, new GsonSlackRtmMessageFactory())
          .create();

  /**
   * Gives one permit per second. reconnect takes five per attempt, which spaces attempts about
   * five seconds apart.
   */
  private final RateLimiter limiter = RateLimiter.create(1.0);

  @Inject
  SlackSession(
      WarlockServerYml yml, CommandHandler handler, SlackConversationCache cache, Slack slack) {
    channelName = yml.slack.channel;
    this.handler = handler;
    this.conversations = cache;

    rtm = createClient(yml, slack);
    // Connects only once every field is set, since a message may arrive at once.
    try {
      rtm.connect();
    } catch (Throwable t) {
      throw new IllegalStateException(t);
    }

    scheduleRegularCheck();
  }

  /**
   * Packs lines greedily into messages, sending the buffer when the next line would push it past
   * TEXT_LIMIT. E.g. with 1,990 characters buffered, a 15-character line gives 2,005, so the
   * buffer goes out and the line starts the next message. Empty text sends nothing, and the
   * channel id is looked up again for each message.
   */
  public void broadcast(String text) {
    Iterator<String> lines = text.lines().iterator();
    StringBuilder sb = new StringBuilder();
    while (lines.hasNext()) {
      String line = lines.next();
      if (sb.length() + line.length() > TEXT_LIMIT) {
        if (sb.length() <= 0) {
          throw new IllegalStateException("Line exceeding length limit: " + line);
        } else {
          SlackMessage message = new SlackMessage();
          message.text = sb.toString();
          message.channel = getChannelId();
          send(message);
          sb = new StringBuilder();
        }
      }
      sb.append(line).append('\n');
    }

    if (sb.length() > 0) {
      SlackMessage message = new SlackMessage();
      message.text = sb.toString();
      message.channel = getChannelId();
      send(message);
    }
  }

  String getChannelName() {
    return channelName;
  }

  private void scheduleRegularCheck() {
    MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor())
        .scheduleWithFixedDelay(this::check, Duration.ofSeconds(10), Duration.ofSeconds(30));
  }

  /**
   * Runs on the scheduled thread.
   */
  private void check() {
    SlackPing ping = new SlackPing();
    send(ping);
  }

  private void sendToChannel(String text, String channelId) {
    SlackMessage message = new SlackMessage();
    message.channel = channelId;
    message.text = text;
    send(message);
  }

  private void send(SlackRtmMessage message) {
    String json = gson.toJson(message);

    log.info("Sending message: {}.", json);

    // Holding the same monitor as reconnect keeps a send from interleaving with a reconnect on
    // another thread. The nested reconnect call re-enters it.
    synchronized (rtm) {
      try {
        rtm.sendMessage(json);
      } catch (Throwable t) {
        // Retries once after a successful reconnect. If reconnecting fails, the message is logged
        // and dropped.
        if (reconnect()) {
          rtm.sendMessage(json);
        } else {
          log.error("Failed to send message: {}.", json, t);
        }
      }
    }
  }

  private void onMessage(String json) {
    json = json.trim();
    log.info("Received message: {}.", json);
    SlackRtmMessage parsed = gson.fromJson(json, SlackRtmMessage.class);
    // Goodbye triggers a reconnect and chat messages go to handleCommand. Every other type,
    // including pongs and unknown types, is ignored.
    switch (parsed.type) {
      case SlackGoodbye.TYPE:
        reconnect();
        return;
      case SlackMessage.TYPE:
        SlackMessage message = (SlackMessage) parsed;
        handleCommand(message.text, message.user, message.channel);
      default:
    }
  }

  private static void onError(Throwable t) {
    log.error("Encountered error.", t);
  }

  private static void onClose(CloseReason reason) {
    log.info("Session closed: {}.", reason);
  }

  private boolean reconnect() {
    synchronized (rtm) {
      log.info("Connecting to {}.", rtm.getWssUri());
      // Makes RECONNECT_ATTEMPTS + 1 tries, with i running from 0 to 3. Each try disconnects,
      // waits on the limiter, then reconnects, and the first success returns true.
      for (int i = 0; i <= RECONNECT_ATTEMPTS; i++) {
        try {
          rtm.disconnect();
          limiter.acquire(5);
          rtm.reconnect();
          return true;
        } catch (Throwable t) {
          if (i == RECONNECT_ATTEMPTS) {
            log.error("Failed to reconnect after {} attempts.", RECONNECT_ATTEMPTS, t);
          }
        }
      }
      return false;
    }
  }

  /**
   * Ignores messages with no text, the bot's own messages, and anything in a conversation flagged
   * as a channel, so commands are answered only in other conversations. An id still missing after
   * the cache reloads throws. Text is split on each single whitespace character, so "status  now"
   * with two spaces yields "status", "", "now".
   */
  private void handleCommand(@Nullable String commandRawText, String userId, String channelId) {
    if (commandRawText == null) {
      return;
    }

    if (commandRawText.length() > TEXT_LIMIT) {
      sendToChannel("Command too long.", channelId);
      return;
    }

    if (userId.equals(rtm.getConnectedBotUser().getId())) {
      return;
    }

    Conversation c = conversations.getConversationById(channelId);
    if (c == null) {
      throw new IllegalArgumentException("Could not find conversation: " + channelId);
    }

    if (c.isChannel()) {
      return;
    }

    String[] args = commandRawText.split("\\s");
    CommandResult result = handler.handle(args);
    String resultText = result.getPrintOutput();
    sendToChannel(resultText, channelId);
  }

  private RTMClient createClient(WarlockServerYml yml, Slack slack) {
    try {
      RTMClient rtm = slack.rtmConnect(yml.slack.app_token);
      rtm.addMessageHandler(this::onMessage);
      rtm.addErrorHandler(SlackSession::onError);
      rtm.addCloseHandler(SlackSession::onClose);
      return rtm;
    } catch (Throwable t) {
      throw new IllegalStateException(t);
    }
  }

  private String getChannelId() {
    // Drops the first character of the configured name, so "#ops" is looked up as "ops". A missing
    // or non-channel match throws.
    String normalizedName = channelName.substring(1);
    Conversation c = conversations.getConversationByName(normalizedName);
    if (c == null || !c.isChannel()) {
      throw new IllegalStateException();
    }
    return c.getId();
  }
}
