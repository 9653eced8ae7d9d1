/*
 * Hub variant of LppNodeProcessor that plugs a HubLppBackend into the node. preAttach builds the
 * backend after the superclass has run, installs its to-satellite handler and registers its
 * from-satellite processor on the node, and postDetach disposes it. getNodeDescription reads the
 * backend's known satellites, so it needs preAttach to have run first.
 */
package com.soltator.monterey.network.lpp;

import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.Loggers;

import java.util.logging.Logger;

public class HubLppNodeProcessor extends LppNodeProcessor {
    
    private static final Logger LOG = Loggers.getLogger(HubLppNodeProcessor.class);

    private HubLppBackend backend;

    @Override
    protected Dmn1MessageFactory.NodeDescription getNodeDescription(NodeId nodeId) {
        return new Dmn1MessageFactory.HubLppDescription(nodeId, targetRouterAddress,
                backend.getKnownSatellites(), getActiveDownstreamMigrationUids(),
                switchoverBufferingSupport.getActiveBufferIds(), resilience.getDescription());
    }
    
    @Override
    public void preAttach(Node node) {
        super.preAttach(node);
        // The backend is built only after super.preAttach has run, and the registration below
        // casts the node to BasicNode, so other Node types fail here.
        backend = new HubLppBackend(node,lppComms,rttReporter,messageStats);
        super.setMessageHandler(backend.getToSatelliteMessageHandler());
        ((BasicNode) node).addProcessor(backend.getFromSatelliteMessageProcessor());
   }
    
    @Override
    public void postDetach(Node node) {
        super.postDetach(node);
        backend.dispose();
    }
}
