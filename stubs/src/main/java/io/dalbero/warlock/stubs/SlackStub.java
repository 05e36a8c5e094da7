/*
 * Stand-in for the Slack Web API and RTM, so that the Warlock server runs and is tested on a
 * machine without Slack. It serves only what the server calls: auth.test, rtm.connect, users.info
 * and conversations.list, and an RTM WebSocket for one workspace with a bot, one user, the public
 * channel #warlock and a direct-message conversation between the bot and the user.
 */
package io.dalbero.warlock.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

@ThreadSafe
public final class SlackStub implements AutoCloseable {

    public static final int DEFAULT_PORT = 8090;
    public static final String CHANNEL_ID = "C0WARLOCK";
    public static final String CHANNEL_NAME = "warlock";
    public static final String DIRECT_ID = "D0DIRECT";
    public static final String BOT_ID = "U0BOT";
    public static final String USER_ID = "U0USER";

    /**
     * One message that the bot sent.
     */
    public record Message(String conversation, String text) {}

    private final HttpServer api;
    private final Rtm rtm;
    private final BlockingQueue<Message> botMessages = new LinkedBlockingQueue<>();
    private long ts = 0;

    private SlackStub(int port) throws IOException, InterruptedException {
        rtm = new Rtm();
        rtm.start();
        rtm.started.await();
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        api.createContext("/api/", this::answer);
        api.start();
    }

    /**
     * Port 0 takes a free one.
     */
    public static SlackStub start(int port) throws IOException, InterruptedException {
        return new SlackStub(port);
    }

    /**
     * The Web API base URL, for the server's {@code slack.api_url}.
     */
    public String getApiUrl() {
        return "http://127.0.0.1:" + api.getAddress().getPort() + "/api/";
    }

    /**
     * Posts a line as the user: a message in the direct conversation, in the channel when it
     * starts with {@code #warlock }, or a goodbye event for the line {@code goodbye}. Waits up to
     * five seconds for the bot to connect.
     */
    public synchronized void post(String line) throws InterruptedException {
        long deadline = System.nanoTime() + Duration.ofSeconds(5).toNanos();
        while (rtm.getConnections().isEmpty() && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
        JsonObject event = new JsonObject();
        if (line.equals("goodbye")) {
            event.addProperty("type", "goodbye");
        } else {
            String prefix = "#" + CHANNEL_NAME + " ";
            boolean inChannel = line.startsWith(prefix);
            event.addProperty("type", "message");
            event.addProperty("user", USER_ID);
            event.addProperty("channel", inChannel ? CHANNEL_ID : DIRECT_ID);
            event.addProperty("text", inChannel ? line.substring(prefix.length()) : line);
            event.addProperty("ts", ++ts + ".000100");
        }
        rtm.broadcast(event.toString());
    }

    /**
     * The next message the bot sends, or null when none comes within the timeout.
     */
    @Nullable
    public Message nextBotMessage(Duration timeout) throws InterruptedException {
        return botMessages.poll(timeout.toMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws InterruptedException {
        api.stop(0);
        rtm.stop();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = exchange.getRequestURI().getPath().substring("/api/".length());
        JsonObject body = new JsonObject();
        body.addProperty("ok", true);
        switch (method) {
            case "auth.test":
                body.addProperty("user_id", BOT_ID);
                body.addProperty("team_id", "T0TEAM");
                break;
            case "rtm.connect":
                body.addProperty("url", "ws://127.0.0.1:" + rtm.getPort() + "/");
                body.add("self", user(BOT_ID, "warlock"));
                break;
            case "users.info":
                JsonObject bot = user(BOT_ID, "warlock");
                bot.addProperty("is_bot", true);
                body.add("user", bot);
                break;
            case "conversations.list":
                // One conversation a page, as Slack may send fewer than asked for: the cursor
                // names the next one, and the last page an empty cursor.
                JsonArray channels = new JsonArray();
                JsonObject metadata = new JsonObject();
                if (!form.contains("cursor=" + DIRECT_ID)) {
                    JsonObject channel = new JsonObject();
                    channel.addProperty("id", CHANNEL_ID);
                    channel.addProperty("name", CHANNEL_NAME);
                    channel.addProperty("name_normalized", CHANNEL_NAME);
                    channel.addProperty("is_channel", true);
                    channels.add(channel);
                    metadata.addProperty("next_cursor", DIRECT_ID);
                } else {
                    JsonObject direct = new JsonObject();
                    direct.addProperty("id", DIRECT_ID);
                    direct.addProperty("is_im", true);
                    direct.addProperty("user", USER_ID);
                    channels.add(direct);
                    metadata.addProperty("next_cursor", "");
                }
                body.add("channels", channels);
                body.add("response_metadata", metadata);
                break;
            default:
                body.addProperty("ok", false);
                body.addProperty("error", "unknown_method");
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject user(String id, String name) {
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("name", name);
        return user;
    }

    /**
     * The RTM socket, on a free port that rtm.connect hands out.
     */
    private final class Rtm extends WebSocketServer {

        private final CountDownLatch started = new CountDownLatch(1);

        private Rtm() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            conn.send("{\"type\":\"hello\"}");
        }

        @Override
        public void onMessage(WebSocket conn, String json) {
            JsonObject event = JsonParser.parseString(json).getAsJsonObject();
            String type = event.has("type") ? event.get("type").getAsString() : "";
            if (type.equals("ping")) {
                JsonObject pong = new JsonObject();
                pong.addProperty("type", "pong");
                if (event.has("id")) {
                    pong.add("reply_to", event.get("id"));
                }
                conn.send(pong.toString());
            } else if (type.equals("message")) {
                String channel = event.get("channel").getAsString();
                String text = event.get("text").getAsString();
                System.out.println("[" + channel + "] " + text);
                botMessages.add(new Message(channel, text));
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

        @Override
        public void onError(@Nullable WebSocket conn, Exception e) {
            e.printStackTrace();
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    /**
     * {@code java -jar slack-stub.jar [PORT]}: posts each line of standard input, and serves until
     * killed.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        SlackStub stub = start(port);
        System.out.println("Slack stand-in: Web API at " + stub.getApiUrl()
                + "; type a line to message the bot, '#warlock <text>' to post in the channel,"
                + " 'goodbye' to end its RTM session.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                stub.post(line);
            }
        }
        Thread.currentThread().join();
    }
}
