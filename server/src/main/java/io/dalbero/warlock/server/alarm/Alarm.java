package io.dalbero.warlock.server.alarm;

import io.dalbero.warlock.server.utils.TimeFormats;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;

import javax.annotation.concurrent.Immutable;

/**
 * One overdue beat. An empty task name marks the app-level beat.
 */
@Immutable
public final class Alarm {

    private final String appName;
    private final String taskName;
    private final Instant timeoutTimestamp;

    Alarm(String appName, String taskName, Instant timeoutTimestamp) {
        this.appName = appName;
        this.taskName = taskName;
        this.timeoutTimestamp = timeoutTimestamp;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * One line, e.g. "billing:export: next expected update overdue for 5m." for a task beat.
     */
    String describe(Instant now) {
        return MessageFormat.format(
            "{0}: next expected update overdue for {1}.",
            taskName.isEmpty() ? appName : appName + ":" + taskName,
            TimeFormats.toString(Duration.between(timeoutTimestamp, now)));
    }
}
