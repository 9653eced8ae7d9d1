/*
 * Stands in for a network node: it connects to a hub through a ClientsideSocket and runs an
 * LppClientGateway locally behind a gateway context. When the gateway sends a mediation request,
 * the context serializes it and writes it to the socket. Messages arriving on the socket are
 * deserialized and passed to the gateway as private or public messages. When the socket goes down,
 * the gateway is shut down and the shutdown listener is told. In the context, only sending
 * mediation requests, reporting the address and resilience support work; every other operation
 * throws UnsupportedOperationException.
 */
package com.soltator.monterey.servicebean.access.proxied;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessage;
import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.MetricSupport;
import com.soltator.monterey.network.api.ResilienceSupport;
import com.soltator.monterey.network.api.SegmentSupport;
import com.soltator.monterey.network.api.StateBackup;
import com.soltator.monterey.network.lpp.ClientGatewayContextInternal;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpointShutdownListener;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.StagingApi;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * For creating a proxied-lpp at a remote site.
 */
@StagingApi
public class ProxiedLpp {
    
    private static final Logger LOG = Loggers.getLogger(ProxiedLpp.class);

    /**
     * Shared by the outgoing path (serialize) and the incoming path (instantiate), so both ends of
     * the socket use the same payload encoding.
     */
    private final ClassLoadingContext classloadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
    /**
     * Assigned only after the socket exists, so the message handler can run while this is still
     * null; its null checks drop messages in that window.
     */
    private final LppClientGateway clientGateway;
    private ClientsideSocket clientsideSocket;
    /**
     * Set on the first shutdown call so that repeated calls, including kill, return at once.
     */
    private boolean isShutdown;
    /**
     * Built from creationId and returned as this proxy's address through the gateway context.
     */
    private NodeId fakeNodeId;

    public ProxiedLpp(LppClientGatewayFactory clientGatewayFactory, InetSocketAddress hub, String creationId, MontereyNetworkEndpointShutdownListener shutdownListener) {
        // Tells the finally block whether construction failed, in which case a socket that was
        // already opened must be disposed.
        boolean completed = false;
        try {
            fakeNodeId = new FakeNodeId(creationId);
            ClientGatewayContext clientGatewayContext = new ClientGatewayContextInternal() {
                @Override
                public void sendMediationRequest(String userRef, String segment, Serializable request) {
                    if (LOG.isLoggable(Level.FINE)) LOG.fine("Proxied-lpp sending mediation-request");
                    ProxiedLppMessages.MediationRequest payload = new ProxiedLppMessages.MediationRequest(userRef, segment, request);
                    try {
                        // The gateway's call runs straight through to the socket write; an
                        // IOException cannot pass through this interface method, so it is rethrown
                        // unchecked.
                        clientsideSocket.send(new BasicMessage(classloadingContext.serialize(payload)));
                    } catch (IOException e) {
                        throw ExceptionUtils.throwRuntime(e);
                    }
                }
                
                @Override
                public NodeId getAddress() {
                    return fakeNodeId;
                }
                @Override
                public void sendToMonitor(Object monitorData) {
                    throw new UnsupportedOperationException();
                }
                @Override
                public SegmentSupport getSegmentSupport() {
                    throw new UnsupportedOperationException();
                }
                @Override
                public ResilienceSupport getResilienceSupport() {
                    return new ResilienceSupport() {
                        // Every current message is reported as a potential duplicate, while delta
                        // and checkpoint discard their state, so nothing is backed up for
                        // recovery.
                        @Override public boolean isCurrentPotentialDuplicate() {
                            return true;
                        }
                        @Override public void delta(StateBackup.StateDelta delta) {
                            // ignore
                        }
                        @Override public void checkpoint(Serializable serializable) {
                            // ignore
                        }
                    };
                }
                @Override
                public MetricSupport getMetricSupport() {
                    throw new UnsupportedOperationException();
                }
                @Override
                public void error(String msg, Throwable t) {
                    throw new UnsupportedOperationException();
                }
                @Override
                public boolean isRunning() {
                    throw new UnsupportedOperationException();
                }
                @Override
                public void emitMonitorMessage(Message m) {
                    throw new UnsupportedOperationException();
                }
            };
            
            MessageHandler messageHandler = new MessageHandler() {
                @Override
                public void onMessage(Message message) {
                    Object payload;
                    try {
                        // The raw payload stream is turned back into a ProxiedLppMessages object;
                        // any failure, such as an unknown class or corrupt bytes, is rethrown as a
                        // runtime exception out of onMessage.
                        payload = classloadingContext.instantiate(message.getPayload().getAsNewStream());
                    } catch (Exception e) {
                        throw ExceptionUtils.throwRuntime(e);
                    }
                    if (LOG.isLoggable(Level.FINE)) LOG.fine("Proxied-lpp received forwarded message "+message);
                    // Private responses carry a userRef and go to one user; public responses carry
                    // only a segment. Any other payload type is rejected with
                    // IllegalArgumentException.
                    if (payload instanceof ProxiedLppMessages.MediationPrivateResponse) {
                        ProxiedLppMessages.MediationPrivateResponse resp = ((ProxiedLppMessages.MediationPrivateResponse)payload);
                        if (clientGateway != null) clientGateway.onPrivateMessage(resp.userRef, resp.segment, resp.data);
                    } else if (payload instanceof ProxiedLppMessages.MediationPublicResponse) {
                        ProxiedLppMessages.MediationPublicResponse resp = ((ProxiedLppMessages.MediationPublicResponse)payload);
                        if (clientGateway != null) clientGateway.onPublicMessage(resp.segment, resp.data);
                    } else {
                        throw new IllegalArgumentException("Unexpected message payload type: "+payload);
                    }
                }
                @Override
                public void onDown() {
                    // A lost connection shuts down the gateway first, then notifies the listener;
                    // either may be null, and both checks allow for that.
                    if (clientGateway != null) clientGateway.shutdown();
                    if (shutdownListener != null) shutdownListener.onShutdown();
                }
            };
            
            clientsideSocket = new ClientsideSocket(hub, messageHandler);
            clientGateway = clientGatewayFactory.newClientGateway();
            // The context built above is handed to the gateway here, which lets it send mediation
            // requests through the socket.
            clientGateway.initialize(clientGatewayContext, null);

            LOG.info("Started proxied-lpp, connected to "+hub);
            completed = true;
            
        } catch (IOException e) {
            // If creating the gateway fails after the socket is open, completed stays false and
            // the finally block disposes the socket before the exception propagates.
            throw ExceptionUtils.throwRuntime(e);
        } finally {
            if (!completed && clientsideSocket != null) {
                clientsideSocket.dispose();
            }
        }
    }

    public NodeId getFakeNodeId() {
        return fakeNodeId;
    }
    
    public void shutdown() {
        // A second call returns here without touching the socket or the gateway again.
        if (isShutdown) return;
        isShutdown = true;
        
        LOG.info("Shutting down proxied-lpp, and socket connection "+clientsideSocket);
        
        // The socket is disposed before the gateway is shut down, so no more forwarded messages
        // reach the gateway during its shutdown.
        if (clientsideSocket != null) clientsideSocket.dispose();
        if (clientGateway != null) clientGateway.shutdown();
    }

    /**
     * Does exactly the same as shutdown; there is no separate abrupt path.
     */
    public void kill() {
        shutdown();
    }
    
    /**
     * NodeId whose identity is only the creationId string; id must be non-null for equals and
     * hashCode to work.
     */
    private static class FakeNodeId implements NodeId {
        private static final long serialVersionUID = 8858909107943469082L;
        
        private final String id;
        public FakeNodeId(String id) {
            this.id = id;
        }
        
        @Override
        public String toString() {
            return id;
        }
        @Override
        public boolean equals(Object obj) {
            // Two instances are equal when their id strings match, which keeps equals consistent
            // with hashCode on id.
            return (obj instanceof FakeNodeId) && id.equals(((FakeNodeId)obj).id);
        }
        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }
}
