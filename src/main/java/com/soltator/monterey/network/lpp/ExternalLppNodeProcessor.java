/*
 * Plays the LPP role for a node hosted inside an application. When the delegating base asks for
 * the application's client-gateway factory, it copies the manager and monitor addresses carried by
 * the init properties into the node's own properties. It then hands back the factory given to the
 * constructor. The resilience record it builds ties that factory and the replication mode to the
 * node.
 */
package com.soltator.monterey.network.lpp;

import com.soltator.monterey.control.provisioning.ProvisioningConstants;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.resilience.ResilienceProcessor;
import com.soltator.monterey.node.api.PropertiesContext;

/**
 * The LPP role of a node embedded in an application outside the network (an external LPP): the
 * client-gateway factory is given by the application instead of loaded from a descriptor, and the
 * init message tells the node where the manager and monitor are. It is never a backup, and is not
 * promoted.
 */
public class ExternalLppNodeProcessor extends DelegatingLppNodeProcessor {

    /**
     * Supplied by the hosting application and returned unchanged on every call to loadAppFactory;
     * never null, because the constructor rejects null.
     */
    private final LppClientGatewayFactory clientGatewayFactory;

    public ExternalLppNodeProcessor(LppClientGatewayFactory clientGatewayFactory) {
        if (clientGatewayFactory == null) throw new NullPointerException("clientGatewayFactory must not be null");
        this.clientGatewayFactory = clientGatewayFactory;
    }

    /**
     * Records the manager and monitor addresses of the init (if present) as the node's control
     * addresses, and returns the given factory.
     */
    @Override
    protected LppClientGatewayFactory loadAppFactory(PropertiesContext props) {
        setControlAddress(props, Dmn1MessageFactory.MANAGER_ADDRESS_PROPERTY, ProvisioningConstants.MANAGER_ADDRESS_PROPERTY);
        setControlAddress(props, Dmn1MessageFactory.MONITOR_ADDRESS_PROPERTY, ProvisioningConstants.MONITOR_ADDRESS_PROPERTY);
        return clientGatewayFactory;
    }

    /**
     * Copies one init property into the node's properties under a different key. An absent init
     * value leaves whatever the node already had, so an init carrying only one of the two
     * addresses updates only that one.
     */
    private void setControlAddress(PropertiesContext initProps, String initKey, String nodeKey) {
        String address = initProps.getProperty(initKey);
        if (address != null) {
            node.getProperties().getProperties().replaceAtEnd(nodeKey, address);
        }
    }

    /**
     * Builds the record from the node, the given factory and the replication mode, with nothing
     * specific to the external case.
     */
    @Override
    protected ResilienceProcessor.LppResilienceProcessorInitializationRecord newResilienceRecord(LppClientGatewayFactory appFactory, ResilienceReplicationMode mode) {
        return new ResilienceProcessor.LppResilienceProcessorInitializationRecord(node, appFactory, mode);
    }
}
