package io.dalbero.warlock;

import com.google.inject.BindingAnnotation;
import com.google.inject.Inject;
import com.google.protobuf.Timestamp;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public final class HeartbeatServiceApi implements IHeartbeatServiceApi {

    /**
     * Qualifies the channel that the injected constructor sends over.
     */
    @BindingAnnotation
    @Target({ElementType.PARAMETER, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface HeartbeatServiceChannel {}

    /**
     * How long a send waits for the server's answer.
     */
    private static final Duration DEADLINE = Duration.ofSeconds(10);

    private final HeartbeatServiceGrpc.HeartbeatServiceBlockingStub stub;

    HeartbeatServiceApi(String serverAddress) {
        // The channel uses plaintext with no TLS, and nothing here ever shuts it down, so it lives
        // as long as the process.
        this(ManagedChannelBuilder.forTarget(serverAddress).usePlaintext().build());
    }

    @Inject
    HeartbeatServiceApi(@HeartbeatServiceChannel ManagedChannel channel) {
        this.stub = HeartbeatServiceGrpc.newBlockingStub(channel);
    }

    /**
     * The app-level beat: the process name is the app name and the task name is empty.
     */
    @Override
    public void sendHeartbeat(String processName, Instant timestamp, Duration heartbeatPeriod) {
        sendHeartbeat(processName, "", timestamp, heartbeatPeriod);
    }

    void sendHeartbeat(String appName, String taskName, Instant timestamp, Duration timeoutPeriod) {
        // This is a blocking call, so the calling thread waits for the server until the deadline;
        // any gRPC failure, a passed deadline too, comes out as an unchecked exception.
        stub.withDeadlineAfter(DEADLINE.toMillis(), TimeUnit.MILLISECONDS)
                .sendHeartbeat(SendHeartbeatRequest.newBuilder()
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
