/*
 * Keeps an app marked alive on a heartbeat server: a scheduled task sends an app-level beat every
 * ping period, and callers may send their own task beats through beat. The Builder checks settings
 * and constructs the client, which creates its gRPC API and a retry policy. start and stop swap a
 * scheduled future held in an atomic reference and guarded by its monitor, and beat refuses to
 * send while no future is held. Every send failure is wrapped so the retry policy retries it, and
 * ping logs whatever still fails.
 */
package io.dalbero.warlock;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public final class WarlockClient {

    private static final Logger log = LoggerFactory.getLogger(WarlockClient.class);

    private final HeartbeatServiceApi api;
    private final String appName;
    /**
     * Delay between the end of one ping and the start of the next, and also the timeout period
     * each ping sends before extraTimeout is added.
     */
    private final Duration pingPeriod;
    /**
     * Added to every beat's timeout period before sending, so with the defaults a ping sends 30 s
     * + 5 s = 35 s.
     */
    private final Duration extraTimeout;
    private final Retry retry;
    private final ScheduledExecutorService scheduler;
    private final Clock clock;

    /**
     * Holds the scheduled ping task, or null while stopped; the reference is also the lock that
     * start, stop and beat synchronize on.
     */
    private final AtomicReference<ScheduledFuture<?>> futureHolder = new AtomicReference<>();

    private WarlockClient(
            String serverAddress,
            String appName,
            Duration pingPeriod,
            Duration extraTimeout,
            boolean autoStart,
            int retryAttempts,
            Duration retryWaitDuration,
            ScheduledExecutorService scheduler,
            Clock clock) {
        this.appName = appName;
        this.pingPeriod = pingPeriod;
        this.extraTimeout = extraTimeout;
        this.scheduler = scheduler;
        this.clock = clock;

        this.api = new HeartbeatServiceApi(serverAddress);
        // One initial attempt plus the configured number of retries.
        this.retry = Retry.of(
                appName,
                RetryConfig.custom()
                        .retryExceptions(HeartbeatServiceUnavailableException.class)
                        .maxAttempts(retryAttempts + 1)
                        .waitDuration(retryWaitDuration)
                        .build());

        // Calling start from the constructor submits the first ping, with zero initial delay,
        // before build returns.
        if (autoStart) {
            start();
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public void start() {
        // The monitor keeps start and stop from racing, so the update function runs once per call
        // and its check-then-schedule stays atomic.
        synchronized (futureHolder) {
            futureHolder.updateAndGet(oldValue -> {
                // A done future, such as one cancelled by stop, counts as not running, so the
                // client can be restarted; a live one makes the exception leave the reference
                // unchanged.
                if (oldValue != null && !oldValue.isDone()) {
                    throw new IllegalStateException("Already running");
                }
                // Fixed delay times the next ping from the end of the previous one, retries
                // included: with a 30 s period and a ping taking 3 s, the next send comes about 33
                // s after the last.
                return MoreExecutors.listeningDecorator(scheduler)
                        .scheduleWithFixedDelay(this::ping, Duration.ZERO, pingPeriod);
            });
        }
    }

    public void stop() {
        synchronized (futureHolder) {
            futureHolder.updateAndGet(oldValue -> {
                if (oldValue != null && !oldValue.isDone()) {
                    // Interrupting may cut a ping short mid-send or mid-wait between retries; the
                    // reference is cleared either way, so stopping a stopped client only keeps it
                    // null.
                    oldValue.cancel(true);
                }
                return null;
            });
        }
    }

    public void beat(String taskName, Duration timeoutPeriod) throws HeartbeatServiceUnavailableException {
        synchronized (futureHolder) {
            // The lock covers only this check; the send below runs outside it, so a slow send
            // never blocks start or stop.
            if (futureHolder.get() == null) {
                throw new IllegalStateException("Not running");
            }
        }

        // With the defaults of two retry attempts and a 2 s wait, a failing beat makes three
        // sends, each bounded by the API's 10 s deadline, with two 2 s waits between them, before
        // the last wrapped exception is rethrown.
        retry.executeRunnable(() -> {
            try {
                // Read inside the retried block, so each attempt carries its own send time.
                Instant now = clock.instant();
                Duration timeout = timeoutPeriod.plus(extraTimeout);
                api.sendHeartbeat(appName, taskName, now, timeout);
            } catch (Throwable t) {
                // Wrapping every Throwable into the one type the retry config accepts makes any
                // failure retryable.
                throw new HeartbeatServiceUnavailableException(t);
            }
        });
    }

    /**
     * Runs on the scheduler thread as the app-level beat with an empty task name; catching
     * everything keeps a failed run from ending the schedule, since a scheduled executor stops
     * repeating a task that throws.
     */
    private void ping() {
        try {
            beat("", pingPeriod);
        } catch (Throwable t) {
            log.error("Failed to send ping.", t);
        }
    }

    /**
     * Collects settings over the defaults below until build checks them and constructs the client.
     */
    @NotThreadSafe
    public static final class Builder {

        private String serverAddress;
        private String appName;
        private Duration pingPeriod = Duration.ofSeconds(30L);
        private Duration extraTimeout = Duration.ofSeconds(5L);
        private boolean autoStart = false;
        /**
         * Retries after the first send, so 2 means up to three sends per beat.
         */
        private int retryAttempts = 2;
        private Duration retryWaitDuration = Duration.ofSeconds(2L);
        /**
         * Each Builder creates its own scheduler even when setScheduler later replaces it. Its
         * thread is a daemon, so the scheduler, never shut down, does not keep the process alive.
         */
        private ScheduledExecutorService scheduler =
                Executors.newSingleThreadScheduledExecutor(
                        new ThreadFactoryBuilder().setDaemon(true).build());
        private Clock clock = Clock.systemUTC();

        public Builder setServerAddress(String serverAddress) {
            this.serverAddress = serverAddress;
            return this;
        }

        public Builder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder setPingPeriod(Duration pingPeriod) {
            this.pingPeriod = pingPeriod;
            return this;
        }

        public Builder setExtraTimeout(Duration extraTimeout) {
            this.extraTimeout = extraTimeout;
            return this;
        }

        public Builder setAutoStart(boolean autoStart) {
            this.autoStart = autoStart;
            return this;
        }

        public Builder setRetryAttempts(Integer retryAttempts) {
            this.retryAttempts = retryAttempts;
            return this;
        }

        public Builder setRetryWaitDuration(Duration retryWaitDuration) {
            this.retryWaitDuration = retryWaitDuration;
            return this;
        }

        public Builder setScheduler(ScheduledExecutorService scheduler) {
            this.scheduler = scheduler;
            return this;
        }

        public Builder setClock(Clock clock) {
            this.clock = clock;
            return this;
        }

        /**
         * Each rejection carries the offending value as its message, or null when the value was
         * null.
         */
        public WarlockClient build() {
            if (serverAddress == null || serverAddress.isEmpty()) {
                throw new IllegalArgumentException(serverAddress);
            }
            if (appName == null || appName.isEmpty()) {
                throw new IllegalArgumentException(appName);
            }
            // Zero is rejected along with negatives because a fixed-delay schedule needs a
            // positive delay; extraTimeout and retryWaitDuration below may be zero.
            if (pingPeriod == null || pingPeriod.isZero() || pingPeriod.isNegative()) {
                throw new IllegalArgumentException(pingPeriod == null ? null : pingPeriod.toString());
            }
            if (extraTimeout == null || extraTimeout.isNegative()) {
                throw new IllegalArgumentException(extraTimeout == null ? null : extraTimeout.toString());
            }
            // Zero is allowed and means a single send with no retry.
            if (retryAttempts < 0) {
                throw new IllegalArgumentException(Integer.toString(retryAttempts));
            }
            if (retryWaitDuration == null || retryWaitDuration.isNegative()) {
                throw new IllegalArgumentException(retryWaitDuration == null ? null : retryWaitDuration.toString());
            }
            if (scheduler == null) {
                throw new IllegalArgumentException();
            }
            if (clock == null) {
                throw new IllegalArgumentException();
            }
            return new WarlockClient(
                    serverAddress,
                    appName,
                    pingPeriod,
                    extraTimeout,
                    autoStart,
                    retryAttempts,
                    retryWaitDuration,
                    scheduler,
                    clock);
        }

        /**
         * Private so builders come only from WarlockClient.newBuilder.
         */
        private Builder() {}
    }
}
