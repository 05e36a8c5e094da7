package io.dalbero.warlock.server;

import io.dalbero.warlock.server.command.CommandHandler;
import io.dalbero.warlock.stubs.SlackStub;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The server as its start joins it, on a free port, talking to the Slack stand-in.
 */
public final class TestServer implements AutoCloseable {

    public final SlackStub slack;
    private final WarlockServer server;

    public TestServer() throws Exception {
        slack = SlackStub.start(0);
        Path yml = Files.createTempFile("warlock", ".yml");
        Files.writeString(yml, "port: 0\nslack:\n  app_token: xoxb-test\n  channel: \"#warlock\"\n"
            + "  api_url: " + slack.getApiUrl() + "\n");
        server = new WarlockServer(WarlockServerYml.load(yml));
    }

    public String address() {
        return "127.0.0.1:" + server.grpc.getPort();
    }

    public <T> T get(Class<T> type) {
        return server.injector.getInstance(type);
    }

    /**
     * Runs a command as a direct message would, and returns what it printed.
     */
    public String run(String command) {
        return get(CommandHandler.class).handle(command.split(" ")).getPrintOutput();
    }

    @Override
    public void close() throws Exception {
        server.grpc.shutdownNow();
        slack.close();
    }
}
