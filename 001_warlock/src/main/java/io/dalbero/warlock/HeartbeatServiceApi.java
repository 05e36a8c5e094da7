package io.dalbero.warlock;

import com.google.protobuf.Timestamp;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.time.Duration;
import java.time.Instant;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
final class HeartbeatServiceApi {

    private final HeartbeatServiceGrpc.HeartbeatServiceBlockingStub stub;

    HeartbeatServiceApi(String serverAddress) {
        // The channel uses plaintext with no TLS, and nothing here ever shuts it down, so it lives
        // as long as the process.
        this(ManagedChannelBuilder.forTarget(serverAddress).usePlaintext().build());
    }

    private HeartbeatServiceApi(ManagedChannel channel) {
        this.stub = HeartbeatServiceGrpc.newBlockingStub(channel);
    }

    void sendHeartbeat(String appName, String taskName, Instant timestamp, Duration timeoutPeriod) {
        // This is a blocking call, so the calling thread waits for the server; any gRPC failure
        // comes out as an unchecked exception.
        stub.sendHeartbeat(SendHeartbeatRequest.newBuilder()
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
    }
}
