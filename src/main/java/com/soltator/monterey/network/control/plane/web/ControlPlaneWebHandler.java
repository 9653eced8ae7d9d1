/*
 * Answers web requests by looking up the exact target path in a table of operations filled once by
 * the constructor. Each operation pairs a "mutating" flag with a body that turns parsed parameters
 * into a WebResult. doRequest builds the parameters either from the query or form fields or from a
 * hand-parsed multipart body. It runs the body, then writes raw bytes, JSON in the result's
 * declared type, or an empty reply. Every exception goes through handleError, which sorts it into
 * a 400 or a 500 status. Bodies read the volatile plumber, botPlumber, policyManager and
 * provisioner fields at call time, so a later injectDependencies call takes effect from the next
 * request on.
 */
package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessageSerialisation;
import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.plane.ManagementNode;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.policy.PolicySummary;
import com.soltator.monterey.network.control.userpolicy.UserPolicyDescriptor;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1BotPlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.Dmn1ErrorInfo;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.control.wipapi.NodesRolloutConfiguration;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.Loggers;
import com.soltator.util.collections.StringKeyValuePairArrayList;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.StreamUtils;
import com.soltator.util.io.VirtualResource;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleSet;
import com.soltator.util.osgi.OsgiUtils;
import com.soltator.util.web.server.WebServerHandler;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Request;

/**
 * Serves the management node's web API: every path under {@link ControlPlaneWebConstants#ROOT}
 * that the web proxies in this package call. Parameters and results are JSON, in the form of
 * {@link GsonSerializer} (binary parameters come as multipart parts). A long operation answers
 * with the {@link TaskId} of its future, which the caller polls through controller/queryTask.
 * <p>
 * Errors answer with a status and a message: 400 for a bad request (missing or malformed
 * parameter, unknown node, segment or task), 500 for a failure of the operation itself.
 */
public class ControlPlaneWebHandler implements WebServerHandler {

    private static final Logger LOG = Loggers.getLogger(ControlPlaneWebHandler.class);
    
    private static final String ROOT = ControlPlaneWebConstants.ROOT;

    /**
     * Parameters are parsed and results written with these declared types rather than each value's
     * runtime class.
     */
    private final Type nodeIdType = NodeId.class;
    private final Type nodeTypeType = Dmn1NodeType.class;
    private final Type stringType = String.class;
    private final Type intType = Integer.class;
    private final Type longType = Long.class;
    private final Type booleanType = Boolean.class;
    private final Type taskIdType = TaskId.class;
    /**
     * A TypeToken keeps the element types that erasure drops, so Gson can read and write
     * List<NodeId> and the maps below with typed elements.
     */
    private final Type nodeIdCollectionType = new TypeToken<List<NodeId>>(){}.getType();
    private final Type stringCollectionType = new TypeToken<List<String>>(){}.getType();
    private final Type segmentCollectionType = new TypeToken<List<SegmentSummary>>(){}.getType();
    private final Type constraintsType = new TypeToken<Map<String, LocationConstraint>>(){}.getType();
    private final Type nodeSummariesType = new TypeToken<Map<NodeId, NodeSummary>>(){}.getType();
    private final Type nodeIdMultimapType = new TypeToken<Map<NodeId, Collection<NodeId>>>(){}.getType();
    private final Type lppMastersType = new TypeToken<Map<NodeId, SourceId>>(){}.getType();
    private final Type segmentSummariesType = new TypeToken<Map<String, SegmentSummary>>(){}.getType();
    private final Type segmentAllocationsType = new TypeToken<Map<String, NodeId>>(){}.getType();
    private final Type usersType = new TypeToken<Map<NodeId, Map<String, Boolean>>>(){}.getType();
    private final Type locationsType = new TypeToken<Collection<com.soltator.monterey.location.api.MontereyActiveLocation>>(){}.getType();
    private final Type workrateReportsType = new TypeToken<Map<NodeId, WorkrateReport>>(){}.getType();
    private final Type machineLoadReportsType = new TypeToken<Map<NodeId, MachineLoadReport>>(){}.getType();
    private final Type errorReportsType = new TypeToken<List<Dmn1ErrorInfo.ControlSideErrorReport>>(){}.getType();
    private final Type nodeQueueEventsType = new TypeToken<List<Dmn1ErrorInfo.NodeQueueEvent>>(){}.getType();
    private final Type policySummariesType = new TypeToken<List<PolicySummary>>(){}.getType();
    private final Type userPoliciesType = new TypeToken<List<UserPolicyDescriptor>>(){}.getType();
    private final Type policyConfigType = DmnPolicyManager.PolicyConfiguration.class;
    
    private final Dmn1NetworkInfo networkInfo;
    private final ManagementNode managementNode;
    private final NodeCommunications nodeCommunications;
    private final ClassLoadingContext classLoadingContext;
    /**
     * Built by GsonSerializer with the class loading context; the same instance decodes parameters
     * and encodes results and task outcomes.
     */
    private final Gson gson;
    
    /**
     * Swapped by injectDependencies when an application is deployed or undeployed.
     */
    private volatile Dmn1PlumberInternalAsync plumber;
    private volatile Dmn1BotPlumberInternalAsync botPlumber;
    private volatile DmnPolicyManager policyManager;
    private volatile Dmn1ProvisionerInternalAsync provisioner;
    
    /**
     * Keyed by the full target path. It is filled only by registerOperations in the constructor
     * and only read afterwards.
     */
    private final Map<String, Operation> operations = new LinkedHashMap<String, Operation>();

    public ControlPlaneWebHandler(Dmn1NetworkInfo networkInfo, Dmn1PlumberInternalAsync plumber, Dmn1BotPlumberInternalAsync botPlumber, 
            DmnPolicyManager policyManager, Dmn1ProvisionerInternalAsync provisioner, ManagementNode managementNode, 
            NodeCommunications nodeCommunications, ClassLoadingContext classLoadingContext) {
        this.networkInfo = networkInfo;
        this.managementNode = managementNode;
        this.nodeCommunications = nodeCommunications;
        this.classLoadingContext = classLoadingContext;
        this.gson = new GsonSerializer(classLoadingContext).getGson();
        // Called before registerOperations, but the lambdas read these fields only when a request
        // runs, not when they are registered.
        injectDependencies(plumber, botPlumber, policyManager, provisioner);
        registerOperations();
    }
    
    public void injectDependencies(Dmn1PlumberInternalAsync plumber, Dmn1BotPlumberInternalAsync botPlumber, DmnPolicyManager policyManager, Dmn1ProvisionerInternalAsync provisioner) {
        // The four fields are replaced one by one with no checks. An operation whose collaborator
        // is null fails at request time with a NullPointerException, which handleError reports as
        // a 500.
        this.plumber = plumber;
        this.botPlumber = botPlumber;
        this.policyManager = policyManager;
        this.provisioner = provisioner;
    }

    @Override
    public void stop() {
    }

    @Override
    public String getRequestPrefix() {
        return ROOT;
    }

    @Override
    public void doGetRequest(String target, HttpServletRequest request, HttpServletResponse response) {
        // GET and POST share one path; doRequest decides whether the method is allowed.
        doRequest(target, request, response);
    }

    @Override
    public void doPostRequest(String target, HttpServletRequest request, HttpServletResponse response) {
        doRequest(target, request, response);
    }
    
    /**
     * Dispatches on the exact target path. An operation that changes anything must come as a POST.
     */
    public void doRequest(String target, HttpServletRequest request, HttpServletResponse response) {
        // The whole request, including writing the response, is inside the try, so any failure
        // ends in handleError.
        try {
            // An exact lookup: a target with a trailing slash or extra path segments is rejected
            // as unrecognised.
            Operation operation = operations.get(target);
            if (operation == null) {
                throw new IllegalRequestException("Unrecognized target ("+target+")");
            }
            // Query operations accept any method; update operations accept only POST.
            if (operation.mutating && !"POST".equals(request.getMethod())) {
                throw new IllegalRequestException("Method must be POST (but was "+request.getMethod()+") for "+target);
            }
            // For a multipart request this reads the whole body into memory before the operation
            // runs.
            Params params = newParams(request);
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Web request: target="+target+"; params="+params);
            
            WebResult result = operation.body.run(params);
            
            response.setStatus(HttpServletResponse.SC_OK);
            // Bytes take precedence over a value; only WebResult.ofBytes sets them.
            if (result.bytes != null) {
                response.setContentType("application/octet-stream");
                response.setContentLength(result.bytes.length);
                OutputStream out = response.getOutputStream();
                out.write(result.bytes);
                out.close();
            } else if (result.val != null) {
                // When no type is given, the runtime class is used. For example, a list of node
                // ids declared as nodeIdCollectionType is written as a JSON array of typed NodeId
                // objects.
                String json = gson.toJson(result.val, (result.type != null ? result.type : result.val.getClass()));
                if (LOG.isLoggable(Level.FINER)) LOG.finer("Web response: target="+target+"; json="+json);
                response.setContentType("application/json");
                // Set before getWriter, since the writer's encoding is fixed once the writer is
                // obtained.
                response.setCharacterEncoding("UTF-8");
                PrintWriter writer = response.getWriter();
                writer.append(json);
                writer.close();
            } else {
                if (LOG.isLoggable(Level.FINER)) LOG.finer("Web response: target="+target+"; success with no result");
                // WebResult.NONE ends here: status 200, text/plain, empty body.
                response.setContentType("text/plain");
            }
            response.flushBuffer();
            ((Request) request).setHandled(true);
        } catch (Exception e) {
            handleError(target, request, response, e);
        }
    }
    
    private void registerOperations() {
        // deployment
        query(ControlPlaneWebConstants.DEPLOYMENT.GET_DESCRIPTOR_URL, p -> 
                new WebResult(managementNode.getDeploymentDescriptor(), MontereyDeploymentDescriptor.class));
        // Registered with update, so only a POST reaches it; the boolean result of
        // deployApplication is written as JSON true or false.
        update(ControlPlaneWebConstants.DEPLOYMENT.DEPLOY_APPLICATION_URL, p -> {
            MontereyDeploymentDescriptor descriptor = p.json(ControlPlaneWebConstants.DEPLOYMENT.ARG_DESCRIPTOR, MontereyDeploymentDescriptor.class);
            return new WebResult(managementNode.deployApplication(descriptor), booleanType);
        });
        update(ControlPlaneWebConstants.DEPLOYMENT.DEPLOY_APPLICATION_AND_BUNDLES_URL, p -> {
            MontereyDeploymentDescriptor descriptor = p.json(ControlPlaneWebConstants.DEPLOYMENT.ARG_DESCRIPTOR, MontereyDeploymentDescriptor.class);
            // DeploymentWebProxy writes the set with StreamUtils.writeObject, a plain object stream
            BundleSet bundles = (BundleSet) StreamUtils.readObject(p.binary(ControlPlaneWebConstants.DEPLOYMENT.ARG_BUNDLES), BundleSet.class.getClassLoader());
            return new WebResult(managementNode.deployApplication(descriptor, bundles), booleanType);
        });
        update(ControlPlaneWebConstants.DEPLOYMENT.UNDEPLOY_APPLICATION_URL, p -> {
            managementNode.undeployApplication();
            return WebResult.NONE;
        });
        // Each of these four asks the management node afresh, so the reason query reflects the
        // state at its own call, not at an earlier deployability query.
        query(ControlPlaneWebConstants.DEPLOYMENT.IS_DEPLOYABLE_URL, p -> 
                new WebResult(managementNode.isApplicationDeployable().isOK(), booleanType));
        query(ControlPlaneWebConstants.DEPLOYMENT.IS_UNDEPLOYABLE_URL, p -> 
                new WebResult(managementNode.isApplicationUndeployable().isOK(), booleanType));
        query(ControlPlaneWebConstants.DEPLOYMENT.GET_REASON_CANNOT_DEPLOY_URL, p -> 
                new WebResult(managementNode.isApplicationDeployable().getReason(), stringType));
        query(ControlPlaneWebConstants.DEPLOYMENT.GET_REASON_CANNOT_UNDEPLOY_URL, p -> 
                new WebResult(managementNode.isApplicationUndeployable().getReason(), stringType));
        update(ControlPlaneWebConstants.DEPLOYMENT.DEPLOY_CLOUD_ENVIRONMENT_URL, p -> {
            CloudEnvironmentDto environment = p.json(ControlPlaneWebConstants.DEPLOYMENT.ARG_CLOUD_ENVIRONMENT, CloudEnvironmentDto.class);
            return new WebResult(managementNode.deployCloudEnvironment(environment), booleanType);
        });
        
        // status
        query(ControlPlaneWebConstants.ERRORS.URL, p -> {
            // Defaults: since 0 and severity ERROR. Only WARNING selects warnings; any other
            // severity returns errors.
            int since = p.has(ControlPlaneWebConstants.ERRORS.SINCE) ? p.<Integer>json(ControlPlaneWebConstants.ERRORS.SINCE, intType) : 0;
            Dmn1ErrorInfo.ErrorSeverity severity = p.has(ControlPlaneWebConstants.ERRORS.SEVERITY) 
                    ? p.<Dmn1ErrorInfo.ErrorSeverity>json(ControlPlaneWebConstants.ERRORS.SEVERITY, Dmn1ErrorInfo.ErrorSeverity.class) 
                    : Dmn1ErrorInfo.ErrorSeverity.ERROR;
            Dmn1ErrorInfo errorInfo = managementNode.getErrorInfo();
            List<Dmn1ErrorInfo.ControlSideErrorReport> result = (severity == Dmn1ErrorInfo.ErrorSeverity.WARNING) ? errorInfo.getWarnings(since) : errorInfo.getErrors(since);
            // mostRecent trims the list only when the caller passed the most-recent argument.
            return new WebResult(mostRecent(result, p, ControlPlaneWebConstants.ERRORS.MOST_RECENT), errorReportsType);
        });
        query(ControlPlaneWebConstants.NODE_QUEUE_EVENTS.URL, p -> {
            int since = p.has(ControlPlaneWebConstants.NODE_QUEUE_EVENTS.SINCE) ? p.<Integer>json(ControlPlaneWebConstants.NODE_QUEUE_EVENTS.SINCE, intType) : 0;
            List<Dmn1ErrorInfo.NodeQueueEvent> result = managementNode.getErrorInfo().getNodeQueueEvents(since);
            return new WebResult(mostRecent(result, p, ControlPlaneWebConstants.NODE_QUEUE_EVENTS.MOST_RECENT), nodeQueueEventsType);
        });
        query(ControlPlaneWebConstants.SEGMENT_SUMMARY.URL, p -> {
            // With a segment, returns that one summary after checking that the segment exists;
            // without one, returns all summaries.
            if (p.has(ControlPlaneWebConstants.SEGMENT_SUMMARY.ARG_SEGMENT)) {
                String segment = knownSegment(p.<String>json(ControlPlaneWebConstants.SEGMENT_SUMMARY.ARG_SEGMENT, stringType));
                return new WebResult(networkInfo.getSegmentSummary(segment), SegmentSummary.class);
            }
            return new WebResult(networkInfo.getSegmentSummaries(), segmentSummariesType);
        });
        query(ControlPlaneWebConstants.SEGMENT_ALLOCATION.URL, p -> {
            // A segment argument takes precedence over a node argument. The node form returns that
            // node's segment names as a list; with neither argument, the whole segment-to-node map
            // is returned.
            if (p.has(ControlPlaneWebConstants.SEGMENT_ALLOCATION.ARG_SEGMENT)) {
                String segment = knownSegment(p.<String>json(ControlPlaneWebConstants.SEGMENT_ALLOCATION.ARG_SEGMENT, stringType));
                return new WebResult(networkInfo.getSegmentAllocation(segment), nodeIdType);
            } else if (p.has(ControlPlaneWebConstants.SEGMENT_ALLOCATION.ARG_NODE)) {
                NodeId node = knownNode(p.<NodeId>json(ControlPlaneWebConstants.SEGMENT_ALLOCATION.ARG_NODE, nodeIdType));
                return new WebResult(new ArrayList<String>(networkInfo.getSegmentsAtNode(node)), stringCollectionType);
            }
            return new WebResult(networkInfo.getSegmentAllocations(), segmentAllocationsType);
        });
        query(ControlPlaneWebConstants.TOPOLOGY.URL, p -> 
                new WebResult(networkInfo.getTopology().getAllTargets(), nodeIdMultimapType));
        query(ControlPlaneWebConstants.NODES.URL, p -> {
            // Three forms: one node's type, all nodes of one type, or all nodes, chosen in that
            // order of precedence.
            if (p.has(ControlPlaneWebConstants.NODES.ARG_NODE)) {
                NodeId node = knownNode(p.<NodeId>json(ControlPlaneWebConstants.NODES.ARG_NODE, nodeIdType));
                return new WebResult(networkInfo.getType(node), nodeTypeType);
            } else if (p.has(ControlPlaneWebConstants.NODES.ARG_TYPE)) {
                Dmn1NodeType type = p.json(ControlPlaneWebConstants.NODES.ARG_TYPE, nodeTypeType);
                return new WebResult(new ArrayList<NodeId>(networkInfo.getAllOfType(type)), nodeIdCollectionType);
            }
            return new WebResult(new ArrayList<NodeId>(networkInfo.getAllNodes()), nodeIdCollectionType);
        });
        query(ControlPlaneWebConstants.NODE_SUMMARIES.URL, p -> {
            if (p.has(ControlPlaneWebConstants.NODE_SUMMARIES.ARG_NODE)) {
                NodeId node = knownNode(p.<NodeId>json(ControlPlaneWebConstants.NODE_SUMMARIES.ARG_NODE, nodeIdType));
                return new WebResult(networkInfo.getNodeSummary(node), NodeSummary.class);
            }
            return new WebResult(networkInfo.getNodeSummaries(), nodeSummariesType);
        });
        query(ControlPlaneWebConstants.RESILIENCE.BACKUPS_URL, p -> {
            // One node's backups as a list, or every node's backups as a map.
            if (p.has(ControlPlaneWebConstants.RESILIENCE.ARG_NODE)) {
                NodeId node = knownNode(p.<NodeId>json(ControlPlaneWebConstants.RESILIENCE.ARG_NODE, nodeIdType));
                return new WebResult(new ArrayList<NodeId>(networkInfo.getBackupsOf(node)), nodeIdCollectionType);
            }
            return new WebResult(networkInfo.getBackups(), nodeIdMultimapType);
        });
        query(ControlPlaneWebConstants.RESILIENCE.LPP_MASTERS_URL, p -> 
                new WebResult(networkInfo.getLppMasters(), lppMastersType));
        query(ControlPlaneWebConstants.USERS.URL, p -> 
                new WebResult(networkInfo.getAllUsers(), usersType));
        query(ControlPlaneWebConstants.LOCATIONS.URL, p -> 
                new WebResult(networkInfo.getActiveLocations(), locationsType));
        query(ControlPlaneWebConstants.ACTIVIY_MODEL.MACHINE_LOAD_URL, p -> {
            Dmn1ActivityInfo activity = networkInfo.getActivityModel();
            // A single node is looked up directly, without the knownNode check the other node
            // lookups use.
            if (p.has(ControlPlaneWebConstants.ACTIVIY_MODEL.ARG_NODE)) {
                return new WebResult(activity.getMachineLoadReport(p.<NodeId>json(ControlPlaneWebConstants.ACTIVIY_MODEL.ARG_NODE, nodeIdType)), MachineLoadReport.class);
            }
            Map<NodeId, MachineLoadReport> result = activity.getAllMachineLoadReports();
            // The nodes argument narrows the map to the listed nodes, in the caller's order.
            if (p.has(ControlPlaneWebConstants.ACTIVIY_MODEL.ARG_NODES)) {
                result = retainKeys(result, p.<Collection<NodeId>>json(ControlPlaneWebConstants.ACTIVIY_MODEL.ARG_NODES, nodeIdCollectionType));
            }
            return new WebResult(result, machineLoadReportsType);
        });
        query(ControlPlaneWebConstants.ACTIVIY_MODEL.NODE_WORKRATE_URL, p -> {
            Dmn1ActivityInfo activity = networkInfo.getActivityModel();
            if (p.has(ControlPlaneWebConstants.ACTIVIY_MODEL.ARG_NODE)) {
                return new WebResult(activity.getWorkrateReport(p.<NodeId>json(ControlPlaneWebConstants.ACTIVIY_MODEL.ARG_NODE, nodeIdType)), WorkrateReport.class);
            }
            Map<NodeId, WorkrateReport> result = activity.getAllWorkrateReports();
            if (p.has(ControlPlaneWebConstants.ACTIVIY_MODEL.ARG_NODES)) {
                result = retainKeys(result, p.<Collection<NodeId>>json(ControlPlaneWebConstants.ACTIVIY_MODEL.ARG_NODES, nodeIdCollectionType));
            }
            return new WebResult(result, workrateReportsType);
        });
        
        // provisioner
        update(ControlPlaneWebConstants.PROVISIONER.CREATE_NODES_URL, p -> {
            // The node count is required; account, location and properties are optional.
            int numNodes = p.<Integer>json(ControlPlaneWebConstants.PROVISIONER.ARG_NUM_NODES, intType);
            CloudProviderAccountAndLocationId location = accountAndLocation(p, ControlPlaneWebConstants.PROVISIONER.ARG_ACCOUNT, ControlPlaneWebConstants.PROVISIONER.ARG_LOCATION);
            if (p.has(ControlPlaneWebConstants.PROVISIONER.ARG_PROPERTIES)) {
                // Properties arrive as one JSON string of key=value lines, converted by
                // toProperties.
                PropertiesContext properties = toProperties(p.<String>json(ControlPlaneWebConstants.PROVISIONER.ARG_PROPERTIES, stringType));
                return taskId(provisioner.createNodesAt(numNodes, location, properties));
            }
            return taskId(provisioner.createNodesAt(numNodes, location));
        });
        
        // sender
        update(ControlPlaneWebConstants.SENDER.SEND_URL, p -> {
            // The target node is not checked against the network; the message comes from the
            // binary part, deserialised with a null second argument.
            NodeId node = p.json(ControlPlaneWebConstants.SENDER.ARG_NODE, nodeIdType);
            Message message = new BasicMessageSerialisation().readMessage(p.binary(ControlPlaneWebConstants.SENDER.ARG_MESSAGE), null);
            // An empty message is reported as a bad request rather than sent.
            if (message == null) throw new IllegalRequestException("Empty message for "+ControlPlaneWebConstants.SENDER.SEND_URL);
            nodeCommunications.sendMessage(message, node);
            return WebResult.NONE;
        });
        
        // controller
        update(ControlPlaneWebConstants.PLUMBER.SET_WORKRATE_REPORTING_URL, p -> 
                taskId(plumber.setWorkrateReporting(p.<Long>json(ControlPlaneWebConstants.PLUMBER.ARG_PERIOD, longType))));
        update(ControlPlaneWebConstants.PLUMBER.ROLLOUT_NODE_URL, p -> {
            int count = p.<Integer>json(ControlPlaneWebConstants.PLUMBER.ARG_COUNT, intType);
            Dmn1NodeType type = p.json(ControlPlaneWebConstants.PLUMBER.ARG_TYPE, nodeTypeType);
            CloudProviderAccountAndLocationId location = accountAndLocation(p, ControlPlaneWebConstants.PLUMBER.ARG_ACCOUNT, ControlPlaneWebConstants.PLUMBER.ARG_LOCATION);
            // A missing type parameter already fails in p.json with "Missing parameter", so this
            // catches only an explicit JSON null.
            if (type == null) throw new IllegalRequestException("Must specify type for "+ControlPlaneWebConstants.PLUMBER.ROLLOUT_NODE_URL);
            // Each rollable type maps to its own plumber call; satellite bots go to the bot
            // plumber, and other types are a bad request.
            switch (type) {
            case LPP: return taskId(plumber.newLpp(count, location));
            case MR: return taskId(plumber.newMr(count, location));
            case M: return taskId(plumber.newM(count, location));
            case TP: return taskId(plumber.newTp(count, location));
            case LPP_BACKUP: return taskId(plumber.newLppBackup(count, location));
            case SATELLITE_BOT: return taskId(botPlumber.newBot(count, location));
            default: throw new IllegalRequestException("Cannot roll out nodes of type "+type);
            }
        });
        update(ControlPlaneWebConstants.PLUMBER.MIGRATE_SEGMENT_URL, p -> {
            // Every segment is checked before any migration starts. A target node takes precedence
            // over a location.
            Collection<String> segments = knownSegments(p.<Collection<String>>json(ControlPlaneWebConstants.PLUMBER.ARG_SEGMENTS, stringCollectionType));
            if (p.has(ControlPlaneWebConstants.PLUMBER.ARG_NODE)) {
                NodeId node = knownNode(p.<NodeId>json(ControlPlaneWebConstants.PLUMBER.ARG_NODE, nodeIdType));
                return taskId(plumber.migrateSegments(segments, node));
            } else if (p.has(ControlPlaneWebConstants.PLUMBER.ARG_LOCATION)) {
                return taskId(plumber.migrateSegments(segments, accountAndLocation(p, ControlPlaneWebConstants.PLUMBER.ARG_ACCOUNT, ControlPlaneWebConstants.PLUMBER.ARG_LOCATION)));
            }
            throw new IllegalRequestException("Must specify node or location for "+ControlPlaneWebConstants.PLUMBER.MIGRATE_SEGMENT_URL);
        });
        update(ControlPlaneWebConstants.PLUMBER.SWITCHOVER_ROUTER_URL, p -> {
            // Every listed node and the router must be known before the switchover is requested.
            Collection<NodeId> nodes = knownNodes(p.<Collection<NodeId>>json(ControlPlaneWebConstants.PLUMBER.ARG_NODES, nodeIdCollectionType));
            NodeId router = knownNode(p.<NodeId>json(ControlPlaneWebConstants.PLUMBER.ARG_ROUTER, nodeIdType));
            return taskId(plumber.routerSwitchover(nodes, router));
        });
        update(ControlPlaneWebConstants.PLUMBER.OFFLOAD_NODE_URL, p -> 
                taskId(plumber.offload(knownNodes(p.<Collection<NodeId>>json(ControlPlaneWebConstants.PLUMBER.ARG_NODES, nodeIdCollectionType)))));
        update(ControlPlaneWebConstants.PLUMBER.REVERT_NODE_URL, p -> 
                taskId(plumber.revert(knownNodes(p.<Collection<NodeId>>json(ControlPlaneWebConstants.PLUMBER.ARG_NODES, nodeIdCollectionType)))));
        update(ControlPlaneWebConstants.PLUMBER.RELEASE_NODE_URL, p -> 
                taskId(plumber.release(knownNodes(p.<Collection<NodeId>>json(ControlPlaneWebConstants.PLUMBER.ARG_NODES, nodeIdCollectionType)))));
        // The new segments are not checked here, since they are being added.
        update(ControlPlaneWebConstants.PLUMBER.ADD_SEGMENTS_URL, p -> 
                taskId(plumber.addSegments(p.<Collection<SegmentSummary>>json(ControlPlaneWebConstants.PLUMBER.ARG_SEGMENTS, segmentCollectionType))));
        query(ControlPlaneWebConstants.PLUMBER.QUERY_TASK_URL, p -> {
            // findFuture searches the three collaborators in turn; an id none of them knows is a
            // bad request.
            TaskId id = p.json(ControlPlaneWebConstants.PLUMBER.ARG_ID, taskIdType);
            DmnFuture<?> future = findFuture(id);
            if (future == null) throw new IllegalRequestException("Unknown task "+id);
            // The task's state and any result are encoded by TaskResult.of with the same Gson, for
            // the caller to poll.
            return new WebResult(GsonSerializer.TaskResult.of(future, gson), GsonSerializer.TaskResult.class);
        });
        
        // bot controller
        update(ControlPlaneWebConstants.PLUMBER_BOT.ROLLOUT_BOTS_URL, p -> {
            // With a node list, bots are rolled out on those nodes and a period is required;
            // otherwise a count and an optional location are used.
            if (p.has(ControlPlaneWebConstants.PLUMBER_BOT.ARG_NODES)) {
                Collection<NodeId> nodes = knownNodes(p.<Collection<NodeId>>json(ControlPlaneWebConstants.PLUMBER_BOT.ARG_NODES, nodeIdCollectionType));
                long period = p.<Long>json(ControlPlaneWebConstants.PLUMBER_BOT.ARG_PERIOD, longType);
                return taskId(botPlumber.newBot(nodes, period));
            }
            int count = p.<Integer>json(ControlPlaneWebConstants.PLUMBER.ARG_COUNT, intType);
            return taskId(botPlumber.newBot(count, accountAndLocation(p, ControlPlaneWebConstants.PLUMBER.ARG_ACCOUNT, ControlPlaneWebConstants.PLUMBER.ARG_LOCATION)));
        });
        update(ControlPlaneWebConstants.PLUMBER_BOT.CONFIGURE_BOTS_URL, p -> {
            // The behaviour comes from the binary payload part and is deserialised through the
            // OSGi class loading context.
            Collection<NodeId> nodes = knownNodes(p.<Collection<NodeId>>json(ControlPlaneWebConstants.PLUMBER_BOT.ARG_NODES, nodeIdCollectionType));
            return taskId(botPlumber.configureBots(nodes, botBehaviour(p)));
        });
        update(ControlPlaneWebConstants.PLUMBER_BOT.CONFIGURE_ALL_BOTS_URL, p -> 
                taskId(botPlumber.configureAllBots(botBehaviour(p))));
        update(ControlPlaneWebConstants.PLUMBER_BOT.STOP_CLIENT_ACTIITY_URL, p -> 
                taskId(botPlumber.stopBotActivity(knownNodes(p.<Collection<NodeId>>json(ControlPlaneWebConstants.PLUMBER_BOT.ARG_NODES, nodeIdCollectionType)))));
        update(ControlPlaneWebConstants.PLUMBER_BOT.SET_TIME_URL, p -> {
            botPlumber.setTime(p.<CdmClock>json(ControlPlaneWebConstants.PLUMBER_BOT.ARG_CLOCK, CdmClock.class));
            return WebResult.NONE;
        });
        query(ControlPlaneWebConstants.PLUMBER_BOT.GET_TIME_URL, p -> 
                new WebResult(botPlumber.getTime(), CdmClock.class));
        
        // external clients
        update(ControlPlaneWebConstants.PLUMBER_EXTERNAL_CLIENT.REGISTER_EXTERNAL_LPP_URL, p -> {
            // The node is not checked with knownNode, since it is being registered. The location
            // is taken as a raw string with require, not decoded as JSON, while the creation uid
            // is JSON.
            NodeId node = p.json(ControlPlaneWebConstants.PLUMBER_EXTERNAL_CLIENT.ARG_NODE, nodeIdType);
            String iso3166Code = p.require(ControlPlaneWebConstants.PLUMBER_EXTERNAL_CLIENT.ARG_LOCATION);
            String creationUid = p.json(ControlPlaneWebConstants.PLUMBER_EXTERNAL_CLIENT.ARG_CREATION_UID, stringType);
            return taskId(plumber.registerExternalLpp(node, iso3166Code, creationUid));
        });
        update(ControlPlaneWebConstants.PLUMBER_EXTERNAL_CLIENT.REGISTER_EXTERNAL_SATELLITE_LPP_URL, p -> {
            String iso3166Code = p.require(ControlPlaneWebConstants.PLUMBER_EXTERNAL_CLIENT.ARG_LOCATION);
            String creationUid = p.json(ControlPlaneWebConstants.PLUMBER_EXTERNAL_CLIENT.ARG_CREATION_UID, stringType);
            // Answers with the address itself rather than a task id.
            return new WebResult(plumber.registerExternalSatelliteLpp(iso3166Code, creationUid), InetSocketAddress.class);
        });
        update(ControlPlaneWebConstants.PLUMBER_EXTERNAL_CLIENT.UNREGISTER_EXTERNAL_LPP_URL, p -> 
                taskId(plumber.unregisterExternalLpp(knownNode(p.<NodeId>json(ControlPlaneWebConstants.PLUMBER_EXTERNAL_CLIENT.ARG_NODE, nodeIdType)))));
        
        // internal controller
        update(ControlPlaneWebConstants.PLUMBER_INTERNAL.ROLLOUT_NODES_URL, p -> {
            NodesRolloutConfiguration config = p.json(ControlPlaneWebConstants.PLUMBER_INTERNAL.ARG_CONFIG, NodesRolloutConfiguration.class);
            // Every node in the configuration's nodesToUse must be known before the rollout
            // starts.
            knownNodes(config.nodesToUse);
            return taskId(plumber.rolloutNodes(config));
        });
        update(ControlPlaneWebConstants.PLUMBER_INTERNAL.KILL_NODES_URL, p -> 
                taskId(plumber.kill(knownNodes(p.<Collection<NodeId>>json(ControlPlaneWebConstants.PLUMBER_INTERNAL.ARG_NODES, nodeIdCollectionType)))));
        update(ControlPlaneWebConstants.PLUMBER_INTERNAL.SHUTDOWN_ALL_NODES_URL, p -> {
            // Absent means not graceful; only an explicit JSON true selects the graceful release.
            boolean gracefully = p.has(ControlPlaneWebConstants.PLUMBER_INTERNAL.ARG_GRACEFULLY) && p.<Boolean>json(ControlPlaneWebConstants.PLUMBER_INTERNAL.ARG_GRACEFULLY, booleanType);
            return taskId(gracefully ? plumber.releaseAllNodesGracefully() : plumber.releaseAllNodes());
        });
        update(ControlPlaneWebConstants.PLUMBER_INTERNAL.SET_SEGMENT_LOCATIION_CONSTRAINT_URL, p -> {
            // A constraints map takes precedence and all its segments are checked first. Otherwise
            // a single segment and its constraint are required.
            if (p.has(ControlPlaneWebConstants.PLUMBER_INTERNAL.ARG_CONSTRAINTS)) {
                Map<String, LocationConstraint> constraints = p.json(ControlPlaneWebConstants.PLUMBER_INTERNAL.ARG_CONSTRAINTS, constraintsType);
                knownSegments(constraints.keySet());
                return taskId(plumber.setSegmentLocationConstraints(constraints));
            }
            String segment = knownSegment(p.<String>json(ControlPlaneWebConstants.PLUMBER_INTERNAL.ARG_SEGMENT, stringType));
            LocationConstraint constraint = p.json(ControlPlaneWebConstants.PLUMBER_INTERNAL.ARG_CONSTRAINT, LocationConstraint.class);
            return taskId(plumber.setSegmentLocationConstraint(segment, constraint));
        });
        query(ControlPlaneWebConstants.PLUMBER_INTERNAL.GET_CONTROL_NODE_ID_URL, p -> 
                new WebResult(managementNode.getControlNodeId(), nodeIdType));
        // Registered as a query, so a GET may call it; the request thread blocks for up to the
        // given timeout.
        query(ControlPlaneWebConstants.PLUMBER_INTERNAL.WAIT_FOR_ALL_TRANSITIONS_COMPLETE_URL, p -> 
                new WebResult(plumber.waitForAllTransitionsComplete(p.<Long>json(ControlPlaneWebConstants.PLUMBER_INTERNAL.ARG_TIMEOUT, longType)), booleanType));
        update(ControlPlaneWebConstants.PLUMBER_INTERNAL.DUMP_DIAGNOSTICS_URL, p -> {
            plumber.dumpDiagnostics();
            return WebResult.NONE;
        });
        
        // policies
        query(ControlPlaneWebConstants.POLICY_MANAGER.GET_EXTANT_POLICIES_URL, p -> 
                new WebResult(policyManager.getExtantPolicies(), policySummariesType));
        query(ControlPlaneWebConstants.POLICY_MANAGER.GET_AVAILABLE_POLICIES_URL, p -> 
                new WebResult(policyManager.getAvailableUserPolicies(), userPoliciesType));
        update(ControlPlaneWebConstants.POLICY_MANAGER.CREATE_URL, p -> {
            DmnPolicyManager.PolicyConfiguration config = p.json(ControlPlaneWebConstants.POLICY_MANAGER.ARG_CONFIG, policyConfigType);
            return new WebResult(policyManager.create(config), DmnPolicyManager.PolicyId.class);
        });
        update(ControlPlaneWebConstants.POLICY_MANAGER.DISPOSE_URL, p -> {
            policyManager.dispose(policyId(p));
            return WebResult.NONE;
        });
        update(ControlPlaneWebConstants.POLICY_MANAGER.SUSPEND_URL, p -> {
            policyManager.suspend(policyId(p));
            return WebResult.NONE;
        });
        update(ControlPlaneWebConstants.POLICY_MANAGER.RESUME_URL, p -> {
            policyManager.resume(policyId(p));
            return WebResult.NONE;
        });
        update(ControlPlaneWebConstants.POLICY_MANAGER.UPDATE_CONFIGURATION_URL, p -> {
            DmnPolicyManager.PolicyConfiguration config = p.json(ControlPlaneWebConstants.POLICY_MANAGER.ARG_CONFIG, policyConfigType);
            policyManager.updateConfiguration(policyId(p), config);
            return WebResult.NONE;
        });
        
        // bundles, for the nodes; the id is the raw bundle symbolic name
        query(ControlPlaneWebConstants.BUNDLE_MANAGER.GET_BUNDLES_URL, p -> {
            // The bundle id is taken as a raw parameter string, not JSON. The bundle is answered
            // as raw bytes with octet-stream content type, and an unknown id is a bad request.
            String bundleId = p.require(ControlPlaneWebConstants.BUNDLE_MANAGER.ARG_BUNDLE_ID);
            VirtualResource bundle = managementNode.getBundleRepository().getBundle(bundleId);
            if (bundle == null) throw new IllegalRequestException("Unknown bundle "+bundleId);
            return WebResult.ofBytes(bundle.getAsBytes());
        });
        
        query(ControlPlaneWebConstants.PING_MANAGER.PING_URL, p -> 
                new WebResult("ok at "+new Date(), stringType));
    }
    
    private void query(String path, OperationBody body) {
        // Registering a path a second time replaces the earlier operation.
        operations.put(path, new Operation(false, body));
    }
    
    private void update(String path, OperationBody body) {
        operations.put(path, new Operation(true, body));
    }
    
    /**
     * Searched in order plumber, bot plumber, provisioner; the first non-null match wins, and null
     * means no collaborator knows the id.
     */
    private DmnFuture<?> findFuture(TaskId id) {
        DmnFuture<?> result = plumber.findFuture(id);
        if (result == null) result = botPlumber.findFuture(id);
        if (result == null) result = provisioner.findFuture(id);
        return result;
    }
    
    private WebResult taskId(DmnFuture<?> future) {
        // Long operations answer immediately with only the task id; their outcome is fetched
        // through the task query.
        return new WebResult(future.getTaskId(), taskIdType);
    }
    
    private DmnPolicyManager.PolicyId policyId(Params p) throws IllegalRequestException {
        return p.json(ControlPlaneWebConstants.POLICY_MANAGER.ARG_POLICY_ID, DmnPolicyManager.PolicyId.class);
    }
    
    private BotBehaviour<?,?> botBehaviour(Params p) throws IllegalRequestException, IOException, ClassNotFoundException {
        return (BotBehaviour<?,?>) OsgiUtils.readObject(p.binary(ControlPlaneWebConstants.PLUMBER_BOT.ARG_PAYLOAD), classLoadingContext);
    }
    
    /**
     * Both optional: no location means any location.
     */
    private CloudProviderAccountAndLocationId accountAndLocation(Params p, String accountArg, String locationArg) throws IllegalRequestException {
        String account = p.has(accountArg) ? p.<String>json(accountArg, stringType) : null;
        String location = p.has(locationArg) ? p.<String>json(locationArg, stringType) : null;
        // With neither argument the result is ANY. If only one is given, it is passed on with null
        // for the other.
        return (account == null && location == null) ? CloudProviderAccountAndLocationId.ANY : LocationUtils.toAccountAndLocationId(account, location);
    }
    
    /**
     * Properties as lines of key=value (split at the first '='); blank lines are skipped.
     */
    private PropertiesContext toProperties(String lines) throws IllegalRequestException {
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        for (String line : lines.split("\n")) {
            if (line.trim().length() == 0) continue;
            int split = line.indexOf('=');
            if (split < 0) throw new IllegalRequestException("Invalid property (must be key=value): "+line);
            properties.add(line.substring(0, split), line.substring(split+1));
        }
        return new PropertiesContext(properties, classLoadingContext);
    }
    
    /**
     * Keeps the last max entries. A list of 10 with max 3 gives a copy of entries 7 to 9, a list
     * of 2 comes back unchanged, and max 0 gives an empty list.
     */
    private <T> List<T> mostRecent(List<T> list, Params p, String arg) throws IllegalRequestException {
        if (!p.has(arg)) return list;
        int max = p.<Integer>json(arg, intType);
        return (list.size() > max) ? new ArrayList<T>(list.subList(list.size()-max, list.size())) : list;
    }
    
    /**
     * Follows the order of the requested keys; keys missing from the map are skipped, and a
     * repeated key appears once.
     */
    private <V> Map<NodeId, V> retainKeys(Map<NodeId, V> map, Collection<NodeId> keys) {
        Map<NodeId, V> result = new LinkedHashMap<NodeId, V>();
        for (NodeId key : keys) {
            if (map.containsKey(key)) result.put(key, map.get(key));
        }
        return result;
    }
    
    private NodeId knownNode(NodeId node) throws IllegalRequestException {
        // A JSON null argument decodes to null, so it is caught here as a bad request instead of
        // failing later.
        if (node == null) throw new IllegalRequestException("Node must not be null");
        if (!networkInfo.contains(node)) throw new IllegalRequestException("Unknown node "+node);
        return node;
    }
    
    private Collection<NodeId> knownNodes(Collection<NodeId> nodes) throws IllegalRequestException {
        // Stops at the first unknown node, with its id in the 400 message; on success the caller's
        // collection itself is returned.
        for (NodeId node : nodes) {
            knownNode(node);
        }
        return nodes;
    }
    
    private String knownSegment(String segment) throws IllegalRequestException {
        // Checked against all segments currently in the network.
        if (segment == null) throw new IllegalRequestException("Segment must not be null");
        if (!networkInfo.getAllSegments().contains(segment)) throw new IllegalRequestException("Unknown segment "+segment);
        return segment;
    }
    
    private Collection<String> knownSegments(Collection<String> segments) throws IllegalRequestException {
        for (String segment : segments) {
            knownSegment(segment);
        }
        return segments;
    }
    
    private void handleError(String target, HttpServletRequest request, HttpServletResponse response, Exception eraw) {
        // Unwrapped first, so an exception wrapped by a collaborator is classified by its
        // underlying cause.
        Throwable e = ExceptionUtils.unwrapThrowable(eraw);
        String method = request.getMethod();

        // Reported with the bare message, which the operations write for the caller.
        if (e instanceof IllegalRequestException) {
            LOG.log(Level.INFO, "Illegal "+method+" request "+target+": "+e.getMessage());
            writeErrorResponse(request, response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } else if (e instanceof JsonParseException) {
            LOG.log(Level.INFO, "Illegal "+method+" request "+target, e);
            writeErrorResponse(request, response, HttpServletResponse.SC_BAD_REQUEST, "Invalid parameter: "+e.getMessage());
        } else if (e instanceof NumberFormatException || e instanceof IllegalArgumentException) {
            LOG.log(Level.INFO, "Illegal "+method+" request "+target, e);
            writeErrorResponse(request, response, HttpServletResponse.SC_BAD_REQUEST, e.toString());
        } else {
            // Everything else counts as a failure of the operation and is logged as a warning.
            LOG.log(Level.WARNING, "Problem handling "+method+" request "+target, e);
            writeErrorResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e));
        }
        ((Request) request).setHandled(true);
    }

    /**
     * The message goes in the status line, which carries one line only.
     */
    private void writeErrorResponse(HttpServletRequest request, HttpServletResponse response, int code, String msg) {
        try {
            // Line breaks are collapsed to spaces, so "a\r\nb" is sent as "a b".
            response.sendError(code, (msg != null ? msg.replaceAll("[\r\n]+", " ") : null));
        } catch (IOException e) {
            // The error reply could not be written; this is logged at info level with the client's
            // user, host and port.
            LOG.log(Level.INFO, "Problem writing error response "+request.getRemoteUser()+"@"+request.getRemoteHost()+":"+request.getRemotePort(), e);
        }
    }

    /**
     * Lambda target for the registered bodies. It throws Exception, so any failure, checked or
     * not, reaches handleError.
     */
    private interface OperationBody {
        WebResult run(Params params) throws Exception;
    }
    
    private static class Operation {
        /**
         * True for operations registered through update, which only accept POST.
         */
        final boolean mutating;
        final OperationBody body;
        
        Operation(boolean mutating, OperationBody body) {
            this.mutating = mutating;
            this.body = body;
        }
    }
    
    /**
     * A value and the type to write it as; a null value writes no body.
     */
    private static class WebResult {
        static final WebResult NONE = new WebResult(null, null);
        
        final Object val;
        final Type type;
        final byte[] bytes;
        
        WebResult(Object val, Type type) {
            this(val, type, null);
        }
        
        private WebResult(Object val, Type type, byte[] bytes) {
            this.val = val;
            this.type = type;
            this.bytes = bytes;
        }
        
        static WebResult ofBytes(byte[] bytes) {
            return new WebResult(null, null, bytes);
        }
    }
    
    /**
     * Always answered with status 400 and this message.
     */
    private static class IllegalRequestException extends Exception {
        private static final long serialVersionUID = -4160541254404612766L;

        public IllegalRequestException(String msg) {
            super(msg);
        }
    }
    
    /**
     * The request's parameters: from the query or form, or the parts of a multipart body (where a
     * part with a file name is binary).
     */
    private class Params {
        /**
         * Textual parameters; for a non-multipart request the binary map is empty.
         */
        private final Map<String, String> strings;
        private final Map<String, byte[]> binaries;
        
        private Params(Map<String, String> strings, Map<String, byte[]> binaries) {
            this.strings = strings;
            this.binaries = binaries;
        }
        
        boolean has(String name) {
            // True for a binary part too, but require and json read only the textual map, so a
            // name present only as a binary part still fails there as missing.
            return strings.containsKey(name) || binaries.containsKey(name);
        }
        
        String require(String name) throws IllegalRequestException {
            String result = strings.get(name);
            if (result == null) throw new IllegalRequestException("Missing parameter "+name);
            return result;
        }
        
        /**
         * The named JSON parameter, which must be present, read as the given type.
         */
        <T> T json(String name, Type type) throws IllegalRequestException {
            String val = require(name);
            try {
                // Only JsonParseException is turned into a bad request naming the parameter and
                // its value; any other exception from Gson propagates.
                return gson.<T>fromJson(val, type);
            } catch (JsonParseException e) {
                throw new IllegalRequestException("Invalid parameter "+name+" ("+val+"): "+e.getMessage());
            }
        }
        
        InputStream binary(String name) throws IllegalRequestException {
            byte[] result = binaries.get(name);
            if (result == null) throw new IllegalRequestException("Missing binary part "+name);
            // A fresh stream over the same bytes on every call, so a part can be read more than
            // once.
            return new ByteArrayInputStream(result);
        }
        
        @Override
        public String toString() {
            return strings+(binaries.isEmpty() ? "" : "; binary="+binaries.keySet());
        }
    }
    
    private Params newParams(HttpServletRequest request) throws IOException, IllegalRequestException {
        String contentType = request.getContentType();
        // Compared in lower case, so "Multipart/Form-Data; boundary=..." is also parsed by hand.
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
            return parseMultipart(contentType, request.getInputStream());
        }
        Map<String, String> strings = new LinkedHashMap<String, String>();
        @SuppressWarnings("unchecked")
        Map<String, String[]> parameters = request.getParameterMap();
        for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
            // For a repeated parameter only its first value is kept.
            if (entry.getValue() != null && entry.getValue().length > 0) {
                strings.put(entry.getKey(), entry.getValue()[0]);
            }
        }
        return new Params(strings, Collections.<String, byte[]>emptyMap());
    }
    
    /**
     * Parses the body for the given boundary. For the body --B CRLF Content-Disposition:
     * form-data; name="a" CRLF CRLF xyz CRLF --B--, the headers run from after the first CRLF to
     * the blank line. The content runs from after the blank line up to the CRLF before the next
     * delimiter, giving a="xyz". The next delimiter is followed by "--", which ends the loop.
     */
    private Params parseMultipart(String contentType, InputStream in) throws IOException, IllegalRequestException {
        String boundary = headerParameter(contentType, "boundary");
        if (boundary == null) throw new IllegalRequestException("Multipart request without boundary");
        byte[] body = StreamUtils.getBytesFromStream(in);
        byte[] delimiter = ("--"+boundary).getBytes("ISO-8859-1");
        Map<String, String> strings = new LinkedHashMap<String, String>();
        Map<String, byte[]> binaries = new LinkedHashMap<String, byte[]>();
        
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int partStart = pos + delimiter.length;
            // "--" after a delimiter ends the body
            if (partStart+1 < body.length && body[partStart] == '-' && body[partStart+1] == '-') break;
            // A missing CRLF makes indexOf return -1, giving 1, which the check below rejects as
            // malformed.
            int headersStart = indexOf(body, "\r\n".getBytes("ISO-8859-1"), partStart) + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), headersStart);
            // A part with no following delimiter is malformed, so a truncated body is rejected
            // instead of read to its end.
            int next = indexOf(body, delimiter, headersEnd);
            if (headersStart < 2 || headersEnd < 0 || next < 0) throw new IllegalRequestException("Malformed multipart request");
            
            String name = null;
            String filename = null;
            String charset = null;
            // ISO-8859-1 maps each byte to one character, so header bytes are decoded without
            // failure.
            for (String header : new String(body, headersStart, headersEnd-headersStart, "ISO-8859-1").split("\r\n")) {
                String lower = header.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    // Parameter names are compared whole, so looking up "name" does not match
                    // "filename".
                    name = headerParameter(header, "name");
                    filename = headerParameter(header, "filename");
                } else if (lower.startsWith("content-type:")) {
                    charset = headerParameter(header, "charset");
                }
            }
            int contentStart = headersEnd + 4;
            int contentEnd = next - 2; // the CRLF before the delimiter
            // Clamped at zero, so an empty part that leaves contentEnd before contentStart gives
            // an empty value instead of a negative array size.
            byte[] content = new byte[Math.max(0, contentEnd-contentStart)];
            System.arraycopy(body, contentStart, content, 0, content.length);
            // Unnamed parts are dropped. A part with a file name is binary, and a later part with
            // the same name replaces an earlier one.
            if (name != null) {
                if (filename != null) {
                    binaries.put(name, content);
                } else {
                    strings.put(name, toString(content, charset));
                }
            }
            // The loop resumes at the delimiter that ended this part, so each delimiter both ends
            // one part and starts the next.
            pos = next;
        }
        return new Params(strings, binaries);
    }
    
    private static String toString(byte[] content, String charset) throws UnsupportedEncodingException {
        // Falls back to UTF-8 when the part declares no charset.
        return new String(content, (charset != null ? charset : "UTF-8"));
    }
    
    /** The value of name=value (quoted or not) in a header such as Content-Disposition. */
    private static String headerParameter(String header, String name) {
        for (String part : header.split(";")) {
            String trimmed = part.trim();
            int split = trimmed.indexOf('=');
            // For "form-data; name=\"x\"", the first piece has no '=' and the second yields x; in
            // "multipart/form-data; boundary=abc" the boundary is abc.
            if (split > 0 && trimmed.substring(0, split).trim().equalsIgnoreCase(name)) {
                String val = trimmed.substring(split+1).trim();
                // Only a value both starting and ending with a double quote loses its quotes; a
                // lone quote is kept.
                if (val.length() >= 2 && val.startsWith("\"") && val.endsWith("\"")) {
                    val = val.substring(1, val.length()-1);
                }
                return val;
            }
        }
        return null;
    }
    
    private static int indexOf(byte[] data, byte[] pattern, int from) {
        // A negative start, as passed on from an earlier failed search, yields not found instead
        // of an index error.
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i+j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
