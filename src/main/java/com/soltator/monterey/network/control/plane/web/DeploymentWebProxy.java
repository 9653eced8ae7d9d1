/*
 * Synchronous client for the deployment endpoints under "/root/deployment", working through its
 * own WebProxyUtil. Queries and posts return their decoded results directly. The deploy methods
 * JSON-encode the descriptor or cloud environment, or send bundles as a binary multipart part.
 * They turn server failures whose unwrapped text matches a known phrase into DeploymentException
 * and rethrow all other failures unchecked.
 */
package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.network.control.basic.DeploymentException;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.StreamUtils;
import com.soltator.util.osgi.BundleSet;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.client.WebApiClient;
import com.soltator.util.web.client.WebProxyUtil;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeploymentWebProxy {

    private final Gson gson;
    private final WebProxyUtil util;
    /**
     * Kept as given so that getWebApiUrl can report the address this proxy talks to.
     */
    private final String url;

    /**
     * socketTimeout is passed on to WebProxyUtil; the String constructor leaves WebProxyUtil's own
     * default in place.
     */
    public DeploymentWebProxy(URL url, Gson gson, CredentialsConfig config, int socketTimeout) {
        this.url = url.toString();
        this.gson = gson;
        this.util = new WebProxyUtil(url, gson, config, socketTimeout);
    }

    public DeploymentWebProxy(String url, Gson gson, CredentialsConfig config) {
        this.url = url;
        this.gson = gson;
        this.util = new WebProxyUtil(url, gson, config);
    }

    public String getWebApiUrl() {
        return url;
    }
    
    public MontereyDeploymentDescriptor getApplicationDeploymentDescriptor() {
        return util
                .query("/root/deployment/getDescriptor",
                        MontereyDeploymentDescriptor.class);
    }
    
    public void undeployApplication() {
        // A null Type means the response body is not decoded.
        util.post("/root/deployment/undeployApplication", (Type)null);
    }

    public boolean isApplicationUndeployable() {
        // The Boolean reply is unboxed directly; unlike the deploy methods, there is no fallback
        // for a null reply here.
        return util.post("/root/deployment/isUndeployable", Boolean.class);
    }

    public boolean isApplicationDeployable() {
        return util.post("/root/deployment/isDeployable", Boolean.class);
    }

    public String getReasonCannotDeployApplication() {
        return util.post("/root/deployment/getReasonCannotDeploy", String.class);
    }

    public String getReasonCannotUndeployApplication() {
        return util.post("/root/deployment/getReasonCannotUndeploy", String.class);
    }

    public boolean deployApplication(MontereyDeploymentDescriptor descriptor) {
        if (descriptor == null) {
            throw new NullPointerException("Deployment descriptor must not be null");
        }
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("descriptor", gson.toJson(descriptor));

        try {
            Boolean success = util.post("/root/deployment/deployApplication", parameters, Boolean.class);
            return success != null ? success : true; // a null result is treated as success
        } catch(Exception e) {
            // The cause chain is unwrapped so the match works even when the server error arrives
            // wrapped. Only text containing "application already exists" becomes a
            // DeploymentException, and anything else is rethrown unchecked through
            // ExceptionUtils.throwRuntime.
            Throwable unwrapped = ExceptionUtils.unwrapThrowable(e);
            if (unwrapped.toString().contains("application already exists")) {
                throw new DeploymentException(unwrapped.getMessage(), unwrapped);
            }
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    public boolean deployCloudEnvironment(CloudEnvironmentDto cloudEnvironmentState) {
        if (cloudEnvironmentState == null) {
            throw new NullPointerException("cloudEnvironmentState must not be null");
        }
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("cloudEnvironment", gson.toJson(cloudEnvironmentState));

        try {
            Boolean success = util.post("/root/deployment/deployCloudEnvironment", parameters, Boolean.class);
            return success != null ? success : true; // a null result is treated as success
        } catch(Exception e) {
            Throwable unwrapped = ExceptionUtils.unwrapThrowable(e);
            // The match is on the unwrapped throwable's toString, which takes in its class name as
            // well as its message, so any text containing "cloud environment" becomes a
            // DeploymentException.
            if (unwrapped.toString().contains("cloud environment")) {
                throw new DeploymentException(unwrapped.getMessage(), unwrapped);
            }
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    public boolean deployApplication(MontereyDeploymentDescriptor newDeploymentDescriptor, BundleSet bundles) {
        if (newDeploymentDescriptor == null) {
            throw new NullPointerException("Deployment descriptor must not be null");
        }

        // Bundles are written with StreamUtils.writeObject, not the OSGi class-loading writer in
        // AbstractWebProxy, and an IOException is rethrown unchecked.
        ByteArrayOutputStream messageStream = new ByteArrayOutputStream();
        try {
            StreamUtils.writeObject(bundles, messageStream);
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }

        // The multipart request carries the descriptor as JSON text and the bundles as a binary
        // part.
        WebApiClient.WebApiMultiPartRequest request = new WebApiClient.WebApiMultiPartRequest("/root/deployment/deployApplicationAndBundles");
        request.addParameter("descriptor", gson.toJson(newDeploymentDescriptor));
        request.addParameter("bundles", messageStream);
        
        try {
            Boolean success = util.post(request, Boolean.class);
            return success != null ? success : true; // a null result is treated as success
        } catch(Exception e) {
            Throwable unwrapped = ExceptionUtils.unwrapThrowable(e);
            if (unwrapped.toString().contains("application already exists")) {
                throw new DeploymentException(unwrapped.getMessage(), unwrapped);
            }
            throw ExceptionUtils.throwRuntime(e);
        }
    }
}
