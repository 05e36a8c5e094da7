/*
 * Builds and starts the server from a loaded config. It points the Slack client at the configured
 * API URL and binds the config, a UTC clock and that Slack client in a Guice injector. It then
 * creates the Slack session and the alarm manager, and only then starts the gRPC server with the
 * heartbeat receiver. main reads the YAML path from the first argument and blocks until gRPC
 * terminates.
 */
package io.dalbero.warlock.server;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.slack.api.Slack;
import com.slack.api.SlackConfig;

import io.dalbero.warlock.server.alarm.AlarmManager;
import io.dalbero.warlock.server.session.SlackSession;
import io.grpc.Server;
import io.grpc.ServerBuilder;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;

import javax.annotation.concurrent.ThreadSafe;

/**
 * The server's start: {@code java -jar warlock-server.jar warlock.yml}.
 */
@ThreadSafe
public final class WarlockServer {

    /**
     * Package-visible so tests can fetch singletons from the injector and read the bound port.
     */
    final Injector injector;
    final Server grpc;

    WarlockServer(WarlockServerYml yml) throws IOException {
        SlackConfig slackConfig = new SlackConfig();
        // Left unset, SlackConfig keeps its default Web API endpoint.
        if (yml.slack.api_url != null) {
            slackConfig.setMethodsEndpointUrlPrefix(yml.slack.api_url);
        }
        Slack slack = Slack.getInstance(slackConfig);
        injector = Guice.createInjector(binder -> {
            binder.bind(WarlockServerYml.class).toInstance(yml);
            binder.bind(Clock.class).toInstance(Clock.systemUTC());
            binder.bind(Slack.class).toInstance(slack);
        });
        // Connects to Slack and starts the alarm check.
        injector.getInstance(SlackSession.class);
        injector.getInstance(AlarmManager.class);
        // Port 0 in the config binds a free port that getPort then reports; start throws
        // IOException when the port cannot be bound.
        grpc = ServerBuilder.forPort(yml.port)
            .addService(injector.getInstance(HeartbeatReceiver.class))
            .build()
            .start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        WarlockServer server = new WarlockServer(WarlockServerYml.load(Path.of(args[0])));
        System.out.println("Warlock server receiving heartbeats on port " + server.grpc.getPort() + ".");
        // Keeps main blocked until the gRPC server shuts down.
        server.grpc.awaitTermination();
    }
}
