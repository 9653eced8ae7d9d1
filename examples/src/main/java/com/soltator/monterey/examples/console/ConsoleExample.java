/*
 * Runs a whole scenario through an ExampleSession and an ExampleTool. main builds both,
 * initializes the session with the tool as its event sink, and stops early unless the session is
 * valid and has an application deployed. run adds six nodes through the console's menu action and
 * waits for the tool to count them. It rolls out one node of each role and two bots through the
 * plumbers, then reads the mediated request rate with the bots at two rates and stopped. Node
 * counts and rates come only from the tool, which the session feeds with events and workrate
 * reports.
 */
package com.soltator.monterey.examples.console;

import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.control.controltool.MenuItemContributions;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Plays the console's part: a session and tool that start a network (or connect to one), deploy
 * the counter application, roll out a TP, an MR, a mediator, a hub LPP and two bots, drive the
 * bots at two rates and stop them, then release the nodes and the network.
 * <pre>
 * ConsoleExample [descriptor]                          embedded management node on the simulator
 * ConsoleExample descriptor url username password     a running management node, by its web API
 * </pre>
 */
public class ConsoleExample {

    /**
     * Seconds, both for each plumber future and for waitUntil, which multiplies it by 1000.
     */
    private static final long TIMEOUT = 60;
    /**
     * Milliseconds each measurement phase runs before the rate is read.
     */
    private static final long PHASE_MILLIS = 10*1000;

    public static void main(String[] args) throws Exception {
        String descriptor = (args.length > 0) ? args[0] : "examples/counter-bots.descriptor";
        // A URL is taken only when all four arguments are given; with two or three, the embedded
        // management node is started and the extra arguments are ignored.
        String url = (args.length > 3) ? args[1] : null;
        ExampleSession session = new ExampleSession(descriptor, url, (url != null) ? args[2] : null, (url != null) ? args[3] : null);
        ExampleTool tool = new ExampleTool(session);
        
        session.initialize("console-example", tool);
        if (!session.isValid() || session.getDeploymentDescriptor() == null) {
            System.out.println("Not connected, or no application deployed; stopping");
            session.shutdown();
            System.exit(1);
        }
        System.out.println("== Application: "+session.getDeploymentDescriptor());
        boolean ok = false;
        try {
            // shutdown sits in the finally block so the session stops even when run throws; the
            // exception then ends main before any result is printed.
            ok = run(session, tool);
        } finally {
            session.shutdown();
        }
        System.out.println(ok ? "Done" : "Failed");
        System.exit(ok ? 0 : 1);
    }

    static boolean run(ExampleSession session, ExampleTool tool) throws Exception {
        Dmn1PlumberInternalAsync plumber = session.getPlumber();
        Dmn1BotPlumberInternalAsync botPlumber = session.getBotPlumber();
        // Uses the first active location only; with none, next() throws NoSuchElementException.
        MontereyActiveLocation location = session.getNetworkInfo().getActiveLocations().iterator().next();
        CloudProviderAccountAndLocationId at = LocationUtils.toAccountAndLocationId(location);

        System.out.println("== Creating 6 nodes at "+location.getLocation().getId());
        for (int i = 0; i < 6; i++) {
            addNode(session, location);
        }
        // waitUntil does not fail on timeout, so a short count shows only in its output.
        waitUntil("6 nodes online", tool, 6);

        System.out.println("== Rolling out TP, MR, M, LPP and 2 bots");
        // Each get blocks until that rollout completes, so the roles go out one after another; a
        // TimeoutException after 60 seconds ends run.
        plumber.newTp(1, at).get(TIMEOUT, TimeUnit.SECONDS);
        plumber.newMr(1, at).get(TIMEOUT, TimeUnit.SECONDS);
        plumber.newM(1, at).get(TIMEOUT, TimeUnit.SECONDS);
        plumber.newLpp(1, at).get(TIMEOUT, TimeUnit.SECONDS);
        botPlumber.newBot(2, at).get(TIMEOUT, TimeUnit.SECONDS);
        // Turns on workrate reporting with 1000 as its period; the mediators' reports fill the
        // tool's rates that measure reads.
        plumber.setWorkrateReporting(1000).get(TIMEOUT, TimeUnit.SECONDS);
        // A snapshot of the bot nodes after rollout; the same list is configured at both rates and
        // then stopped.
        Collection<NodeId> bots = new ArrayList<NodeId>(session.getNetworkInfo().getNodesOfType(Dmn1NodeType.SATELLITE_BOT.toLegacyType()));
        Thread.sleep(2000);
        System.out.println("== Bots online: "+session.getBotSetConfiguration().getBots());

        botPlumber.configureBots(bots, behaviour(session, 5)).get(TIMEOUT, TimeUnit.SECONDS);
        double slow = measure("bots at 5 requests/s", tool);
        botPlumber.configureBots(bots, behaviour(session, 20)).get(TIMEOUT, TimeUnit.SECONDS);
        double fast = measure("bots at 20 requests/s", tool);
        botPlumber.stopBotActivity(bots).get(TIMEOUT, TimeUnit.SECONDS);
        // The tool keeps each mediator's latest report, so this wait plus the phase in measure
        // lets reports made after the stop replace those from the busy phase.
        Thread.sleep(3000);
        double stopped = measure("bots stopped", tool);

        System.out.println("== Releasing all nodes");
        plumber.releaseAllNodesGracefully().get(TIMEOUT, TimeUnit.SECONDS);
        waitUntil("no node left", tool, 0);
        session.undeployApplication();
        // Passes when the fast phase beat the slow one, the slow one was above zero and the
        // stopped rate fell under one: 9.6, 38.2 and 0.3 pass, but a stopped rate of 1.2 fails.
        return fast > slow && slow > 0 && stopped < 1;
    }

    /**
     * The console's "add node" action from its nodes menu, for the given location.
     */
    private static void addNode(ExampleSession session, MontereyActiveLocation location) {
        Dmn1MenuContexts.NodesMenuContext context = new Dmn1MenuContexts.NodesMenuContext(location, Collections.<NodeId>emptyList(), Collections.<MontereyActiveLocation>emptyList());
        for (MenuItemContributions.CloudsoftMenuItem item : session.getControlPlaneAccessor().getMenuContributor().getContributionsAt(Dmn1MenuContexts.NODES_QUICK, context)) {
            // Every item whose label starts with "Add node" is run, so two such items would add
            // two nodes per call; the cast assumes each matching item is an action.
            if (item.getLabel().startsWith("Add node")) {
                ((MenuItemContributions.CloudsoftMenuAction) item).run(ControlClientSession.NullCdmProgressMonitor.instance());
            }
        }
    }

    /**
     * The same rate on every segment of the application.
     */
    private static BotBehaviour<Object, Object> behaviour(ExampleSession session, double requestsPerSec) {
        // The network info's topics serve as segment names, and each gets identical settings, so
        // no segment is favoured.
        BotBehaviour<Object, Object> result = new BotBehaviour<Object, Object>(requestsPerSec, BotVarianceConstant.INSTANCE);
        for (String segment : session.getNetworkInfo().getTopics()) {
            result.setSegmentBehaviour(segment, 1, BotVarianceConstant.INSTANCE, null);
        }
        return result;
    }

    /**
     * The mediators' request rate after the phase has run for a while.
     */
    private static double measure(String phase, ExampleTool tool) throws InterruptedException {
        Thread.sleep(PHASE_MILLIS);
        double rate = tool.getRequestRate();
        System.out.println("== "+phase+": segment services receive "+Math.round(rate)+" requests/s");
        return rate;
    }

    /**
     * Polls every 100 ms for up to TIMEOUT seconds and returns either way, printing the count
     * reached.
     */
    private static void waitUntil(String what, ExampleTool tool, int nodes) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT*1000;
        while (tool.getNodeCount() != nodes && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        System.out.println("== "+what+": "+tool.getNodeCount()+" nodes");
    }
}
