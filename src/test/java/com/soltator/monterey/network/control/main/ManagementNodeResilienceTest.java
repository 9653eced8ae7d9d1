/*
 * Runs the management node program in process from conf/management-node, with the web API on a
 * free loopback port. It deploys the counter example with one resilience mode per test, kills
 * seg1's mediator through the web API, and checks the counter's answers and the errors list.
 * deploy must run first: it sets the starter and the proxies that kill, assertReported and
 * tearDown use. tearDown releases all nodes and stops the starter, even if the release fails.
 */
package com.soltator.monterey.network.control.main;

import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.await;
import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.clouds.dto.CloudProviderSelectionDto;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.examples.counter.Counter;
import com.soltator.monterey.examples.counter.CounterServiceFactory;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.network.control.plane.web.DeploymentWebProxy;
import com.soltator.monterey.network.control.plane.web.Dmn1NetworkInfoWebProxy;
import com.soltator.monterey.network.control.plane.web.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.PlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.ProvisionerWebProxy;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1ErrorInfo;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.network.deployment.ResilienceConfig;
import com.soltator.monterey.network.deployment.ResilienceMode;
import com.soltator.monterey.network.m.LoopbackRoleNodes.RecordingGatewayFactory;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.provisioning.simulator.LocalhostResourceProvisionerWithLatencyFactory;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.web.AuthenticationMethod;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.client.WebProxyUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;

/**
 * The management node program with the sample conf, the counter example deployed with each
 * resilience mode; a segment's mediator is killed through the web API, and the test checks what
 * a user sees: the status, the errors list and the counter's answers.
 */
public class ManagementNodeResilienceTest {

    /**
     * Set by deploy; the starter is null in a test that failed before deploy started it, and
     * tearDown then skips the cleanup.
     */
    private ManagementNodeStarter starter;
    private PlumberWebProxy plumber;
    private Dmn1NetworkInfoWebProxy info;
    private WebProxyUtil web;

    @After
    public void tearDown() throws Exception {
        // Cleared first so that later tests do not inherit the loopback host or the port.
        System.clearProperty("com.soltator.monterey.hostname");
        System.clearProperty("com.soltator.monterey.preferredWebApiPort");
        if (starter != null) {
            try {
                // The finally stops the starter even when the release throws or its await times
                // out.
                await(plumber.releaseAllNodes());
            } finally {
                starter.stop();
            }
        }
    }

    @Test
    public void testCheckpointBackupTakesOverWithSavedState() throws Exception {
        // The counter starts at 0 after a fresh deploy, so the two increments return 1 and 2.
        Counter counter = deploy(ResilienceMode.CHECKPOINT);
        counter.increment();
        assertEquals(2, counter.increment());
        
        // seg1's allocation before the kill is its master mediator.
        NodeId oldMaster = info.getSegmentAllocation("seg1");
        kill(oldMaster);
        NodeId newMaster = info.getSegmentAllocation("seg1");
        // deploy creates two mediators, so the new master must be the other one.
        assertTrue(newMaster+" was not the other mediator", info.getAllMs().contains(newMaster) && !newMaster.equals(oldMaster));
        // 3 rather than 1 shows that the checkpointed value 2 survived the kill.
        assertEquals(3, counter.increment());
        // The expected summary is built from the node ids' string forms.
        assertReported(Dmn1ErrorInfo.ErrorSeverity.WARNING, "recovered mediator: failed-node="+oldMaster+"; replacement-mediators={seg1="+newMaster+"}");
        // no spare mediator is left to back up the new master
        assertReported(Dmn1ErrorInfo.ErrorSeverity.WARNING, "insufficient mediator resilience: master="+newMaster+"; replicas-available=0; replicas-desired=1");
    }

    @Test
    public void testLosslessAnswersEveryRequestAcrossTheKill() throws Exception {
        // With LOSSLESS, a caller thread increments in a loop until told to stop, recording each
        // result or RuntimeException in order.
        final Counter counter = deploy(ResilienceMode.LOSSLESS);
        final List<Object> answers = new CopyOnWriteArrayList<Object>();
        final AtomicBoolean stop = new AtomicBoolean();
        // one caller keeps requesting while the mediator dies: one request is in flight to it
        Thread caller = new Thread("caller") {
            @Override public void run() {
                while (!stop.get()) {
                    try {
                        answers.add(counter.increment());
                    } catch (RuntimeException e) {
                        answers.add(e);
                    }
                }
            }
        };
        caller.start();
        // Sleeping 200 ms before and after the kill keeps requests flowing on both sides of it.
        Thread.sleep(200);
        kill(info.getSegmentAllocation("seg1"));
        Thread.sleep(200);
        stop.set(true);
        // Waits up to 15 s for the caller to finish its last request.
        caller.join(15*1000);
        
        List<Object> expected = new ArrayList<Object>();
        // The answers must be exactly 1..n in order; with 40 answers the list must be 1, 2, ...,
        // 40, so any exception, gap or repeat fails the equality.
        for (int i = 1; i <= answers.size(); i++) expected.add(i);
        assertEquals(expected, answers);
        // The next increment returns n+1, showing the state carried on across the kill.
        assertEquals(answers.size()+1, counter.increment());
    }

    @Test
    public void testNoneReportsLostStateAndCarriesOn() throws Exception {
        // With NONE the counter reaches 2 before the kill and restarts at 1 after it, and an ERROR
        // reports the lost state.
        Counter counter = deploy(ResilienceMode.NONE);
        counter.increment();
        assertEquals(2, counter.increment());
        
        kill(info.getSegmentAllocation("seg1"));
        assertEquals(1, counter.increment());
        assertReported(Dmn1ErrorInfo.ErrorSeverity.ERROR, "segment-state entirely lost: segments=[seg1]");
    }

    /**
     * Starts the program with the sample conf and deploys the counter with that resilience (one
     * replica) on a TP, an MR, two mediators and an LPP; seg1's counter, called through the LPP.
     */
    private Counter deploy(ResilienceMode mode) throws Exception {
        // The system properties must be set before the starter is built. The conf path is relative
        // to the working directory.
        int port = freePort();
        System.setProperty("com.soltator.monterey.hostname", "127.0.0.1");
        System.setProperty("com.soltator.monterey.preferredWebApiPort", ""+port);
        starter = new ManagementNodeStarter(new String[] {"confdir=conf/management-node"});
        starter.start();
        
        String url = "http://127.0.0.1:"+port;
        Gson gson = new GsonSerializer(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).getGson();
        CredentialsConfig admin = new CredentialsConfig("admin", "password", "monterey-management", AuthenticationMethod.DIGEST);
        DeploymentWebProxy deployment = new DeploymentWebProxy(url, gson, admin);
        plumber = new PlumberWebProxy(url, gson, admin);
        info = new Dmn1NetworkInfoWebProxy(url, gson, admin);
        web = new WebProxyUtil(url, gson, admin);
        
        MontereyLocation london = new MontereyLocationRegistry().getLocation("simulator.london");
        CloudProviderAccountAndLocationId at = LocationUtils.toAccountAndLocationId(london);
        // The cloud environment at simulator.london is deployed before the nodes are created
        // there.
        deployment.deployCloudEnvironment(new CloudEnvironmentDto("test", Collections.singleton(
                new CloudProviderSelectionDto(LocalhostResourceProvisionerWithLatencyFactory.PROVIDER_ACCOUNT, Collections.singleton(london), null))));
        deployment.deployApplication(new MontereyDeploymentDescriptor.Builder()
                .appDescriptor(new MontereyApplicationDescriptor("counter", RecordingGatewayFactory.class.getName(), CounterServiceFactory.class.getName()))
                .resilience(new ResilienceConfig(mode, mode == ResilienceMode.NONE ? 0 : 1))
                .build());
        // Five nodes, exactly enough for one TP, one MR, two mediators and one LPP.
        await(new ProvisionerWebProxy(url, gson, admin).createNodesAt(5, at));
        await(plumber.newTp(1, at));
        await(plumber.newMr(1, at));
        await(plumber.newM(2, at));
        await(plumber.newLpp(1, at));
        await(plumber.addSegments(Collections.singleton(SegmentSummary.Factory.newInstance("seg1"))));
        // Takes the gateway held in RecordingGatewayFactory.lastGateway and asks it for seg1's
        // Counter, with a limit of 5*1000.
        return RecordingGatewayFactory.lastGateway.getService(Counter.class, "seg1", 5*1000);
    }

    /**
     * Kills the node through the web API and waits until it has left the network and the
     * recovery is done.
     */
    private void kill(NodeId node) throws Exception {
        plumber.kill(Collections.singleton(node));
        // Polls every 50 ms for up to 10 s until the node leaves getAllNodes. If time runs out the
        // loop simply ends, and the transitions wait that follows decides the outcome.
        long end = System.currentTimeMillis() + 10*1000;
        while (info.getAllNodes().contains(node) && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue("recovery not done in time", plumber.waitForAllTransitionsComplete(10*1000));
    }

    private void assertReported(Dmn1ErrorInfo.ErrorSeverity severity, String summaryPart) {
        // Queries the errors list filtered by severity, which is wrapped in double quotes, e.g.
        // "\"WARNING\"", before being sent.
        List<Dmn1ErrorInfo.ControlSideErrorReport> reports = web.query(ControlPlaneWebConstants.ERRORS.URL, 
                Collections.singletonMap(ControlPlaneWebConstants.ERRORS.SEVERITY, "\""+severity+"\""), 
                new TypeToken<List<Dmn1ErrorInfo.ControlSideErrorReport>>(){}.getType());
        for (Dmn1ErrorInfo.ControlSideErrorReport report : reports) {
            // The first report whose summary contains the text ends the check; otherwise the
            // AssertionError lists every report returned.
            if (report.summary.contains(summaryPart)) return;
        }
        throw new AssertionError("No "+severity+" containing '"+summaryPart+"' in "+reports);
    }
}
