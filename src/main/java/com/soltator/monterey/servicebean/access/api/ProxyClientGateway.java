/*
 * Client gateway that hands out JDK dynamic proxies for service interfaces and routes replies back
 * to them. Each getService call creates a ProxyClient under a fresh random id, stores a weak
 * reference to it in a synchronized map, and uses it as the proxy's invocation handler. Incoming
 * private messages are matched to a ProxyClient by treating userRef as that id. Public messages
 * are only logged. getSegments needs the context that initialize stores.
 */
package com.soltator.monterey.servicebean.access.api;

import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.LppStateBackup;
import com.soltator.monterey.servicebean.impl.ProxyClient;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.annotation.StagingApi;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

/**
 * Responsible for getting a proxy for a named service.
 */
@StagingApi
public class ProxyClientGateway implements LppClientGateway {

    private static final Logger LOG = Loggers.getLogger(ProxyClientGateway.class);

    public static class Factory implements LppClientGatewayFactory {
        @Override
        public ProxyClientGateway newClientGateway() {
            return new ProxyClientGateway();
        }
        @Override
        public LppStateBackup newClientGatewayBackup() {
            return null;
        }
    }

    /**
     * Values are weak references, so a ProxyClient reachable only through a dropped proxy can be
     * collected. A later reply for its id is then logged as uncorrelated. The synchronized wrapper
     * serializes puts and gets made from different threads.
     */
    private final Map<String, WeakReference<ProxyClient>> proxies = Collections.synchronizedMap(new WeakHashMap<String, WeakReference<ProxyClient>>());
    private ClientGatewayContext context;

    @Override
    public void initialize(ClientGatewayContext context, Object stateToResume) {
        this.context = context;
    }
    
    public Collection<String> getSegments() {
        return context.getSegmentSupport().getSegments().keySet();
    }

    public <T> T getService(Class<T> type, String segment, long serviceCallsTimeoutInMillis) {
        // This eight-character random id is what a reply carries back as userRef. A repeated id
        // would replace the earlier entry.
        String proxyId = StringUtils.makeRandomId(8);
        ProxyClient proxyClient = new ProxyClient(context, type, proxyId, segment, serviceCallsTimeoutInMillis);
        WeakReference<ProxyClient> weakref = new WeakReference<ProxyClient>(proxyClient);
        proxies.put(proxyId, weakref);
        // The unchecked cast holds because the proxy implements exactly type, with the proxy class
        // defined in type's own class loader.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, proxyClient);
    }

    @Override
    public void onPublicMessage(String segment, Object data) {
        LOG.info("ProxyClientGateway.onPublicMessage("+segment+", "+data+")");
    }

    @Override
    public void onPrivateMessage(String userRef, String segment, Object data) {
        // Either the map entry or its referent may be gone. Both cases fall through to the
        // uncorrelated log.
        WeakReference<ProxyClient> weakref = proxies.get(userRef);
        ProxyClient proxyClient = (weakref != null) ? weakref.get() : null;
        if (proxyClient != null) {
            proxyClient.onResponse(data);
        } else {
            LOG.info("Uncorrelated response: ProxyClientGateway.onPrivateMessage("+userRef+","+segment+", "+data+")");
        }
    }

    @Override
    public Serializable shutdown() {
        // No state is saved for resumption.
        return null;
    }
}
