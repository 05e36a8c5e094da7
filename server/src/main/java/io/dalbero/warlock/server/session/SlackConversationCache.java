/*
 * Looks up Slack conversations by id or normalized name, filling two lazily built maps from one
 * shared list fetched through the paginated conversations listing. A lookup that misses fills its
 * map from that list. The first miss reuses the cached list, loading it only if none exists yet,
 * while a later miss on a non-empty map reloads the list from Slack. Each map has its own lock and
 * the list a third, so id and name lookups can run at the same time.
 */
package io.dalbero.warlock.server.session;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.slack.api.Slack;
import com.slack.api.methods.SlackApiException;
import com.slack.api.methods.request.conversations.ConversationsListRequest;
import com.slack.api.methods.response.conversations.ConversationsListResponse;
import com.slack.api.model.Conversation;
import com.slack.api.model.ConversationType;

import io.dalbero.warlock.server.WarlockServerYml;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
final class SlackConversationCache {

  private final String appToken;

  private final Slack slack;

  /**
   * Entries are only added, never removed, so a conversation that disappears from Slack can still
   * be found here.
   */
  private final Map<String, Conversation> byName = new HashMap<>();

  private final Map<String, Conversation> byId = new HashMap<>();

  private final AtomicReference<ImmutableList<Conversation>> conversations = new AtomicReference<>();

  @Inject
  SlackConversationCache(WarlockServerYml yml, Slack slack) {
    appToken = yml.slack.app_token;
    this.slack = slack;
  }

  @Nullable
  Conversation getConversationById(String id) {
    synchronized (byId) {
      if (!byId.containsKey(id)) {
        // An empty map means its first fill, so a list already loaded for the other map is reused.
        // E.g. a name lookup after an id lookup costs no request.
        getConversations(!byId.isEmpty())
            .forEach(c -> byId.put(c.getId(), c));
      }
      return byId.get(id);
    }
  }

  @Nullable
  Conversation getConversationByName(String name) {
    synchronized (byName) {
      if (!byName.containsKey(name)) {
        getConversations(!byName.isEmpty()).stream()
            .filter(c -> c.getNameNormalized() != null)
            .forEach(c -> byName.put(c.getNameNormalized(), c));
      }
      return byName.get(name);
    }
  }

  private ImmutableList<Conversation> getConversations(boolean refresh) {
    synchronized (conversations) {
      return conversations.updateAndGet(oldValue -> {
        if (oldValue == null || refresh) {
          return loadConversations();
        } else {
          return oldValue;
        }
      });
    }
  }

  private ImmutableList<Conversation> loadConversations() {
    try {
      // The listing comes in pages; each names the cursor of the next, the last an empty one.
      ImmutableList.Builder<Conversation> all = ImmutableList.builder();
      String cursor = null;
      do {
        ConversationsListResponse page = slack
            .methods(appToken)
            .conversationsList(
                ConversationsListRequest.builder()
                    .types(ImmutableList.copyOf(ConversationType.values()))
                    .cursor(cursor)
                    .build()
            );
        all.addAll(page.getChannels());
        // A response without metadata ends the loop as if it were the last page.
        cursor = page.getResponseMetadata() == null
            ? null : page.getResponseMetadata().getNextCursor();
      } while (cursor != null && !cursor.isEmpty());
      return all.build();
    } catch (IOException | SlackApiException e) {
      throw new RuntimeException(e);
    }
  }
}
