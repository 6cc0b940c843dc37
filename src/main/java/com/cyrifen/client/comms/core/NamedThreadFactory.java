/*
 * A thread factory for the module's worker pools, used by HttpManager and UdpDiscovery to create
 * numbered daemon threads.
 */
package com.cyrifen.client.comms.core;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread after its pool ("name-1", "name-2", ...). The threads are daemons, so an idle
 * pool never keeps the process alive.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // incrementAndGet starts the numbering at 1 and keeps it unique when a pool creates
        // threads concurrently.
        Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
