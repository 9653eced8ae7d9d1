package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.NodesRolloutConfiguration;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.web.client.CredentialsConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides the web-equivalent of the plane's plumber node.
 * 
 */
public class PlumberWebProxy extends AbstractWebProxy implements Dmn1PlumberInternalAsync {

    /**
     * Reply types passed to util.post so that each response body is decoded into the expected
     * class; TypeToken is needed for the generic List and Map types, which a plain Class literal
     * cannot express.
     */
    private final Type nodeIdType = NodeId.class;
    private final Type taskIdType = TaskId.class;
    private final Type booleanType = Boolean.class;
    private final Type nodeIdCollectionType = new TypeToken<List<NodeId>>(){}.getType();
    private final Type mapStringToNodeIdType = new TypeToken<Map<String, NodeId>>(){}.getType();
    private final Type inetSocketAddressType = InetSocketAddress.class;
    
    /**
     * The arguments go to AbstractWebProxy, which supplies the gson and util fields used by every
     * method below.
     */
    public PlumberWebProxy(String url, Gson gson, CredentialsConfig credentials) {
        super(url, gson, credentials);
    }

    @Override
    public DmnFuture<Object> addSegments(Collection<SegmentSummary> segments) {
        // An empty batch never reaches the server: the method returns the future built by
        // newDoneFuture, with a TaskId made locally by TaskId.Factory and a null result.
        if (segments.isEmpty()) {
            return newDoneFuture(TaskId.Factory.newId(), null);
        } else {
            Map<String, String> parameters = new LinkedHashMap<String, String>();
            // The whole collection is sent as one JSON array in a single segments parameter, not
            // as one request per segment.
            parameters.put("segments", gson.toJson(segments));
            // The server answers with a TaskId; newVoidFuture wraps it with no result type, which
            // matches the Object-typed future.
            TaskId id = util.post("/root/controller/addSegments", parameters, taskIdType);
            return newVoidFuture(id);
        }
    }

    /**
     * The node-creation methods differ only in the node type they pass to rollout; count and
     * location are forwarded unchanged.
     */
    @Override
    public DmnFuture<Collection<NodeId>> newLpp(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        return rollout(Dmn1NodeType.LPP, count, accountAndLocationId);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newLppBackup(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        return rollout(Dmn1NodeType.LPP_BACKUP, count, accountAndLocationId);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newM(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        return rollout(Dmn1NodeType.M, count, accountAndLocationId);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newMr(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        return rollout(Dmn1NodeType.MR, count, accountAndLocationId);
    }

    /**
     * Sends SATELLITE_BOT as the node type down the same rollout path as the other creation
     * methods.
     */
    public DmnFuture<Collection<NodeId>> newSatelliteLpp(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        return rollout(Dmn1NodeType.SATELLITE_BOT, count, accountAndLocationId);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newTp(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        return rollout(Dmn1NodeType.TP, count, accountAndLocationId);
    }

    @Override
    public DmnFuture<Object> registerExternalLpp(NodeId node, String iso3166Code, String creationUid) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("node", gson.toJson(node));
        // The ISO 3166 code is put in raw, while node and creationUid are JSON-encoded, so a
        // creationUid of abc arrives as the quoted text "abc" and a null one as the text null.
        parameters.put("location", iso3166Code);
        parameters.put("creationUid", gson.toJson(creationUid));
        TaskId id = util.post("/root/externalClient/registerExternalLpp", parameters, taskIdType);
        return newFuture(id, nodeIdCollectionType);
    }

    /**
     * Synchronous: the caller blocks on the POST and receives the hub address decoded from the
     * reply, rather than a future.
     */
    @Override
    public InetSocketAddress registerExternalSatelliteLpp(String iso3166Code, String creationUid) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("location", iso3166Code);
        parameters.put("creationUid", gson.toJson(creationUid));
        InetSocketAddress hubAddress = util.post("/root/externalClient/registerExternalSatelliteLpp", parameters, inetSocketAddressType);
        return hubAddress;
    }

    @Override
    public DmnFuture<Object> unregisterExternalLpp(NodeId node) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("node", gson.toJson(node));
        TaskId id = util.post("/root/externalClient/unregisterExternalLpp", parameters, taskIdType);
        return newFuture(id, nodeIdCollectionType);
    }

    /**
     * Shared by the new* methods. Count, node type and location are each JSON-encoded, so a count
     * of 3 is sent as the text 3, and posted to /root/controller/rollout. Only the location part
     * of the account-and-location id is sent on this path. The TaskId in the reply becomes a
     * future that decodes a list of NodeId.
     */
    private DmnFuture<Collection<NodeId>> rollout(Dmn1NodeType type, int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("count", gson.toJson(count));
        parameters.put("type", gson.toJson(type));
        parameters.put("location", gson.toJson(accountAndLocationId.getLocationId()));
        TaskId id = util.post("/root/controller/rollout", parameters, taskIdType);
        return newFuture(id, nodeIdCollectionType);
    }

    /**
     * The single-node form wraps the node in a one-element set, so the server always receives a
     * JSON array under nodes; revert, release, migrateSegment and routerSwitchover use the same
     * delegation.
     */
    @Override
    public DmnFuture<Object> offload(NodeId node) {
        return offload(Collections.singleton(node));
    }

    @Override
    public DmnFuture<Object> offload(Collection<NodeId> node) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("nodes", gson.toJson(node));
        TaskId id = util.post("/root/controller/offload", parameters, taskIdType);
        return newVoidFuture(id);
    }

    @Override
    public DmnFuture<Object> revert(NodeId node) {
        return revert(Collections.singleton(node));
    }

    @Override
    public DmnFuture<Object> revert(Collection<NodeId> node) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("nodes", gson.toJson(node));
        TaskId id = util.post("/root/controller/revert", parameters, taskIdType);
        return newVoidFuture(id);
    }

    @Override
    public DmnFuture<Object> release(NodeId node) {
        return release(Collections.singleton(node));
    }

    @Override
    public DmnFuture<Object> release(Collection<NodeId> node) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("nodes", gson.toJson(node));
        TaskId id = util.post("/root/controller/release", parameters, taskIdType);
        return newVoidFuture(id);
    }

    @Override
    public DmnFuture<Object> migrateSegment(String segment, NodeId newMediator) {
        return migrateSegments(Collections.singleton(segment), newMediator);
    }

    /**
     * Posts to the same migrateSegment path as the location-based overload; here the target is the
     * node parameter, and the future carries no result.
     */
    @Override
    public DmnFuture<Object> migrateSegments(Collection<String> segments, NodeId newMediator) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("segments", gson.toJson(segments));
        parameters.put("node", gson.toJson(newMediator));
        TaskId id = util.post("/root/controller/migrateSegment", parameters, taskIdType);
        return newVoidFuture(id);
    }

    /**
     * Shares the migrateSegment path with the NodeId variant, but sends location and account in
     * place of node, and the future decodes a map from String to NodeId.
     */
    @Override
    public DmnFuture<Map<String, NodeId>> migrateSegments(Collection<String> segments, CloudProviderAccountAndLocationId accountAndLocationId) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("segments", gson.toJson(segments));
        parameters.put("location", gson.toJson(accountAndLocationId.getLocationId()));
        parameters.put("account", gson.toJson(accountAndLocationId.getAccountId()));
        TaskId id = util.post("/root/controller/migrateSegment", parameters, taskIdType);
        return newFuture(id, mapStringToNodeIdType);
    }

    @Override
    public DmnFuture<Object> routerSwitchover(NodeId node, NodeId newDownstream) {
        return routerSwitchover(Collections.singleton(node), newDownstream);
    }

    @Override
    public DmnFuture<Object> routerSwitchover(Collection<NodeId> node, NodeId newRouter) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("nodes", gson.toJson(node));
        parameters.put("router", gson.toJson(newRouter));
        TaskId id = util.post("/root/controller/switchoverRouter", parameters, taskIdType);
        return newVoidFuture(id);
    }

    @Override
    public DmnFuture<Object> setWorkrateReporting(long periodMillis) {
        // singletonMap builds an immutable one-entry map; a period of 5000 ms is sent as the text
        // 5000.
        Map<String, String> parameters = Collections.singletonMap("period", gson.toJson(periodMillis));
        TaskId id = util.post("/root/controller/setWorkrateReporting", parameters, taskIdType);
        return newVoidFuture(id);
    }

    @Override
    public DmnFuture<Collection<NodeId>> rolloutNodes(NodesRolloutConfiguration config) {
        // The whole rollout configuration travels as one JSON object under config, and the future
        // decodes a list of NodeId.
        Map<String, String> parameters = Collections.singletonMap("config", gson.toJson(config));
        TaskId id = util.post("/root/internalController/rolloutNodes", parameters, taskIdType);
        return newFuture(id, nodeIdCollectionType);
    }

    @Override
    public DmnFuture<Collection<NodeId>> releaseAllNodes() {
        return releaseAllNodes(false);
    }

    @Override
    public DmnFuture<Collection<NodeId>> releaseAllNodesGracefully() {
        return releaseAllNodes(true);
    }

    /**
     * releaseAllNodes and releaseAllNodesGracefully differ only in this flag; both post to
     * shutdownAllNodes and get a future that decodes a list of NodeId.
     */
    private DmnFuture<Collection<NodeId>> releaseAllNodes(boolean gracefully) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("gracefully", gson.toJson(gracefully));
        TaskId id = util.post("/root/internalController/shutdownAllNodes", parameters, taskIdType);
        return newFuture(id, nodeIdCollectionType);
    }

    @Override
    public DmnFuture<Object> kill(Collection<NodeId> nodes) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("nodes", gson.toJson(nodes));
        TaskId id = util.post("/root/internalController/killNodes", parameters, taskIdType);
        return newVoidFuture(id);
    }

    @Override
    public boolean waitForAllTransitionsComplete(long timeoutMillis) {
        Map<String, String> parameters = Collections.singletonMap("timeout", gson.toJson(timeoutMillis));
        // Blocks until the reply arrives; the decoded Boolean is unboxed on return, so a null
        // reply would raise NullPointerException here.
        return util.post("/root/internalController/waitForAllTransitionsComplete", parameters, booleanType);
    }

    @Override
    public void dumpDiagnostics() {
        // The cast ties the null argument to the Type-taking overload of post; no parameters are
        // sent and any result is ignored.
        util.post("/root/internalController/dumpDiagnostics", (Type) null);
    }

    @Override
    public DmnFuture<Object> setSegmentLocationConstraint(String segment, LocationConstraint newConstraint) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("segment", gson.toJson(segment));
        parameters.put("constraint", gson.toJson(newConstraint));
        TaskId id = util.post("/root/internalController/setSegmentLocationConstraint", parameters, taskIdType);
        return newVoidFuture(id);
    }

    @Override
    public DmnFuture<Object> setSegmentLocationConstraints(Map<String, LocationConstraint> newConstraints) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("constraints", gson.toJson(newConstraints));
        TaskId id = util.post("/root/internalController/setSegmentLocationConstraint", parameters, taskIdType);
        return newVoidFuture(id);
    }

    @Deprecated
    public NodeId getControlNodeId() {
        // Synchronous with no parameters; the reply is decoded straight into a NodeId.
        return util.post("/root/internalController/controlNode", nodeIdType);
    }

    @Override
    public DmnFuture<?> findFuture(TaskId task) {
        // Looking up a future by task id is not supported through this proxy; every call throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

}
