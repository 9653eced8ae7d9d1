/*
 * Acts as an LPP client gateway inside the hub and relays traffic to and from remote ProxiedLpp
 * instances connected over sockets. Each incoming MediationRequest gets a user reference of the
 * form proxied:<userRef>@<clientId> and is passed to the context, so replies can later be matched
 * to the client that asked. Private replies carrying such a reference are split apart again and
 * sent only to that client, while public replies go to every connected client. Connected client
 * ids are tracked from the socket callbacks. initialize must run before requests are forwarded and
 * before shutdown, which reads the context.
 */
package com.soltator.monterey.servicebean.access.proxied;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessage;
import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.StagingApi;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

@StagingApi
public class ProxyingLppServer implements LppClientGateway {
    
    private static final Logger LOG = Loggers.getLogger(ProxyingLppServer.class);
    
    /**
     * Metric property under which initialize publishes the listening address and shutdown clears
     * it.
     */
    public static final String LPP_HUB_SERVER_ADDRESS_PROPERTY = "LPP-HUB-SERVER_ADDRESS";

    private final ClassLoadingContext classloadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
    /**
     * Ids of the remote clients connected now; it is a copy-on-write list because socket callbacks
     * add and remove ids while onPrivateMessage reads them.
     */
    private final Collection<String> proxies = new CopyOnWriteArrayList<String>();
    private final ServersideSocket serversideSocket;
    private ClientGatewayContext context;

    public ProxyingLppServer() {
        // Stays null when no hostname is configured, and then ServersideSocket picks a preferred
        // local IPv4 address.
        InetAddress address = null;
        // A value of 0 lets the server socket bind any free port; the bound port can then be read
        // back through getServerAddess.
        int port = 0;
        if (CloudsoftSystemProperties.HOSTNAME.isAvailable())
            try {
                address=InetAddress.getByName(CloudsoftSystemProperties.HOSTNAME.getValue());
            } catch (UnknownHostException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        if (CloudsoftSystemProperties.LPP_HUB_LISTENER_PORT.isAvailable())
            port=CloudsoftSystemProperties.LPP_HUB_LISTENER_PORT.getValue();
        
        
        ServersideSocket.SocketReceiverCallback callback = new ServersideSocket.SocketReceiverCallback() {
            @Override
            public void onNewClient(String clientId) {
                proxies.add(clientId);
            }
            
            @Override
            public void onClientDown(String clientId) {
                proxies.remove(clientId);
            }
            
            @Override
            public void onMessage(String clientId, Message message) {
                Object payload;
                try {
                    payload = classloadingContext.instantiate(message.getPayload().getAsNewStream());
                } catch (Exception e) {
                    throw ExceptionUtils.throwRuntime(e);
                }
                if (payload instanceof ProxiedLppMessages.MediationRequest) {
                    ProxiedLppMessages.MediationRequest req = ((ProxiedLppMessages.MediationRequest)payload);
                    // Example: userRef u1 from client c7 becomes proxied:u1@c7.
                    String mergedUserRef = mergeClientIdIntoUserRef(req.userRef, clientId);
                    // Requests that arrive before initialize sets the context are dropped.
                    if (context != null) context.sendMediationRequest(mergedUserRef, req.segment, req.data);
                } else {
                    throw new IllegalArgumentException("Unexpected message payload type: "+payload);
                }
            }
        };
        
        LOG.info("hub-lpp open server socket"+(address != null ? ", preferred address "+address: "")+(port != 0 ? ", preferred port "+port: "")+"...");
        serversideSocket = new ServersideSocket(address, port, callback);
    }

    @Override
    public void initialize(ClientGatewayContext context, Object stateToResume) {
        this.context = context;
        // Lets others find the hub's listening address through this metric property.
        context.getMetricSupport().setProperty(LPP_HUB_SERVER_ADDRESS_PROPERTY, serversideSocket.getAddress().toString());
    }
    
    public InetSocketAddress getServerAddess() {
        return serversideSocket.getAddress();
    }
    
    @Override
    public void onPrivateMessage(String mergedUserRef, String segment, Object data) {
        // References without the proxied: prefix did not come through this hub, so they are
        // ignored.
        if (isUserRefProxied(mergedUserRef)) {
            String[] split = splitUserRefInClientId(mergedUserRef);
            String userRef = split[0];
            String clientId = split[1];
            
            // A client that has disconnected is no longer listed, so its reply is logged and
            // dropped instead of sent.
            if (proxies.contains(clientId)) {
                // data must be Serializable, or this cast throws ClassCastException.
                Message msg = new BasicMessage(classloadingContext.serialize(new ProxiedLppMessages.MediationPrivateResponse(userRef, segment, (Serializable)data)));
                try {
                    serversideSocket.send(clientId, msg);
                } catch (IOException e) {
                    // A failed send is logged and not rethrown, so one broken client does not fail
                    // the caller.
                    LOG.log(Level.WARNING, "Problem sending private-message to lpp-client "+clientId, e);
                }
            } else {
                LOG.info("Undeliverable private message for unknown lpp-client "+clientId+"; segment="+segment);
            }
        }
    }
    
    @Override
    public void onPublicMessage(String segment, Object data) {
        Message msg = new BasicMessage(classloadingContext.serialize(new ProxiedLppMessages.MediationPublicResponse(segment, (Serializable)data)));
        // Public replies go to every open connection, whether or not it has sent any requests.
        serversideSocket.sendToAllClients(msg);
    }
    
    @Override
    public Serializable shutdown() {
        context.getMetricSupport().clearProperty(LPP_HUB_SERVER_ADDRESS_PROPERTY);
        serversideSocket.dispose();
        // Returns null, so no state is saved for resuming.
        return null;
    }

    private boolean isUserRefProxied(String userRef) {
        return userRef.startsWith("proxied:");
    }

    /**
     * Removes the first eight characters without checking them, so callers test isUserRefProxied
     * first. Splitting at the last '@' keeps any '@' inside the user reference: proxied:a@b@c7
     * gives {a@b, c7}. With no '@', a one-element array holding the remainder is returned.
     */
    public static String[] splitUserRefInClientId(String userRef) {
        String rest = userRef.substring("proxied:".length());
        int i = rest.lastIndexOf('@');
        if (i < 0) return new String[] {rest};
        return new String[] {rest.substring(0, i), rest.substring(i+1)};
    }
    
    private String mergeClientIdIntoUserRef(String userRef, String clientId) {
        return "proxied:"+userRef+"@"+clientId;
    }
}
