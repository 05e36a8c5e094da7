/*
 * Records the app names that heartbeats carry, keeping each once in first-arrival order, and hands
 * out snapshot copies that callers may keep without holding the lock.
 */
package io.dalbero.warlock.server;

import com.google.common.collect.ImmutableList;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Singleton;

/**
 * The apps that have sent heartbeats to this server, in memory.
 */
@Singleton
@ThreadSafe
public final class HeartbeatAppStore {

    /**
     * A repeated name is ignored, so an app that beats again keeps its first position in getList.
     */
    private final Set<String> apps = new LinkedHashSet<>();

    void add(String appName) {
        synchronized (apps) {
            apps.add(appName);
        }
    }

    public ImmutableList<String> getList() {
        synchronized (apps) {
            return ImmutableList.copyOf(apps);
        }
    }
}
