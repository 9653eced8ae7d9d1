/*
 * Connects to the network through one endpoint and looks up the Counter service of each segment
 * named on the command line. It calls each service twice and prints both results, then shuts the
 * endpoint down and exits.
 */
package com.soltator.monterey.examples.counter;

import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpointImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A client outside the network that calls the counters of some segments through a management
 * node's web API. By default it embeds an external LPP in this JVM; with --proxied (for a client on
 * a private address) it connects by socket to a hub LPP of the network instead, which needs the
 * application deployed with CounterGatewayFactory as its client gateway.
 * <pre>
 * CounterClient [--proxied] &lt;managementNodeUrl&gt; &lt;user&gt; &lt;password&gt; &lt;segment&gt;...
 * </pre>
 * The n-th segment's counter is given n to add; the client prints what each bean returns.
 */
public class CounterClient {

    private static final long CALL_TIMEOUT_MILLIS = 10*1000;

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<String>(Arrays.asList(args));
        // Removes the flag wherever it stands, so the remaining arguments have fixed positions;
        // remove reports whether the flag was there.
        boolean proxied = rest.remove("--proxied");
        if (rest.size() < 4) {
            System.err.println("Usage: CounterClient [--proxied] <managementNodeUrl> <user> <password> <segment>...");
            System.exit(1);
        }
        
        MontereyNetworkEndpointImpl endpoint = new MontereyNetworkEndpointImpl();
        endpoint.setManagementNodeUrl(rest.get(0));
        endpoint.setUsername(rest.get(1));
        endpoint.setPassword(rest.get(2));
        endpoint.setHasPrivateIp(proxied);
        endpoint.start();
        try {
            List<String> segments = rest.subList(3, rest.size());
            for (int i = 0; i < segments.size(); i++) {
                String segment = segments.get(i);
                Counter counter = endpoint.getService(Counter.class, segment, CALL_TIMEOUT_MILLIS);
                // Amounts count from one by position: the first segment gets 1, the third gets 3.
                int amount = i+1;
                // add runs before increment, as Java evaluates the string left to right, so with
                // no other caller the second result is the first plus one.
                System.out.println(segment+": add("+amount+") = "+counter.add(amount)+"; increment() = "+counter.increment());
            }
        } finally {
            // Runs even when a call fails, so the endpoint is always shut down.
            endpoint.shutdown();
        }
        System.exit(0);
    }
}
