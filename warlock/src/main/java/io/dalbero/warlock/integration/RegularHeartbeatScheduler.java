/*
 * Runs the sender on a fixed-delay schedule in its own single-thread executor. start and stop swap
 * the current ScheduledFuture under the futureHolder monitor, and the executor field is touched
 * only under that lock. A send that still fails after retries is logged rather than thrown. The
 * Module validates the settings and binds this class as an eager singleton, so with autoStart
 * heartbeats begin as soon as the injector is built.
 */
package io.dalbero.warlock.integration;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public final class RegularHeartbeatScheduler implements IRegularHeartbeatScheduler {

    private static final Logger log = LoggerFactory.getLogger(RegularHeartbeatScheduler.class);

    private final Config config;
    private final HeartbeatSender sender;
    /**
     * Null before the first start and after stop; otherwise it holds the live schedule. It also
     * serves as the lock for start, stop and the executor field.
     */
    private final AtomicReference<ScheduledFuture<?>> futureHolder = new AtomicReference<>();
    /**
     * The executor of the latest start, guarded by the futureHolder lock.
     */
    private ScheduledExecutorService executor;

    @Inject
    RegularHeartbeatScheduler(Config config, HeartbeatSender sender) {
        this.config = config;
        this.sender = sender;
        if (config.getAutoStart()) {
            start();
        }
    }

    @Override
    public void start() {
        synchronized (futureHolder) {
            // All updates happen under the monitor, so no concurrent update forces updateAndGet to
            // rerun the function and repeat its executor side effects.
            futureHolder.updateAndGet(
                    oldValue -> {
                        // A previous future that is done, because it was cancelled or it failed,
                        // permits a restart; only a live schedule is rejected.
                        if (oldValue != null && !oldValue.isDone()) {
                            throw new IllegalStateException("Already running");
                        }
                        // Every start creates a new single-thread executor, and stop or the next
                        // start shuts the previous one down, so no thread is left behind.
                        if (executor != null) {
                            executor.shutdown();
                        }
                        executor = Executors.newSingleThreadScheduledExecutor();
                        // The Guava decorator offers a scheduleWithFixedDelay overload that takes
                        // Durations. With a fixed delay, slow sends stretch the spacing: a 1 min
                        // period after a send that spent 20 s retrying starts the next one about
                        // 80 s after the previous began.
                        return MoreExecutors.listeningDecorator(executor)
                                .scheduleWithFixedDelay(
                                        this::send,
                                        config.getInitialDelay(),
                                        config.getHeartbeatPeriod());
                    });
        }
    }

    @Override
    public void stop() {
        synchronized (futureHolder) {
            futureHolder.updateAndGet(
                    oldValue -> {
                        if (oldValue != null && !oldValue.isDone()) {
                            // cancel(true) interrupts a send in progress, including one waiting
                            // out a retry backoff.
                            oldValue.cancel(true);
                        }
                        if (executor != null) {
                            executor.shutdown();
                        }
                        // Clearing the holder lets a later start pass its already-running check.
                        return null;
                    });
        }
    }

    /**
     * An exception escaping a fixed-delay task would suppress every later run, so failures are
     * logged here to keep the schedule alive.
     */
    private void send() {
        try {
            sender.send(config.getHeartbeatPeriod());
        } catch (HeartbeatServiceUnavailableException e) {
            log.error("Failed to send heartbeat.", e);
        }
    }

    @NotThreadSafe
    public static final class Module extends AbstractModule {

        /**
         * Defaults: the first heartbeat is sent immediately, then once a minute, and scheduling
         * waits for an explicit start.
         */
        private Duration initialDelay = Duration.ZERO;
        private Duration heartbeatPeriod = Duration.ofMinutes(1);
        private Boolean autoStart = false;

        public Module setInitialDelay(Duration initialDelay) {
            this.initialDelay = initialDelay;
            return this;
        }

        public Module setHeartbeatPeriod(Duration heartbeatPeriod) {
            this.heartbeatPeriod = heartbeatPeriod;
            return this;
        }

        public Module setAutoStart(Boolean autoStart) {
            this.autoStart = autoStart;
            return this;
        }

        @Override
        protected void configure() {
            if (initialDelay == null || initialDelay.isNegative()) {
                throw new IllegalArgumentException("Invalid initial delay: " + initialDelay);
            }

            // The period must be strictly positive; the executor rejects a zero or negative delay,
            // and this reports it at configuration time instead.
            if (heartbeatPeriod == null || heartbeatPeriod.isNegative() || heartbeatPeriod.isZero()) {
                throw new IllegalArgumentException("Invalid heartbeat period: " + heartbeatPeriod);
            }

            bind(Config.class).toInstance(new Config(initialDelay, heartbeatPeriod, autoStart));
            // An eager singleton is built when the injector is created, so an autoStart scheduler
            // begins sending at that moment.
            bind(IRegularHeartbeatScheduler.class).to(RegularHeartbeatScheduler.class).asEagerSingleton();
        }
    }

    @Immutable
    private static final class Config {

        private final Duration initialDelay;
        private final Duration heartbeatPeriod;
        private final Boolean autoStart;

        private Config(Duration initialDelay, Duration heartbeatPeriod, Boolean autoStart) {
            this.initialDelay = initialDelay;
            this.heartbeatPeriod = heartbeatPeriod;
            this.autoStart = autoStart;
        }

        private Duration getInitialDelay() {
            return initialDelay;
        }

        private Duration getHeartbeatPeriod() {
            return heartbeatPeriod;
        }

        public Boolean getAutoStart() {
            return autoStart;
        }
    }
}
