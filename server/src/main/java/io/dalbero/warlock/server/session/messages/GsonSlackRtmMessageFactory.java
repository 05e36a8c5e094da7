/*
 * Gson adapter that turns incoming RTM JSON into the message class named by its "type" key.
 * Objects without that key become SlackConfirmation. Known type names map to their own classes,
 * and any other name maps to SlackUnknownTypeMessage. Serialization hands the object straight back
 * to the context.
 */
package io.dalbero.warlock.server.session.messages;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class GsonSlackRtmMessageFactory implements JsonDeserializer<SlackRtmMessage>, JsonSerializer<SlackRtmMessage> {

  @Override
  public SlackRtmMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    JsonObject jsonObject = json.getAsJsonObject();
    if (!jsonObject.has("type")) {
      return context.deserialize(jsonObject, SlackConfirmation.class);
    }
    // getAsString throws if "type" is not a primitive, e.g. a nested object.
    String typeName = jsonObject.get("type").getAsString();
    return context.deserialize(jsonObject, getRtmMessageClassInstance(typeName));
  }

  @Override
  public JsonElement serialize(SlackRtmMessage src, Type typeOfSrc, JsonSerializationContext context) {
    return context.serialize(src);
  }

  /**
   * Matches the TYPE constants exactly, so "Message" or "pong " falls to the unknown type.
   */
  private Class<? extends SlackRtmMessage> getRtmMessageClassInstance(String typeName) {
    switch (typeName) {
      case SlackGoodbye.TYPE:
        return SlackGoodbye.class;
      case SlackHello.TYPE:
        return SlackHello.class;
      case SlackPing.TYPE:
        return SlackPing.class;
      case SlackPong.TYPE:
        return SlackPong.class;
      case SlackUserTyping.TYPE:
        return SlackUserTyping.class;
      case SlackMessage.TYPE:
        return SlackMessage.class;
      default:
        return SlackUnknownTypeMessage.class;
    }
  }
}
