package io.dalbero.warlock.server;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

/**
 * The server's YAML config; field names are the file's keys.
 */
@NotThreadSafe
public final class WarlockServerYml {

    /**
     * The port that the heartbeat service listens on.
     */
    public int port;

    public SlackYml slack;

    @NotThreadSafe
    public static final class SlackYml {

        public String app_token;

        /**
         * The broadcast channel, with its leading '#'.
         */
        public String channel;

        /**
         * The Slack Web API base URL; the public one when absent.
         */
        @Nullable
        public String api_url;
    }

    public static WarlockServerYml load(Path path) throws IOException {
        try (Reader reader = Files.newBufferedReader(path)) {
            return new Yaml(new Constructor(WarlockServerYml.class, new LoaderOptions())).load(reader);
        }
    }
}
