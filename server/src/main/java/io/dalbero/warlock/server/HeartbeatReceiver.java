/*
 * Serves the unary gRPC heartbeat call. It adds the request's app name to HeartbeatAppStore,
 * passes app, task and timeout period to BeatManager, then answers with the empty default
 * response.
 */
package io.dalbero.warlock.server;

import com.google.protobuf.Duration;

import io.dalbero.warlock.HeartbeatServiceGrpc;
import io.dalbero.warlock.SendHeartbeatRequest;
import io.dalbero.warlock.SendHeartbeatResponse;
import io.dalbero.warlock.server.beat.BeatManager;
import io.grpc.stub.StreamObserver;

import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;

/**
 * The heartbeat service that the clients send to: each beat is recorded as the newest of its app
 * and task.
 */
@ThreadSafe
final class HeartbeatReceiver extends HeartbeatServiceGrpc.HeartbeatServiceImplBase {

    private final HeartbeatAppStore apps;
    private final BeatManager beats;

    @Inject
    HeartbeatReceiver(HeartbeatAppStore apps, BeatManager beats) {
        this.apps = apps;
        this.beats = beats;
    }

    @Override
    public void sendHeartbeat(
            SendHeartbeatRequest request, StreamObserver<SendHeartbeatResponse> responseObserver) {
        // Stored for every request, including app-level beats with an empty task name; the store
        // drops duplicates.
        apps.add(request.getAppName());
        // Converted field by field into java.time, e.g. seconds 120 and nanos 0 become PT2M.
        Duration timeout = request.getTimeoutPeriod();
        beats.update(
                request.getAppName(),
                request.getTaskName(),
                java.time.Duration.ofSeconds(timeout.getSeconds(), timeout.getNanos()));
        // A unary call must send one response and then complete; without onCompleted the client's
        // blocking stub keeps waiting until its deadline.
        responseObserver.onNext(SendHeartbeatResponse.getDefaultInstance());
        responseObserver.onCompleted();
    }
}
