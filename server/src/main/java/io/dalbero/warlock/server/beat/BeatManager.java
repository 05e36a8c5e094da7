/*
 * Keeps the latest heartbeat per app and task in a table keyed by app name, then task name, with
 * the empty task name standing for the app itself. Every access locks the table. Readers get
 * immutable copies, so callers can iterate without holding the lock.
 */
package io.dalbero.warlock.server.beat;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@ThreadSafe
public final class BeatManager {

    private static final Logger log = LoggerFactory.getLogger(BeatManager.class);

    private final Clock clock;
    private final Table<String, String, Beat> table = HashBasedTable.create();

    @Inject
    BeatManager(Clock clock) {
        this.clock = clock;
    }

    public void update(String appName, String taskName, Duration timeout) {
        log.info("Received heartbeat from {}:{}.", appName, taskName);
        Instant now = clock.instant();
        // A new beat replaces any earlier one for the same app and task pair, so only the most
        // recent deadline is kept.
        Beat beat = new Beat(appName, taskName, now, now.plus(timeout));
        synchronized (table) {
            table.put(appName, taskName, beat);
        }
    }

    public void clear(String appName) {
        synchronized (table) {
            // Removes every task entry of the app, including its app-level entry under the empty
            // task name.
            table.row(appName).clear();
        }
    }

    public ImmutableList<Beat> list() {
        synchronized (table) {
            return ImmutableList.copyOf(table.values());
        }
    }

    public ImmutableTable<String, String, Beat> table() {
        synchronized (table) {
            return ImmutableTable.copyOf(table);
        }
    }

}
