/*
 * Turns node-creation requests into a POST to /root/provisioner/createNodes and returns a future
 * for the new node ids. The overloads all funnel into the four-argument form: a
 * MontereyActiveLocation is first converted with LocationUtils.toAccountAndLocationId, and the
 * forms without properties pass null. The TaskId in the reply is wrapped by newFuture with a
 * List-of-NodeId result type.
 */
package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.StringUtils;
import com.soltator.util.web.client.CredentialsConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides the web-equivalent of the plane's provisioner node, which sits at /root/provisioner/...
 * 
 */
public class ProvisionerWebProxy extends AbstractWebProxy implements Dmn1ProvisionerInternalAsync {

    private final Type nodeIdCollectionType = new TypeToken<List<NodeId>>(){}.getType();
    private final Type taskIdType = TaskId.class;

    public ProvisionerWebProxy (String url, Gson gson, CredentialsConfig credentials) {
        super(url, gson, credentials);
    }
    
    @Override public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, MontereyActiveLocation location) {
        return createNodesAt(numNodes, location, null);
    }

    @Override public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, MontereyActiveLocation location, PropertiesContext nodeProperties) {
        return createNodesAt(numNodes, LocationUtils.toAccountAndLocationId(location), nodeProperties);
    }

    @Override public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, CloudProviderAccountAndLocationId accountAndLocationId) {
        return createNodesAt(numNodes, accountAndLocationId, null);
    }

    @Override public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, CloudProviderAccountAndLocationId accountAndLocationId, PropertiesContext props) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("numNodes", gson.toJson(numNodes));
        parameters.put("location", gson.toJson(accountAndLocationId.getLocationId()));
        // Location is always sent, but the account parameter is left out entirely when the id
        // carries no account.
        if (accountAndLocationId.getAccountId() != null) {
            parameters.put("account", gson.toJson(accountAndLocationId.getAccountId()));
        }
        if (props != null) {
            // The properties are joined with newlines into one string, so entries a=1 and b=2
            // become two lines of text, which Gson then encodes as a single quoted JSON string. A
            // null props omits the parameter.
            parameters.put("properties", gson.toJson(StringUtils.join(props.getProperties(), "\n")));
        }
        TaskId id = util.post("/root/provisioner/createNodes", parameters, taskIdType);
        return newFuture(id, nodeIdCollectionType);
    }
    
    @Override
    public DmnFuture<?> findFuture(TaskId task) {
        // Looking up a future by task id is not supported through this proxy; every call throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

}
