/*
 * Supplies the connection and deployment settings that AbstractDmnControlClientSession asks for
 * through these overrides. The control plane is chosen only by whether url is null, and the
 * username and password matter only with a URL. The descriptor and bundle paths are not final and
 * can be replaced through the protected setters.
 */
package com.soltator.monterey.examples.console;

import com.soltator.monterey.control.controltool.ControlPlaneClientApi;
import com.soltator.monterey.network.control.basic.AbstractDmnControlClientSession;
import com.soltator.monterey.network.control.basic.LocalhostControlClient;
import com.soltator.monterey.network.control.basic.WebControlClient;

/**
 * The console's session: which control plane to use, and which application to deploy on it.
 * With no URL it starts an embedded management node on the simulator (LocalhostControlClient);
 * with a URL it connects to that management node's web API (WebControlClient).
 */
public class ExampleSession extends AbstractDmnControlClientSession {

    /**
     * Null selects the embedded localhost control plane; set once in the constructor, like the
     * username and password.
     */
    private final String url;
    private final String username;
    private final String password;
    private String descriptorPath;
    /**
     * Null until setAppBundlePaths is called; the constructor never sets it.
     */
    private String bundlePaths;

    public ExampleSession(String descriptorPath, String url, String username, String password) {
        this.descriptorPath = descriptorPath;
        this.url = url;
        this.username = username;
        this.password = password;
    }

    @Override
    protected ControlPlaneClientApi.ControlPlaneFactory newControlPlaneFactory() {
        return (url == null) ? new LocalhostControlClient.Factory() : new WebControlClient.Factory();
    }

    @Override
    public String getRemoteControlPlaneUrl() {
        return url;
    }

    @Override
    public String getRemoteControlPlaneUsername() {
        return username;
    }

    @Override
    public String getRemoteControlPlanePassword() {
        return password;
    }

    @Override
    public String getDeploymentDescriptorPath() {
        return descriptorPath;
    }

    @Override
    public String getAppBundlePaths() {
        return bundlePaths;
    }

    @Override
    protected void setDeploymentDescriptorPath(String descriptorPath) {
        this.descriptorPath = descriptorPath;
    }

    @Override
    protected void setAppBundlePaths(String bundlePaths) {
        this.bundlePaths = bundlePaths;
    }

    @Override
    protected void reportDeploymentWarning(String title, String message) {
        // Warnings and errors are only printed here; nothing else is done with them.
        System.out.println("WARNING "+title+": "+message);
    }

    @Override
    protected void reportDeploymentError(String title, String message) {
        System.out.println("ERROR "+title+": "+message);
    }
}
