/*
 * Sends one heartbeat to a gRPC heartbeat service over a plaintext channel built from a target
 * address. sendHeartbeat converts the java.time timestamp and timeout into protobuf Timestamp and
 * Duration fields. It then makes a blocking call bounded by a ten-second deadline. Any gRPC status
 * failure becomes HeartbeatServiceUnavailableException, the exception SimpleWarlockClient's Retry
 * reattempts.
 */
package io.dalbero.warlock.client;

import com.google.protobuf.Timestamp;

import io.dalbero.warlock.HeartbeatServiceGrpc;
import io.dalbero.warlock.HeartbeatServiceUnavailableException;
import io.dalbero.warlock.SendHeartbeatRequest;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.StatusRuntimeException;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
final class HeartbeatServiceApi {

  /**
   * How long a send waits for the server's answer.
   */
  private static final Duration DEADLINE = Duration.ofSeconds(10);

  private final HeartbeatServiceGrpc.HeartbeatServiceBlockingStub stub;

  /**
   * The channel is created once per instance, and every send reuses it through the stub.
   */
  HeartbeatServiceApi(String serverAddress) {
    this(ManagedChannelBuilder.forTarget(serverAddress).usePlaintext().build());
  }

  private HeartbeatServiceApi(ManagedChannel channel) {
    stub = HeartbeatServiceGrpc.newBlockingStub(channel);
  }

  void sendHeartbeat(String appName, String taskName, Instant timestamp, Duration timeoutPeriod)
      throws HeartbeatServiceUnavailableException {
    try {
      // A blocking call: the calling thread waits until the server answers, the channel fails or
      // the deadline passes.
      stub.withDeadlineAfter(DEADLINE.toMillis(), TimeUnit.MILLISECONDS).sendHeartbeat(
          SendHeartbeatRequest.newBuilder()
              .setAppName(appName)
              .setTaskName(taskName)
              .setTimestamp(
                  Timestamp.newBuilder()
                      .setSeconds(timestamp.getEpochSecond())
                      .setNanos(timestamp.getNano()))
              .setTimeoutPeriod(
                  com.google.protobuf.Duration.newBuilder()
                      .setSeconds(timeoutPeriod.getSeconds())
                      .setNanos(timeoutPeriod.getNano())
                      .build())
              .build());
    } catch (StatusRuntimeException e) {
      // An unreachable server and an expired deadline both arrive as StatusRuntimeException, so
      // both become this one checked exception.
      throw new HeartbeatServiceUnavailableException(e);
    }
  }
}
