/*
 * Gives each LPP a fresh BeanLppClientGateway and no gateway backup, so calls from clients on
 * private addresses can be relayed through a hub.
 */
package com.soltator.monterey.examples.counter;

import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.LppStateBackup;
import com.soltator.monterey.servicebean.api.BeanLppClientGateway;

/**
 * The client-gateway factory to name in the application descriptor when clients on a private
 * address are to reach the counters: each LPP of the network runs a BeanLppClientGateway, whose
 * proxying server (a hub for such clients) relays their calls.
 */
public class CounterGatewayFactory implements LppClientGatewayFactory {

    @Override
    public LppClientGateway newClientGateway() {
        return new BeanLppClientGateway();
    }

    @Override
    public LppStateBackup newClientGatewayBackup() {
        // Returns null: no LppStateBackup is supplied for the gateway.
        return null;
    }
}
