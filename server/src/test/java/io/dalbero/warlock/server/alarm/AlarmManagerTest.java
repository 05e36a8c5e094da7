/*
 * Calls AlarmManager.check directly instead of waiting for its one-minute schedule. expect creates
 * beats with chosen timeouts, and broadcasts are read from SlackStub's channel messages, so
 * snoozing, reset and snooze expiry are checked in one test each.
 */
package io.dalbero.warlock.server.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.dalbero.warlock.server.TestServer;
import io.dalbero.warlock.stubs.SlackStub;

import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AlarmManagerTest {

    private TestServer server;

    @BeforeEach
    void start() throws Exception {
        server = new TestServer();
    }

    @AfterEach
    void stop() throws Exception {
        server.close();
    }

    private SlackStub.Message nextBroadcast() throws InterruptedException {
        return server.slack.nextBotMessage(Duration.ofSeconds(10));
    }

    @Test
    void overdueBeatsAreBroadcastUnlessSnoozed() throws Exception {
        // A 0s timeout makes the beat due at once.
        server.run("expect billing -t 0s");
        // mailer is not overdue within 1h, so only billing is broadcast.
        server.run("expect mailer -t 1h");
        // The sleep puts check's now strictly after billing's timeout, since check uses isBefore.
        Thread.sleep(5);
        AlarmManager alarms = server.get(AlarmManager.class);
        // Overdue by a few milliseconds, which prints as 0s.
        alarms.check();
        assertEquals(new SlackStub.Message(SlackStub.CHANNEL_ID, "billing: next expected update overdue for 0s.\n"),
            nextBroadcast());
        assertTrue(server.run("alarms").startsWith("billing: next expected update overdue for "));

        // The resulting broadcast names billing with 30m.
        assertEquals("", server.run("snooze --all"));
        assertEquals(new SlackStub.Message(SlackStub.CHANNEL_ID, "Alarms from billing will be suppressed for 30m.\n"),
            nextBroadcast());
        alarms.check();
        // check still runs, but the snoozed app produces no broadcast within one second.
        assertNull(server.slack.nextBotMessage(Duration.ofSeconds(1)));
        // The alarm list still holds billing; only the broadcast is suppressed.
        assertTrue(server.run("alarms").startsWith("billing: next expected update overdue for "));
    }

    @Test
    void resetClearsBeatsAlarmsAndSnooze() throws Exception {
        server.run("expect billing -t 0s");
        Thread.sleep(5);
        server.get(AlarmManager.class).check();
        // Snoozed after the alarm exists, so reset must clear beats, alarms and snooze.
        server.run("snooze billing -t 2h");

        assertEquals("billing has been reset.\n", server.run("reset billing"));
        assertEquals("No alarms.\n", server.run("alarms"));
        assertEquals("No apps connected.\n", server.run("apps"));
        assertEquals("No snoozed apps.\n", server.run("snoozers"));
    }

    @Test
    void snoozesExpire() throws Exception {
        server.run("snooze billing -t 30m");
        // A 0s snooze has expired after the sleep, so only billing is listed.
        server.run("snooze mailer -t 0s");
        Thread.sleep(5);
        // 29m59s because milliseconds have passed and fractions are dropped.
        assertEquals("billing: snoozed for the next 29m59s (30m in total).\n", server.run("snoozers"));
    }
}
