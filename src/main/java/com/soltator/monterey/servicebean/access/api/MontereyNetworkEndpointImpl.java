/*
 * Configurable facade that collects connection settings through setters and, on start, builds one
 * of two delegates: the satellite endpoint when hasPrivateIp is set, otherwise the embedded
 * generic endpoint. Only the settings that were given are copied across. Both delegates receive a
 * factory that returns the single ProxyClientGateway made in the constructor. So service proxies
 * and segment lookups go straight to that gateway whichever path started it. Settings must be made
 * before start, because later changes are not passed on. Shutdown and kill forward to whichever
 * delegate exists and do nothing when no delegate was created.
 */
package com.soltator.monterey.servicebean.access.api;

import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.LppStateBackup;
import com.soltator.monterey.servicebean.access.proxied.MontereyNetworkSatelliteEndpointGenericImpl;
import com.soltator.monterey.servicebean.impl.MontereyNetworkEndpointGenericImpl;
import com.soltator.util.annotation.StagingApi;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiClassLoadingContextFromBundle;

import java.net.URL;
import java.util.Collection;
import java.util.concurrent.TimeoutException;

@StagingApi
public class MontereyNetworkEndpointImpl implements MontereyNetworkEndpoint {

    private final LppClientGatewayFactory clientGatewayFactory;
    /**
     * Shared with whichever delegate starts. getSegments reads the context that initialize stores
     * on it, so initialize must have run before segments are asked for.
     */
    private final ProxyClientGateway gateway;
    
    private MontereyNetworkEndpointGenericImpl embeddedDelegate;
    private MontereyNetworkSatelliteEndpointGenericImpl satelliteDelegate;

    /**
     * The field initializer runs before the constructor body, so this captures the default in
     * force before the constructor installs the bundle-based one.
     */
    private ClassLoadingContext contextClassloader = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
    private String managementNodeUrl;
    private String username;
    private String password;
    private String location;
    /**
     * -1 means unset. start forwards only values of zero or more, and only to the embedded
     * delegate.
     */
    private int connectionTimeout = -1;
    private MontereyNetworkEndpointShutdownListener shutdownListener;
    /**
     * Chooses the delegate at start: true gives the satellite endpoint, false (the default) the
     * embedded one.
     */
    private boolean hasPrivateIp = false;
    private String preferredHostname;
    private String preferredSocketAddress;
    
    public MontereyNetworkEndpointImpl() {
        // Replaces the static default class loading context with one built on this class's loader.
        // This affects every later caller of getDefaultClassLoadingContext, not just this
        // instance.
        ClassLoadingContext.Defaults.setDefaultClassLoadingContext(new OsgiClassLoadingContextFromBundle(null, getClass().getClassLoader()));
        gateway = new ProxyClientGateway.Factory().newClientGateway();
        // Returns the same gateway on every call, so the gateway a delegate is given is the one
        // this endpoint queries. No state backup is offered (null).
        clientGatewayFactory = new LppClientGatewayFactory() {
                @Override
                public ProxyClientGateway newClientGateway() {
                    return gateway;
                }
                @Override
                public LppStateBackup newClientGatewayBackup() {
                    return null;
                }
            };
    }
    
    public void setHasPrivateIp(boolean val) {
        this.hasPrivateIp = val;
    }
    
    public void setManagementNodeUrl(URL managementNodeUrl) {
        this.managementNodeUrl = managementNodeUrl.toString();
    }
    
    public void setManagementNodeUrl(String managementNodeUrl) {
        this.managementNodeUrl = managementNodeUrl;
    }
    
    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setConnectionTimeoutInMillis(int timeout) {
        this.connectionTimeout = timeout;
    }

    public void setPreferredHostname(String val) {
        this.preferredHostname = val;
    }

    public void setPreferredSocketAddress(String val) {
        this.preferredSocketAddress = val;
    }
    
    public void setShutdownListener(MontereyNetworkEndpointShutdownListener shutdownListener) {
        this.shutdownListener = shutdownListener;
    }
    
    @Override
    public void start() throws TimeoutException {
        // Each setting is forwarded only when set, so otherwise the delegate keeps its own
        // default. The satellite path takes no connection timeout.
        if (hasPrivateIp) {
            satelliteDelegate = new MontereyNetworkSatelliteEndpointGenericImpl(clientGatewayFactory);
            if (contextClassloader != null) satelliteDelegate.setClassLoadingContext(contextClassloader);
            if (managementNodeUrl != null) satelliteDelegate.setManagementNodeUrl(managementNodeUrl);
            if (username != null) satelliteDelegate.setUsername(username);
            if (password != null) satelliteDelegate.setPassword(password);
            if (location != null) satelliteDelegate.setLocation(location);
            if (preferredHostname != null) satelliteDelegate.setPreferredHostname(preferredHostname);
            if (preferredSocketAddress != null) satelliteDelegate.setPreferredSocketAddress(preferredSocketAddress);
            if (shutdownListener != null) satelliteDelegate.setShutdownListener(shutdownListener);
            satelliteDelegate.start();
        } else {
            // The embedded path forwards the same settings plus the connection timeout.
            embeddedDelegate = new MontereyNetworkEndpointGenericImpl(clientGatewayFactory);
            if (contextClassloader != null) embeddedDelegate.setClassLoadingContext(contextClassloader);
            if (managementNodeUrl != null) embeddedDelegate.setManagementNodeUrl(managementNodeUrl);
            if (username != null) embeddedDelegate.setUsername(username);
            if (password != null) embeddedDelegate.setPassword(password);
            if (location != null) embeddedDelegate.setLocation(location);
            if (preferredHostname != null) embeddedDelegate.setPreferredHostname(preferredHostname);
            if (preferredSocketAddress != null) embeddedDelegate.setPreferredSocketAddress(preferredSocketAddress);
            // A negative value, including the -1 default, leaves the delegate's own timeout in
            // place.
            if (connectionTimeout >= 0) embeddedDelegate.setConnectionTimeoutInMillis(connectionTimeout);
            if (shutdownListener != null) embeddedDelegate.setShutdownListener(shutdownListener);
            embeddedDelegate.start();
        }
    }

    @Override
    public <T> T getService(Class<T> type, String segment, long serviceCallsTimeoutInMillis) {
        // Goes straight to the shared gateway, which builds a fresh proxy on every call.
        return gateway.getService(type, segment, serviceCallsTimeoutInMillis);
    }
    
    public Collection<String> getSegments() {
        return gateway.getSegments();
    }
    
    @Override
    public void shutdown() {
        // Embedded is checked first. If neither delegate was created, the call does nothing.
        if (embeddedDelegate != null) {
            embeddedDelegate.shutdown();
        } else if (satelliteDelegate != null) {
            satelliteDelegate.shutdown();
        }
    }
    
    public void kill() {
        // Same selection order as shutdown, but forwards to kill instead.
        if (embeddedDelegate != null) {
            embeddedDelegate.kill();
        } else if (satelliteDelegate != null) {
            satelliteDelegate.kill();
        }
    }
}
