/*
 * Builds, on every call, a new bean gateway holding one new CounterBot, with LPP proxying turned
 * off; no state backup is offered.
 */
package com.soltator.monterey.examples.console;

import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.LppStateBackup;
import com.soltator.monterey.servicebean.api.BeanLppClientGateway;

/**
 * The client gateway of the counter application with a bot in it: on a bot node (and on each
 * LPP) it runs one CounterBot, which sends requests once the management node gives it a
 * behaviour.
 */
public class CounterBotGatewayFactory implements LppClientGatewayFactory {

    @Override
    public LppClientGateway newClientGateway() {
        BeanLppClientGateway gateway = new BeanLppClientGateway();
        gateway.setSupportsProxyingLpp(false);
        gateway.addBot(new CounterBot());
        return gateway;
    }

    @Override
    public LppStateBackup newClientGatewayBackup() {
        // No backup object is made for the gateway's state; callers get null.
        return null;
    }
}
