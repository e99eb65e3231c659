package com.galroto.gerrit.teamforge;

import com.google.inject.Singleton;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

/**
 * Identifies the running Gerrit process: the JVM's name and start time, the same for every
 * plug-in of the process and new on each start.
 */
@Singleton
public class ProcessIdProvider {
    private final String id;

    ProcessIdProvider() {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        id = runtime.getName() + "@" + runtime.getStartTime();
    }

    public String get() {
        return id;
    }
}
