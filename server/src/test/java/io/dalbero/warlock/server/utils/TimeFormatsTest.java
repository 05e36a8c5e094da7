/*
 * Checks TimeFormats both ways: toDuration takes short forms such as 1h30m and ISO forms with PT,
 * and rejects negative and free text; toString drops fractions and the PT prefix, and rejects
 * negative durations.
 */
package io.dalbero.warlock.server.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;
import java.time.format.DateTimeParseException;

import org.junit.jupiter.api.Test;

class TimeFormatsTest {

    @Test
    void parsesShortAndFullForms() {
        assertEquals(Duration.ofMinutes(90), TimeFormats.toDuration("1h30m"));
        assertEquals(Duration.ofSeconds(5), TimeFormats.toDuration("PT5s"));
        // A negative value is refused with IllegalArgumentException, while text that cannot be
        // parsed gives DateTimeParseException on the next line.
        assertThrows(IllegalArgumentException.class, () -> TimeFormats.toDuration("-5m"));
        assertThrows(DateTimeParseException.class, () -> TimeFormats.toDuration("5 minutes"));
    }

    @Test
    void printsWithoutFractionsOrPrefix() {
        // 5.5s is cut down to 5s, not rounded.
        assertEquals("1h30m5s", TimeFormats.toString(Duration.parse("PT1H30M5.5S")));
        // Zero prints as 0s, not as an empty string.
        assertEquals("0s", TimeFormats.toString(Duration.ZERO));
        assertThrows(IllegalArgumentException.class, () -> TimeFormats.toString(Duration.ofSeconds(-1)));
    }
}
