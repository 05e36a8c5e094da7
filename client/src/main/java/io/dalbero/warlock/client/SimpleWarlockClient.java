/*
 * Sends heartbeats for named tasks and, while started, a periodic ping on a scheduler. The Builder
 * validates settings and creates the client, which can start itself at once. start schedules ping
 * and stores its future in futureHolder, stop cancels and clears that future, and beat refuses to
 * send while the holder is empty. Every send goes through a resilience4j Retry that reattempts
 * only HeartbeatServiceUnavailableException. A final failure reaches beat's caller as
 * HeartbeatFailedException, while ping only logs it.
 */
package io.dalbero.warlock.client;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.dalbero.warlock.HeartbeatServiceUnavailableException;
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
public final class SimpleWarlockClient implements IWarlockClient {

  private static final Logger log = LoggerFactory.getLogger(SimpleWarlockClient.class);

  private final HeartbeatServiceApi api;

  private final String appName;
  private final Duration pingPeriod;
  private final Duration extraTimeout;
  private final Retry retry;
  private final ScheduledExecutorService scheduler;
  private final Clock clock;

  /**
   * Holds the scheduled ping task: null before start and after stop. It is also the lock that
   * keeps start, stop and the running check in beat from interleaving.
   */
  private final AtomicReference<ScheduledFuture<?>> futureHolder = new AtomicReference<>();

  private SimpleWarlockClient(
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
    api = new HeartbeatServiceApi(serverAddress);
    // One initial attempt plus the configured number of retries.
    retry =
        Retry.of(
            appName,
            RetryConfig.custom()
                .retryExceptions(HeartbeatServiceUnavailableException.class)
                .maxAttempts(retryAttempts + 1)
                .waitDuration(retryWaitDuration)
                .build());
    // Comes after every field is assigned, because ping reads them. With zero initial delay, the
    // first ping can run before build returns.
    if (autoStart) {
      start();
    }
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public void start() {
    synchronized (futureHolder) {
      futureHolder.updateAndGet(
          oldValue -> {
            // Only a task that is still pending blocks a new start; a done or cancelled one is
            // simply replaced.
            if (oldValue != null && !oldValue.isDone()) {
              throw new IllegalStateException("Already running");
            }
            // Uses a fixed delay, so the next ping starts pingPeriod after the previous one ends,
            // retries included. With the defaults (3 attempts, 10 s deadline each, two 2 s waits,
            // 30 s period), pings can start up to 34 + 30 = 64 s apart.
            return MoreExecutors.listeningDecorator(scheduler)
                .scheduleWithFixedDelay(this::ping, Duration.ZERO, pingPeriod);
          });
    }
  }

  public void stop() {
    synchronized (futureHolder) {
      futureHolder.updateAndGet(
          oldValue -> {
            if (oldValue != null && !oldValue.isDone()) {
              oldValue.cancel(true);
            }
            return null;
          });
    }
  }

  @Override
  public void beat(String taskName, Duration timeoutPeriod) throws HeartbeatFailedException {
    // The lock covers only this check; the send runs outside it, so concurrent beats wait neither
    // on each other nor on start and stop.
    synchronized (futureHolder) {
      // This IllegalStateException is thrown before the try, so callers get it unwrapped.
      if (futureHolder.get() == null) {
        throw new IllegalStateException("Not running");
      }
    }
    try {
      retry.executeRunnable(
          () -> {
            // The clock is read on every attempt, so a retry reports its own send time.
            Instant now = clock.instant();
            // Adds slack to the task's period: a 30 s ping period plus the default 5 s gives a 35
            // s timeout.
            Duration timeout = timeoutPeriod.plus(extraTimeout);
            api.sendHeartbeat(appName, taskName, now, timeout);
          });
    } catch (Throwable t) {
      throw new HeartbeatFailedException(t);
    }
  }

  /**
   * Sends under the empty task name, with the ping period as timeout. It logs instead of throwing,
   * because an exception escaping a fixed-delay task stops all later runs.
   */
  private void ping() {
    try {
      beat("", pingPeriod);
    } catch (Throwable t) {
      log.error("Failed to send ping.", t);
    }
  }

  @NotThreadSafe
  public static final class Builder {

    private String serverAddress;
    private String appName;
    private Duration pingPeriod = Duration.ofSeconds(30);
    private Duration extraTimeout = Duration.ofSeconds(5);
    private boolean autoStart = false;
    private int retryAttempts = 2;
    private Duration retryWaitDuration = Duration.ofSeconds(2);

    /**
     * Each Builder makes its own single-thread executor, even when setScheduler replaces it. Its
     * thread is a daemon, so the executor, never shut down, does not keep the process alive.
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

    /**
     * Unboxing means a null argument throws NullPointerException here, not in build.
     */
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
     * Checks run in field order and the first failure wins. The message is the rejected value's
     * text, or null when the value is null.
     */
    public SimpleWarlockClient build() {
      if (serverAddress == null || serverAddress.isEmpty()) {
        throw new IllegalArgumentException(serverAddress);
      }
      if (appName == null || appName.isEmpty()) {
        throw new IllegalArgumentException(appName);
      }
      // pingPeriod must be strictly positive; extraTimeout and retryWaitDuration may be zero.
      if (pingPeriod == null || pingPeriod.isZero() || pingPeriod.isNegative()) {
        throw new IllegalArgumentException(pingPeriod == null ? null : pingPeriod.toString());
      }
      if (extraTimeout == null || extraTimeout.isNegative()) {
        throw new IllegalArgumentException(extraTimeout == null ? null : extraTimeout.toString());
      }
      // Zero is allowed and means one attempt per beat; the default 2 allows three.
      if (retryAttempts < 0) {
        throw new IllegalArgumentException(Integer.toString(retryAttempts));
      }
      if (retryWaitDuration == null || retryWaitDuration.isNegative()) {
        throw new IllegalArgumentException(
            retryWaitDuration == null ? null : retryWaitDuration.toString());
      }
      if (scheduler == null) {
        throw new IllegalArgumentException();
      }
      if (clock == null) {
        throw new IllegalArgumentException();
      }
      return new SimpleWarlockClient(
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

    private Builder() {}
  }
}
