/*
 * Sends heartbeats through the heartbeat API, wrapping each call in a resilience4j Retry built
 * once from the validated Config. Every attempt reads the process name from Config and the current
 * time from the injected Clock. Any Throwable is converted into
 * HeartbeatServiceUnavailableException, the one type the Retry retries, so every failure is
 * retried until attempts run out. The nested Module checks the settings, binds Config and binds
 * IHeartbeatSender to this class, which takes precedence over the interface's NoOp default.
 */
package io.dalbero.warlock.integration;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;

import io.dalbero.warlock.HeartbeatServiceApi;
import io.github.resilience4j.core.IntervalFunction;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public final class HeartbeatSender implements IHeartbeatSender {

    private final Retry retry;
    private final Config config;
    private final Clock clock;
    private final HeartbeatServiceApi heartbeatServiceApi;

    @Inject
    HeartbeatSender(Config config, Clock clock, HeartbeatServiceApi heartbeatServiceApi) {
        // The Retry is created once per sender and named after the process, so every send on this
        // instance shares the same policy.
        this.retry = setupRetry(config);
        this.config = config;
        this.clock = clock;
        this.heartbeatServiceApi = heartbeatServiceApi;
    }

    @Override
    public void send(Duration heartbeatPeriod) throws HeartbeatServiceUnavailableException {
        // The clock is read inside the retried lambda, so a retried heartbeat carries the time of
        // its own attempt, not the time of the first try.
        retry.executeRunnable(
                () -> {
                    try {
                        heartbeatServiceApi.sendHeartbeat(
                                config.getProcessName(), clock.instant(), heartbeatPeriod);
                    } catch (Throwable t) {
                        // Wrapping every failure into the retryable type means all errors are
                        // retried; when the attempts are used up, the last of these exceptions
                        // propagates to the caller.
                        throw new HeartbeatServiceUnavailableException(t);
                    }
                });
    }

    @Override
    public void send(Instant nextHeartbeatTimestamp) throws HeartbeatServiceUnavailableException {
        retry.executeRunnable(
                () -> {
                    try {
                        Instant now = clock.instant();
                        // The period is recomputed on each attempt. For example, with now at 100 s
                        // and the next heartbeat at 130 s it is 30 s, but a retry after a 10 s
                        // backoff reports 20 s. A timestamp already in the past gives a negative
                        // duration, which is passed on unchanged.
                        Duration period = Duration.between(now, nextHeartbeatTimestamp);
                        heartbeatServiceApi.sendHeartbeat(config.getProcessName(), now, period);
                    } catch (Throwable t) {
                        throw new HeartbeatServiceUnavailableException(t);
                    }
                });
    }

    /**
     * With the default 2 retries and a 10 s backoff, this gives 3 attempts with a fixed 10 s wait
     * between them, so a failing send blocks for about 20 s plus the time of the calls themselves.
     */
    private static Retry setupRetry(Config config) {
        // Total attempts are the first try plus the configured retries.
        return Retry.of(
                config.getProcessName() + "_retry",
                RetryConfig.custom()
                        .maxAttempts(config.retryAttempts + 1)
                        .intervalFunction(IntervalFunction.of(config.retryBackoff))
                        .retryExceptions(HeartbeatServiceUnavailableException.class)
                        .build());
    }

    /**
     * Collects the sender settings and validates them in configure. The process name must be
     * non-empty, the retry count at least 0 (0 means a single try) and the backoff not negative.
     */
    @NotThreadSafe
    public static final class Module extends AbstractModule {

        private String processName;
        /**
         * Defaults used when the setters are not called: 2 retries, 10 s apart.
         */
        private Integer retryAttempts = 2;
        private Duration retryBackoff = Duration.ofSeconds(10);

        public Module setProcessName(String processName) {
            this.processName = processName;
            return this;
        }

        public Module setRetryAttempts(Integer retryAttempts) {
            this.retryAttempts = retryAttempts;
            return this;
        }

        public Module setRetryBackoff(Duration retryBackoff) {
            this.retryBackoff = retryBackoff;
            return this;
        }

        @Override
        protected void configure() {
            if (processName == null || processName.isEmpty()) {
                throw new IllegalArgumentException("Invalid process name: " + processName);
            }
            if (retryAttempts == null || retryAttempts < 0) {
                throw new IllegalArgumentException("Invalid retry attempts: " + retryAttempts);
            }
            if (retryBackoff == null || retryBackoff.isNegative()) {
                throw new IllegalArgumentException("Invalid retry backoff: " + retryBackoff);
            }
            bind(Config.class).toInstance(new Config(processName, retryAttempts, retryBackoff));
            bind(IHeartbeatSender.class).to(HeartbeatSender.class);
        }
    }

    /**
     * Snapshot of the settings, created only in Module.configure after validation, so its fields
     * hold the checked values.
     */
    @Immutable
    private static final class Config {

        private final String processName;
        private final int retryAttempts;
        private final Duration retryBackoff;

        private Config(String processName, int retryAttempts, Duration retryBackoff) {
            this.processName = processName;
            this.retryAttempts = retryAttempts;
            this.retryBackoff = retryBackoff;
        }

        private String getProcessName() {
            return processName;
        }

        private int getRetryAttempts() {
            return retryAttempts;
        }

        private Duration getRetryBackoff() {
            return retryBackoff;
        }
    }
}
