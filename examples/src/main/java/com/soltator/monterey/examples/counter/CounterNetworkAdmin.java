/*
 * Turns one command line into one call on the management node's web API. main hands the arguments
 * to run, which builds web proxies from the URL and credentials, picks the step by name and calls
 * the matching proxy method. Calls that return a DmnFuture pass through await, which bounds each
 * wait at sixty seconds; kill has no future and polls the node list instead. Node names typed by
 * the user are matched, through node, against the form that name prints. A failure ends the
 * process with status 1 and a message, and success ends it with 0.
 */
package com.soltator.monterey.examples.counter;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.clouds.dto.CloudProviderSelectionDto;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.deployment.DescriptorLoader;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.plane.web.DeploymentWebProxy;
import com.soltator.monterey.network.control.plane.web.Dmn1NetworkInfoWebProxy;
import com.soltator.monterey.network.control.plane.web.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.PlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.PolicyManagerWebProxy;
import com.soltator.monterey.network.control.plane.web.ProvisionerWebProxy;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.policy.PolicySummary;
import com.soltator.monterey.network.control.policy.SimplifiedWatermarkPolicyConfiguration;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.provisioning.simulator.LocalhostResourceProvisionerWithLatencyFactory;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.web.AuthenticationMethod;
import com.soltator.util.web.client.CredentialsConfig;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs one step on a management node through its web API, as a user would from a shell, and
 * waits (up to a minute) for it to finish. Nodes are named host:port, as status prints them.
 * <pre>
 * CounterNetworkAdmin &lt;managementNodeUrl&gt; &lt;user&gt; &lt;password&gt; &lt;step&gt; [&lt;arg&gt;...]
 *   environment &lt;location&gt;...          the simulator provider serves these locations
 *   nodes &lt;count&gt; &lt;location&gt;           creates spare nodes there
 *   deploy &lt;descriptor file&gt;
 *   rollout TP|MR|M|LPP|LPP_BACKUP &lt;count&gt; &lt;location&gt;
 *   segments &lt;segment&gt;...
 *   status
 *   migrate &lt;segment&gt; &lt;mediator&gt;
 *   switchover &lt;node&gt; &lt;router&gt;
 *   offload|revert|release &lt;node&gt;
 *   kill &lt;node&gt;...                    stops them at once, as a crash would, and waits for the recovery
 *   undeploy
 *   shutdown                            releases all nodes
 *   policy watermark &lt;msgs/s&gt; [&lt;variance&gt;]  the mediator pool grows and shrinks to keep each mediator
 *                                       near that workrate (default variance 0.5); prints the policy id
 *   policy list                         each policy's id, name and status
 *   policy suspend|resume|dispose &lt;id&gt;
 * </pre>
 */
public class CounterNetworkAdmin {

    /**
     * Argument errors from run also arrive here as exceptions, such as a missing step argument
     * that makes rest.get throw.
     */
    public static void main(String[] args) {
        try {
            run(args);
        } catch (Exception e) {
            // Walks down the cause chain to the first throwable that has a message; if none has
            // one, the last cause is used and its null message prints as null.
            Throwable cause = e;
            while (cause.getMessage() == null && cause.getCause() != null) cause = cause.getCause();
            System.err.println("Failed: "+cause.getMessage());
            System.exit(1);
        }
        // Exits explicitly with 0 so the process ends after the step, whatever threads are still
        // running.
        System.exit(0);
    }
    
    private static void run(String[] args) throws Exception {
        // The first four arguments are fixed; all after the step go to rest, which is empty when
        // only four are given.
        if (args.length < 4) {
            throw new IllegalArgumentException("Usage: CounterNetworkAdmin <managementNodeUrl> <user> <password> <step> [<arg>...]");
        }
        String url = args[0];
        // Digest authentication in the realm monterey-management; the user and password are the
        // second and third arguments.
        CredentialsConfig credentials = new CredentialsConfig(args[1], args[2], "monterey-management", AuthenticationMethod.DIGEST);
        // One Gson instance, built with the default class-loading context, is shared by every
        // proxy so that all of them serialize alike.
        Gson gson = new GsonSerializer(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).getGson();
        // These three proxies are built for every step; the provisioner and policy proxies are
        // built only for the steps that use them.
        DeploymentWebProxy deployment = new DeploymentWebProxy(url, gson, credentials);
        PlumberWebProxy plumber = new PlumberWebProxy(url, gson, credentials);
        Dmn1NetworkInfoWebProxy info = new Dmn1NetworkInfoWebProxy(url, gson, credentials);
        String step = args[3];
        List<String> rest = Arrays.asList(args).subList(4, args.length);
        
        if (step.equals("environment")) {
            MontereyLocationRegistry registry = new MontereyLocationRegistry();
            List<MontereyLocation> locations = new ArrayList<MontereyLocation>();
            // One location per argument, looked up in the registry by the given string and kept in
            // argument order.
            for (String location : rest) locations.add(registry.getLocation(location));
            // Sends a single environment named simulator, with one provider selection: the
            // simulator provider's account and the listed locations.
            deployment.deployCloudEnvironment(new CloudEnvironmentDto("simulator", Collections.singleton(
                    new CloudProviderSelectionDto(LocalhostResourceProvisionerWithLatencyFactory.PROVIDER_ACCOUNT, locations, null))));
        } else if (step.equals("nodes")) {
            ProvisionerWebProxy provisioner = new ProvisionerWebProxy(url, gson, credentials);
            // Prints each new node by name once the creation task finishes; LocationUtils parses
            // the location argument.
            for (NodeId node : await(provisioner.createNodesAt(Integer.parseInt(rest.get(0)), LocationUtils.toAccountAndLocationId(rest.get(1))))) {
                System.out.println(name(node));
            }
        } else if (step.equals("deploy")) {
            deployment.deployApplication(DescriptorLoader.loadDescriptor(rest.get(0)));
        } else if (step.equals("rollout")) {
            Dmn1NodeType type = Dmn1NodeType.valueOf(rest.get(0));
            int count = Integer.parseInt(rest.get(1));
            CloudProviderAccountAndLocationId location = LocationUtils.toAccountAndLocationId(rest.get(2));
            // Picks the plumber call by type; any type not tested here, LPP included, falls
            // through to newLpp.
            await(type == Dmn1NodeType.TP ? plumber.newTp(count, location) : type == Dmn1NodeType.MR ? plumber.newMr(count, location)
                    : type == Dmn1NodeType.M ? plumber.newM(count, location) : type == Dmn1NodeType.LPP_BACKUP ? plumber.newLppBackup(count, location)
                    : plumber.newLpp(count, location));
        } else if (step.equals("segments")) {
            List<SegmentSummary> segments = new ArrayList<SegmentSummary>();
            for (String segment : rest) segments.add(SegmentSummary.Factory.newInstance(segment));
            await(plumber.addSegments(segments));
        } else if (step.equals("status")) {
            System.out.println("nodes:");
            // Prints three sections: each node with its type and location id, each segment with
            // the node it is allocated to, and each topology node with its targets, all named as
            // name prints them.
            for (NodeSummary node : info.getNodeSummaries().values()) {
                System.out.println("  "+name(node.getNodeId())+" "+node.getType()+" "+node.getMontereyActiveLocation().getLocation().getId());
            }
            System.out.println("segments:");
            for (Map.Entry<String, NodeId> entry : info.getSegmentAllocations().entrySet()) {
                System.out.println("  "+entry.getKey()+" -> "+name(entry.getValue()));
            }
            System.out.println("topology:");
            for (Map.Entry<NodeId, ? extends Iterable<NodeId>> entry : info.getTopology().getAllTargets().entrySet()) {
                List<String> targets = new ArrayList<String>();
                for (NodeId target : entry.getValue()) targets.add(name(target));
                System.out.println("  "+name(entry.getKey())+" -> "+targets);
            }
        } else if (step.equals("migrate")) {
            await(plumber.migrateSegment(rest.get(0), node(info, rest.get(1))));
        } else if (step.equals("switchover")) {
            await(plumber.routerSwitchover(node(info, rest.get(0)), node(info, rest.get(1))));
        } else if (step.equals("offload")) {
            await(plumber.offload(node(info, rest.get(0))));
        } else if (step.equals("revert")) {
            await(plumber.revert(node(info, rest.get(0))));
        } else if (step.equals("release")) {
            await(plumber.release(node(info, rest.get(0))));
        } else if (step.equals("kill")) {
            List<NodeId> nodes = new ArrayList<NodeId>();
            for (String name : rest) nodes.add(node(info, name));
            plumber.kill(nodes); // done at once, with no task to wait on; then waits for the recovery
            // One sixty-second deadline covers both waits. First the code polls every 100 ms until
            // no killed node is in the node list, then the transitions get whatever time is left.
            // For example, if the nodes vanish after 20 s, about 40 s remain; if the poll runs
            // out, max keeps the second wait at zero rather than negative.
            long end = System.currentTimeMillis() + 60*1000;
            while (!Collections.disjoint(info.getAllNodes(), nodes) && System.currentTimeMillis() < end) Thread.sleep(100);
            // The poll ending by timeout throws nothing itself; the outcome rests on whether the
            // transitions complete in the remaining time.
            if (!plumber.waitForAllTransitionsComplete(Math.max(0, end - System.currentTimeMillis()))) throw new IllegalStateException("Recovery not done in time");
        } else if (step.equals("undeploy")) {
            deployment.undeployApplication();
        } else if (step.equals("shutdown")) {
            await(plumber.releaseAllNodes());
        } else if (step.equals("policy")) {
            PolicyManagerWebProxy policies = new PolicyManagerWebProxy(url, gson, credentials);
            String action = rest.get(0);
            if (action.equals("watermark")) {
                SimplifiedWatermarkPolicyConfiguration targets = new SimplifiedWatermarkPolicyConfiguration();
                // The one rate given is set as mTarget, mrTarget and tpTarget alike; for example,
                // policy watermark 100 sets all three to 100.0.
                targets.mTarget = targets.mrTarget = targets.tpTarget = Double.parseDouble(rest.get(1));
                // A third argument sets the variance; without it the variance is 0.5.
                targets.variance = (rest.size() > 2) ? Double.parseDouble(rest.get(2)) : 0.5;
                DmnPolicyManager.WatermarkElasticityPolicySpecificConfiguration config = new DmnPolicyManager.WatermarkElasticityPolicySpecificConfiguration();
                // The policy applies to mediator nodes only; its thresholds come from the
                // simplified targets through toBasicConfiguration.
                config.nodeType = Dmn1NodeTypes.MEDIATOR;
                config.basicConfiguration = targets.toBasicConfiguration();
                // Prints what create returns, which the usage calls the policy id, to be passed
                // later to suspend, resume and dispose.
                System.out.println(policies.create(config));
            } else if (action.equals("list")) {
                for (PolicySummary policy : policies.getExtantPolicies()) {
                    System.out.println(policy.getId()+" "+policy.getName()+": "+policy.getStatus());
                }
            } else if (action.equals("suspend")) {
                policies.suspend(new DmnPolicyManager.PolicyId(rest.get(1)));
            } else if (action.equals("resume")) {
                policies.resume(new DmnPolicyManager.PolicyId(rest.get(1)));
            } else if (action.equals("dispose")) {
                policies.dispose(new DmnPolicyManager.PolicyId(rest.get(1)));
            } else {
                throw new IllegalArgumentException("Unknown policy action "+action);
            }
        } else {
            throw new IllegalArgumentException("Unknown step "+step);
        }
    }
    
    /**
     * Waits up to sixty seconds for the task. A timeout throws with the task id; otherwise the
     * result comes from get.
     */
    private static <T> T await(DmnFuture<T> future) throws Exception {
        if (!future.waitForDone(60, TimeUnit.SECONDS)) throw new IllegalStateException("Not done in time: task "+future.getTaskId());
        return future.get();
    }
    
    /**
     * The network's node of that name; else a node id that the management node will not know.
     */
    private static NodeId node(Dmn1NetworkInfoWebProxy info, String name) {
        // Fetches the node list afresh on each call and returns the first node whose printed name
        // equals the text exactly.
        for (NodeId node : info.getAllNodes()) {
            if (name(node).equals(name)) return node;
        }
        // Builds an id from the text as a socket address, so the request still goes out and the
        // management node decides the outcome.
        return new BasicNodeId(new SocketAddress(name));
    }
    
    private static String name(NodeId node) {
        // Drops everything up to and including the first slash of the id's string form: a/b:1
        // becomes b:1, and text without a slash is kept whole.
        return String.valueOf(node).replaceFirst("^[^/]*/", "");
    }
}
