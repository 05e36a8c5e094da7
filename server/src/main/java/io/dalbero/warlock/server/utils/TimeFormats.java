package io.dalbero.warlock.server.utils;

import java.time.Duration;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class TimeFormats {

    /**
     * Drops fractions of a second and the "PT" prefix, for example PT1H30M5.5S becomes "1h30m5s".
     * A zero duration gives "0s".
     */
    public static String toString(Duration duration) {
        if (duration.isNegative()) {
            throw new IllegalArgumentException("Negative duration: " + duration.toString());
        }
        String print = duration.withNanos(0).toString();
        if (print.startsWith("PT")) {
            print = print.substring(2);
        }
        return print.toLowerCase();
    }

    /**
     * Accepts the short form "30m" or "2h" by adding "PT". Input is case-insensitive. A negative
     * sign, before or after the prefix, is rejected up front; other bad text fails in
     * Duration.parse.
     */
    public static Duration toDuration(String value) {
        value = value.toUpperCase();
        if (value.contains("-")) {
            throw new IllegalArgumentException("Negative duration: " + value);
        }
        if (!value.startsWith("PT")) {
            value = "PT" + value;
        }
        return Duration.parse(value);
    }

    private TimeFormats() {

    }
}
