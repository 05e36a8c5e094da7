/*
 * Starts a fresh TestServer for each test and drives it end to end. It sends raw gRPC heartbeats
 * followed by the apps and tasks commands, calls CommandHandler directly, and posts Slack lines
 * through SlackStub while reading the bot's replies.
 */
package io.dalbero.warlock.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.Duration;

import io.dalbero.warlock.HeartbeatServiceGrpc;
import io.dalbero.warlock.SendHeartbeatRequest;
import io.dalbero.warlock.server.command.CommandHandler;
import io.dalbero.warlock.server.command.CommandResult;
import io.dalbero.warlock.stubs.SlackStub;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WarlockServerTest {

    private TestServer server;

    @BeforeEach
    void start() throws Exception {
        server = new TestServer();
    }

    @AfterEach
    void stop() throws Exception {
        server.close();
    }

    @Test
    void heartbeatsAreSeenInAppsAndTasks() {
        // Plaintext because the server's gRPC port has no TLS.
        ManagedChannel channel = ManagedChannelBuilder.forTarget(server.address()).usePlaintext().build();
        HeartbeatServiceGrpc.HeartbeatServiceBlockingStub stub = HeartbeatServiceGrpc.newBlockingStub(channel);
        // An empty task name makes this billing's app-level beat.
        stub.sendHeartbeat(request("billing", "", 120));
        stub.sendHeartbeat(request("billing", "export", 600));
        stub.sendHeartbeat(request("mailer", "send", 60));
        // Each blocking call has already returned, so all three beats are recorded before the
        // channel closes.
        channel.shutdownNow();

        String apps = server.run("apps");
        // 120s prints as 1m59s because a few milliseconds pass before the command runs and
        // fractions are dropped.
        assertTrue(apps.startsWith("billing: received last heartbeat 0s ago, expecting next update within 1m59s."), apps);
        // mailer has only a task beat, so it shows as an app without its own record.
        assertTrue(apps.contains("mailer: no heartbeat record."), apps);
        // Only task beats appear under tasks; billing's app-level beat is not listed.
        assertEquals("export: received last heartbeat 0s ago, expecting next update within 9m59s.\n",
            server.run("tasks billing"));
    }

    /**
     * The timestamp is left unset; the receiver does not read it.
     */
    private static SendHeartbeatRequest request(String app, String task, long timeoutSeconds) {
        return SendHeartbeatRequest.newBuilder()
            .setAppName(app)
            .setTaskName(task)
            .setTimeoutPeriod(Duration.newBuilder().setSeconds(timeoutSeconds))
            .build();
    }

    @Test
    void commandsListAppsAndTasks() {
        assertEquals("No apps connected.\n", server.run("apps"));
        // expect prints nothing on success and records an app-level beat, shown below with 2h as
        // 1h59m59s.
        assertEquals("", server.run("expect billing -t 2h"));
        assertEquals("billing: received last heartbeat 0s ago, expecting next update within 1h59m59s.\n",
            server.run("apps"));
        // A known app without tasks and an unknown app get different answers.
        assertEquals("billing has no active tasks.\n", server.run("tasks billing"));
        assertEquals("mailer is not connected.\n", server.run("tasks mailer"));
        assertEquals("Broadcast channel is #warlock.\n", server.run("channel"));
        assertTrue(server.run("help").contains("snoozers  List the snoozed apps."));
    }

    @Test
    void badTimeFailsWithAMessage() {
        // Called directly to read the exit code, which run does not return.
        CommandResult result = server.get(CommandHandler.class).handle(new String[] {"expect", "billing", "-t", "abc"});
        assertNotEquals(0, result.getExitCode());
        assertTrue(result.getPrintOutput().contains("Text cannot be parsed to a Duration"), result.getPrintOutput());
        // A failed parse records no app.
        assertEquals("No apps connected.\n", server.run("apps"));
    }

    @Test
    void directMessagesAreAnsweredThereAndChannelMessagesNot() throws Exception {
        // A plain line is a direct message, and the reply comes back in the direct conversation.
        server.slack.post("channel");
        assertEquals(new SlackStub.Message(SlackStub.DIRECT_ID, "Broadcast channel is #warlock.\n"),
            server.slack.nextBotMessage(java.time.Duration.ofSeconds(10)));

        // The "#warlock " prefix posts in the channel; the bot answers nothing there, so a
        // one-second wait returns null.
        server.slack.post("#warlock channel");
        assertNull(server.slack.nextBotMessage(java.time.Duration.ofSeconds(1)));

        // A command over the length limit is refused with a reply in the direct conversation.
        server.slack.post("apps " + "x".repeat(2_000));
        assertEquals(new SlackStub.Message(SlackStub.DIRECT_ID, "Command too long."),
            server.slack.nextBotMessage(java.time.Duration.ofSeconds(10)));
    }
}
