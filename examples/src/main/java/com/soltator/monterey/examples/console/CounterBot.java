/*
 * A bot whose every doRequest increments the Counter service of the given segment, reached through
 * the endpoint received in init, with one service proxy cached per segment.
 */
package com.soltator.monterey.examples.console;

import com.soltator.monterey.examples.counter.Counter;
import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpoint;
import com.soltator.monterey.servicebean.api.ServiceBeanBot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A simulated user of the counter application: each request increments the counter of the
 * segment its behaviour chooses. Every 50th answer per segment is printed, so the segments'
 * state is seen to grow.
 */
public class CounterBot implements ServiceBeanBot {

    /**
     * The timeout given to getService when a segment's Counter is first looked up.
     */
    private static final long TIMEOUT = 10*1000;

    private final Map<String, Counter> counters = new ConcurrentHashMap<String, Counter>();
    /**
     * Volatile so the endpoint set in init is seen by the threads that later call doRequest; a
     * doRequest before init fails on the null endpoint.
     */
    private volatile MontereyNetworkEndpoint endpoint;

    @Override
    public void init(MontereyNetworkEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public void doRequest(String segment) {
        Counter counter = counters.get(segment);
        if (counter == null) {
            counter = endpoint.getService(Counter.class, segment, TIMEOUT);
            counters.put(segment, counter);
        }
        int count = counter.increment();
        // Prints at counts 50, 100, 150 and so on, as returned by increment.
        if (count % 50 == 0) {
            System.out.println("[bot] "+segment+" count="+count);
        }
    }

    @Override
    public void shutdown() {
        // Drops the cached services, so a later doRequest looks each segment up again.
        counters.clear();
    }
}
