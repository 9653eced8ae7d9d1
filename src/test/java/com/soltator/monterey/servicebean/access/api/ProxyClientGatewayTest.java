/*
 * Checks that the gateway pairs each reply with the call that sent it, so a reply arriving after
 * its call timed out does not answer a later call.
 */
package com.soltator.monterey.servicebean.access.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.monterey.servicebean.impl.SerializedCall;
import com.soltator.monterey.servicebean.impl.SerializedResult;
import com.soltator.util.exception.RuntimeTimeoutException;

public class ProxyClientGatewayTest {

    public interface Echo {
        String echo(String text);
    }

    @Test
    public void aLateReplyToACallThatTimedOutDoesNotAnswerTheNextCall() {
        final ProxyClientGateway gateway = new ProxyClientGateway.Factory().newClientGateway();
        final List<Object[]> requests = new ArrayList<Object[]>();
        // Stands in for the network: each method returns null and each mediation request is
        // recorded, and once two are recorded both get replies in send order from inside the
        // second send, each echoing its call's first argument under that call's id.
        ClientGatewayContext context = (ClientGatewayContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ClientGatewayContext.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendMediationRequest")) {
                        requests.add(args);
                        if (requests.size() == 2) {
                            // the segment answers the first call only now, then the second
                            for (Object[] request : requests) {
                                SerializedCall call = (SerializedCall) request[2];
                                gateway.onPrivateMessage((String) request[0], (String) request[1], 
                                        SerializedResult.success(call.getCallId(), call.getArgs()[0]));
                            }
                        }
                    }
                    return null;
                });
        gateway.initialize(context, null);
        Echo echo = gateway.getService(Echo.class, "seg1", 300);
        
        try {
            // With one request recorded there is no reply yet, so this call must fail once the 300
            // timeout passes.
            echo.echo("first");
            fail();
        } catch (RuntimeTimeoutException e) {
            // expected: no reply yet
        }
        // The stale reply carrying "first" arrives before the right one, so getting "second" shows
        // replies are matched by call id.
        assertEquals("second", echo.echo("second"));
    }
}
