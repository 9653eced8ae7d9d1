/*
 * Drives an ExampleSession built with no URL or credentials through its whole lifecycle in one
 * test: deploy the descriptor, add five nodes through the menu, roll out one node of each role
 * plus a bot, run the bots against seg1, stop them, then release everything. RecordingTool counts
 * roll-out and workrate events and keeps the last error, and the checks read those counts or poll
 * them with waitFor. The hostname and web API port properties are set before the session is built,
 * and tearDown clears them after shutting the session down. runMenuAction, waitFor and
 * writeDescriptor are package-visible so the web test can reuse them.
 */
package com.soltator.monterey.network.control.basic;

import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.freePort;
import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.await;
import static com.soltator.monterey.network.control.main.ManagementNodeLoopback.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.control.controltool.MenuItemContributions;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.examples.console.CounterBotGatewayFactory;
import com.soltator.monterey.examples.console.ExampleSession;
import com.soltator.monterey.examples.console.ExampleTool;
import com.soltator.monterey.examples.counter.CounterServiceFactory;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.network.bot.BotVarianceConstant;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.legacy.Dmn1MenuContexts;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1BotPlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.node.api.NodeId;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The console's local path: a session on LocalhostControlClient (direct delegate) starts the
 * simulator on loopback, deploys the counter application with bots, rolls out nodes and a bot,
 * drives and stops the bot, and releases the nodes.
 */
public class LocalhostControlClientTest {

    /**
     * Both properties are cleared in tearDown so that later tests in the same JVM do not inherit a
     * loopback host or a port.
     */
    private static final String HOSTNAME_PROPERTY = "com.soltator.monterey.hostname";
    private static final String PORT_PROPERTY = "com.soltator.monterey.preferredWebApiPort";

    /** The example's tool, also counting the rolled-out and load events. */
    static class RecordingTool extends ExampleTool {
        /**
         * Atomic because the tool's callbacks update these counts while the test thread reads them
         * through waitFor.
         */
        final AtomicInteger rolledOut = new AtomicInteger();
        final AtomicInteger workrateReports = new AtomicInteger();
        /**
         * Volatile so that an error recorded by a callback thread is visible to the test thread's
         * assertion.
         */
        volatile Throwable lastError;

        RecordingTool(ControlClientSession session) {
            super(session);
        }
        @Override public void onNodeRolledOut(NodeRecord node) {
            rolledOut.incrementAndGet();
            super.onNodeRolledOut(node);
        }
        @Override public void onWorkrateReport(WorkrateReport report) {
            workrateReports.incrementAndGet();
            super.onWorkrateReport(report);
        }
        @Override public void onError(String errorRef, String errorMsg, Throwable error) {
            lastError = error;
            super.onError(errorRef, errorMsg, error);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ExampleSession session;

    @After
    public void tearDown() {
        // The session is null if the test failed before creating it; the properties are cleared
        // either way.
        if (session != null) session.shutdown();
        System.clearProperty(HOSTNAME_PROPERTY);
        System.clearProperty(PORT_PROPERTY);
    }

    @Test
    public void testDeployRolloutBotsAndRelease() throws Exception {
        System.setProperty(HOSTNAME_PROPERTY, "127.0.0.1");
        // freePort closes its probe socket before returning, so the port is free at the moment it
        // is chosen but is not reserved.
        System.setProperty(PORT_PROPERTY, Integer.toString(freePort()));
        // The three nulls are the URL, user and password; the web test passes real values in these
        // places.
        session = new ExampleSession(writeDescriptor(folder), null, null, null);
        final RecordingTool tool = new RecordingTool(session);
        session.initialize("test", tool);
        assertNotNull("application not deployed", session.getDeploymentDescriptor());

        MontereyActiveLocation location = session.getNetworkInfo().getActiveLocations().iterator().next();
        for (int i = 0; i < 5; i++) {
            runMenuAction(session, location, "Add node");
        }
        // Five from the five "Add node" runs. It is asserted at once here, whereas the web test
        // polls for the same count.
        assertEquals(5, tool.getNodeCount());

        CloudProviderAccountAndLocationId at = LocationUtils.toAccountAndLocationId(location);
        Dmn1PlumberInternalAsync plumber = session.getPlumber();
        Dmn1BotPlumberInternalAsync botPlumber = session.getBotPlumber();
        // Each of these five calls rolls out one node at the location: TP, MR, M, LPP and bot.
        // That gives the at-least-five roll-out events checked below.
        await(plumber.newTp(1, at));
        await(plumber.newMr(1, at));
        await(plumber.newM(1, at));
        await(plumber.newLpp(1, at));
        await(botPlumber.newBot(1, at));
        // Turns on workrate reporting with the value 200, so that the wait for workrate reports
        // further down can be met.
        await(plumber.setWorkrateReporting(200));
        assertTrue("rolled-out events: "+tool.rolledOut, tool.rolledOut.get() >= 5);
        // Only one M was created, so the first M node is the mediator that seg1, the descriptor's
        // only segment, must sit on.
        final NodeId mediator = session.getNetworkInfo().getNodesOfType(Dmn1NodeType.M.toLegacyType()).iterator().next();
        assertEquals(mediator, tool.getSegmentRecord("seg1").getNode());
        waitFor("workrate reports", new Callable<Boolean>() { public Boolean call() {
            return tool.workrateReports.get() > 0; }});
        // the bots' users online reach the session's bot set through the delegate's poll
        waitFor("bots online", new Callable<Boolean>() { public Boolean call() {
            return !session.getBotSetConfiguration().getBots().isEmpty(); }});

        // The bot nodes are collected into a new list that is passed to both configureBots and
        // stopBotActivity.
        Collection<NodeId> bots = new ArrayList<NodeId>(session.getNetworkInfo().getNodesOfType(Dmn1NodeType.SATELLITE_BOT.toLegacyType()));
        BotBehaviour<Object, Object> behaviour = new BotBehaviour<Object, Object>(20, BotVarianceConstant.INSTANCE);
        // The behaviour targets seg1, so the bot traffic shows up in the tool's request rate at
        // that segment.
        behaviour.setSegmentBehaviour("seg1", 1, BotVarianceConstant.INSTANCE, null);
        await(botPlumber.configureBots(bots, behaviour));
        waitFor("requests at the segment", new Callable<Boolean>() { public Boolean call() {
            return tool.getRequestRate() > 0; }});
        // After stopping, the rate must drop back to exactly 0, which is polled rather than
        // asserted at once.
        await(botPlumber.stopBotActivity(bots));
        waitFor("requests stopped", new Callable<Boolean>() { public Boolean call() {
            return tool.getRequestRate() == 0; }});

        // A graceful release of every node; both the tool's count and the network info must end up
        // empty.
        await(plumber.releaseAllNodesGracefully());
        waitFor("nodes released", new Callable<Boolean>() { public Boolean call() {
            return tool.getNodeCount() == 0; }});
        assertTrue(session.getNetworkInfo().getAllNodes().isEmpty());
    }

    /**
     * Writes a descriptor that names the counter example's gateway and service factory classes, a
     * single segment seg1 and hub LPPs. It returns the absolute path, which both console tests
     * pass to ExampleSession.
     */
    static String writeDescriptor(TemporaryFolder folder) throws IOException {
        File file = folder.newFile("counter-bots.descriptor");
        write(file, "name=counter-bots\n"
                +"client-gateway="+CounterBotGatewayFactory.class.getName()+"\n"
                +"segment-service="+CounterServiceFactory.class.getName()+"\n"
                +"segment=seg1\n"
                +"use-hub-lpps=true\n");
        return file.getAbsolutePath();
    }

    static void runMenuAction(ExampleSession session, MontereyActiveLocation location, String labelStart) {
        // The nodes-quick context is at the given location, with no selected nodes or locations.
        Dmn1MenuContexts.NodesMenuContext context = new Dmn1MenuContexts.NodesMenuContext(location, Collections.<NodeId>emptyList(), Collections.<MontereyActiveLocation>emptyList());
        for (MenuItemContributions.CloudsoftMenuItem item : session.getControlPlaneAccessor().getMenuContributor().getContributionsAt(Dmn1MenuContexts.NODES_QUICK, context)) {
            // Every contributed item whose label starts with labelStart is run with the null
            // progress monitor, and each match is assumed to be an action. If nothing matches,
            // nothing happens and nothing fails.
            if (item.getLabel().startsWith(labelStart)) {
                ((MenuItemContributions.CloudsoftMenuAction) item).run(ControlClientSession.NullCdmProgressMonitor.instance());
            }
        }
    }

    /**
     * Calls the condition, then sleeps 50 ms between calls for up to 20 s; a condition that turns
     * true on its third call returns after about 100 ms. An exception thrown by the condition
     * passes straight through.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20*1000;
        while (!condition.call()) {
            assertTrue("timed out waiting for "+what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
