/*
 * Runs WarlockClient, the Guice IntegratedWarlockClientModule and SimpleWarlockClient against one
 * TestServer shared by the class. Beats are read from the server's BeatManager table and polled,
 * since the libraries may send from their own threads. Several tests snapshot the live threads
 * first, then check that a stopped client leaves no new non-daemon thread. Failure cases use an
 * address whose port was bound and then released.
 */
package io.dalbero.warlock.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.CreationException;
import com.google.inject.Guice;
import com.google.inject.Injector;

import io.dalbero.warlock.HeartbeatServiceUnavailableException;
import io.dalbero.warlock.WarlockClient;
import io.dalbero.warlock.client.HeartbeatFailedException;
import io.dalbero.warlock.client.SimpleWarlockClient;
import io.dalbero.warlock.integration.IHeartbeatSender;
import io.dalbero.warlock.integration.IRegularHeartbeatScheduler;
import io.dalbero.warlock.integration.IntegratedWarlockClientModule;
import io.dalbero.warlock.server.beat.Beat;
import io.dalbero.warlock.server.beat.BeatManager;

import java.net.ServerSocket;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each client library sending to the server's own heartbeat receiver.
 */
class ClientLibrariesTest {

    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * The beat's timeout, once it has arrived.
     */
    private static Duration awaitBeat(String app, String task) throws InterruptedException {
        // Up to 100 polls 50 ms apart, about five seconds, before failing.
        for (int i = 0; i < 100; i++) {
            Beat beat = server.get(BeatManager.class).table().get(app, task);
            if (beat != null) {
                // The stored timeout period: a beat updated at t with timeout t+35s gives PT35S.
                return Duration.between(beat.getLastUpdateTimestamp(), beat.getTimeoutTimestamp());
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No beat from " + app + ":" + task);
    }

    private static Set<Thread> threads() {
        // Copied into a HashSet so callers can remove threads from it.
        return new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    /**
     * Fails while a thread started since {@code before} would keep the process from exiting.
     */
    private static void assertNoThreadKeepsTheProcess(Set<Thread> before) throws InterruptedException {
        Set<Thread> left = Set.of();
        for (int i = 0; i < 100; i++) {
            left = threads();
            // Threads that existed before the test are not counted.
            left.removeAll(before);
            // Daemon threads are dropped because they do not keep the JVM from exiting.
            left.removeIf(Thread::isDaemon);
            if (left.isEmpty()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Threads left running: " + left);
    }

    private static String nothingListening() throws Exception {
        // Port 0 takes a free port; try-with-resources closes the socket, so nothing listens there
        // when the client connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Test
    void warlockClientPingsAndBeats() throws Exception {
        Set<Thread> before = threads();
        WarlockClient client = WarlockClient.newBuilder()
            .setServerAddress(server.address())
            .setAppName("billing")
            .build();
        // Beating before start is rejected with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> client.beat("job", Duration.ofSeconds(30)));
        client.start();
        // start alone sends an app-level beat (empty task name); the server stores a 35s timeout.
        assertEquals(Duration.ofSeconds(35), awaitBeat("billing", ""));
        client.beat("job", Duration.ofSeconds(30));
        // A 30s task beat is stored with 35s, 5s more than the period passed.
        assertEquals(Duration.ofSeconds(35), awaitBeat("billing", "job"));
        client.stop();
        // The task record stays on the server after the client stops.
        assertTrue(server.run("tasks billing").startsWith("job: received last heartbeat"));
        assertNoThreadKeepsTheProcess(before);
    }

    @Test
    void warlockClientFailures() throws Exception {
        // A builder without a server address fails at build.
        assertThrows(IllegalArgumentException.class, () -> WarlockClient.newBuilder().setAppName("billing").build());
        // A zero retry wait makes the retries against the dead port end quickly.
        WarlockClient client = WarlockClient.newBuilder()
            .setServerAddress(nothingListening())
            .setAppName("unreachable")
            .setRetryWaitDuration(Duration.ZERO)
            .setAutoStart(true)
            .build();
        // The gRPC failure reaches the caller as HeartbeatServiceUnavailableException.
        assertThrows(HeartbeatServiceUnavailableException.class, () -> client.beat("job", Duration.ofSeconds(30)));
        client.stop();
    }

    @Test
    void integratedModuleHeartbeatsByItself() throws Exception {
        Set<Thread> before = threads();
        // Creating the injector is enough to start beating: the first app-level beat arrives with
        // no call, its timeout equal to the 1m period.
        Injector injector = Guice.createInjector(new IntegratedWarlockClientModule()
            .setServerAddress(server.address())
            .setProcessName("scheduled")
            .setHeartbeatPeriod(Duration.ofMinutes(1)));
        assertEquals(Duration.ofMinutes(1), awaitBeat("scheduled", ""));
        IRegularHeartbeatScheduler scheduler = injector.getInstance(IRegularHeartbeatScheduler.class);
        // stop, start, stop checks that the scheduler restarts after a stop and that the last stop
        // leaves no thread running.
        scheduler.stop();
        scheduler.start();
        scheduler.stop();
        assertNoThreadKeepsTheProcess(before);
    }

    @Test
    void integratedModuleSendsByHand() throws Exception {
        Injector injector = Guice.createInjector(new IntegratedWarlockClientModule()
            .setServerAddress(server.address())
            .setProcessName("manual"));
        IHeartbeatSender sender = injector.getInstance(IHeartbeatSender.class);
        // send with a Duration stores that period exactly, here 5m.
        sender.send(Duration.ofMinutes(5));
        assertEquals(Duration.ofMinutes(5), awaitBeat("manual", ""));
        // send with an Instant one hour ahead.
        sender.send(Instant.now().plus(Duration.ofHours(1)));
        Duration timeout = awaitBeat("manual", "");
        // The stored period lies in (59m, 1h], because time passes between Instant.now and the
        // server's receipt.
        assertTrue(timeout.compareTo(Duration.ofMinutes(59)) > 0 && timeout.compareTo(Duration.ofHours(1)) <= 0, timeout.toString());

        // A module without a process name fails injector creation.
        assertThrows(CreationException.class, () -> Guice.createInjector(
            new IntegratedWarlockClientModule().setServerAddress(server.address())));
    }

    @Test
    void simpleClientBeats() throws Exception {
        Set<Thread> before = threads();
        SimpleWarlockClient client = SimpleWarlockClient.newBuilder()
            .setServerAddress(server.address())
            .setAppName("mailer")
            .setAutoStart(true)
            .build();
        client.beat("send", Duration.ofMinutes(1));
        // SimpleWarlockClient also stores 5s above the 1m passed: 65s.
        assertEquals(Duration.ofSeconds(65), awaitBeat("mailer", "send"));
        client.stop();

        SimpleWarlockClient unreachable = SimpleWarlockClient.newBuilder()
            .setServerAddress(nothingListening())
            .setAppName("unreachable")
            .setRetryWaitDuration(Duration.ZERO)
            .setAutoStart(true)
            .build();
        // This client reports the failed send as HeartbeatFailedException.
        assertThrows(HeartbeatFailedException.class, () -> unreachable.beat("send", Duration.ofMinutes(1)));
        unreachable.stop();
        assertNoThreadKeepsTheProcess(before);
    }
}
