package com.soltator.monterey.network.api;

/**
 * Named as the client-gateway factory in the application descriptor; needs a public no-arg
 * constructor when loaded by class name.
 */
public interface LppClientGatewayFactory {

    /**
     * A new gateway for each LPP.
     */
    public LppClientGateway newClientGateway();

    /**
     * An application-specific backup of the gateway's state, or null to use the basic backup.
     */
    public LppStateBackup newClientGatewayBackup();
}
