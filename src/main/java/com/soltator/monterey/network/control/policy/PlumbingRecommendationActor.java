/*
 * Turns policy recommendations into actions on the network through the plumber. A node request
 * counts the nodes of the target type in accepted locations, converts spare nodes until that count
 * reaches the ideal, and asks the provisioning actor for any remaining shortfall. M-router
 * requests are capped by the LPP count and T-proxy requests by the mediator count, both counted in
 * accepted locations. Release, segment moves and target changes run inside the plumber's named
 * mutex, with the alwaysWaitForNoTransitions flag. Each overload without a callback delegates with
 * a null callback.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1Plumber;
import com.soltator.monterey.network.control.legacy.NodeGroupInitialisationConfiguration;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.StringUtils;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.condition.Condition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

public class PlumbingRecommendationActor implements RecommendationActor, RecommendationActor.WithCallback {
    
    private final LegacyDmn1Plumber plumber;
    private final LegacyDmn1NetworkInfo networkInfo;
    private final CdmControlClientAspects.NodeListProvider machineList;
    private final LocationConstraint locationConstraint;
    private final ProvisioningRecommendationActor provisioningActor;

    public PlumbingRecommendationActor(LegacyDmn1Plumber plumber, ProvisioningRecommendationActor provisioningActor, LegacyDmn1NetworkInfo networkInfo, CdmControlClientAspects.NodeListProvider machineList, LocationConstraint locationConstraint, boolean alwaysWaitForNoTransitions) {
        this.plumber = plumber;
        this.networkInfo = networkInfo;
        this.machineList = machineList;
        this.locationConstraint = locationConstraint;
        this.provisioningActor = provisioningActor; 
        setAlwaysWaitForNoTransitions(alwaysWaitForNoTransitions);
    }
    
    /**
     * Volatile, so a value set through the setter is seen by whichever thread later runs an
     * action. This default is always overwritten by the constructor.
     */
    private volatile boolean alwaysWaitForNoTransitions = true;
    public void setAlwaysWaitForNoTransitions(boolean alwaysWaitForNoTransitions) {
        this.alwaysWaitForNoTransitions = alwaysWaitForNoTransitions;
    }
    
    @Override
    public void waitForAllTransitionsComplete() {
        plumber.waitForAllTransitionsComplete(0L);
    }

    @Override
    public int requestMediatorNodes(int idealCount) {
        return requestMediatorNodes(idealCount, null);
    }

    @Override
    public int requestMediatorNodes(int idealCount, AddingNodeCallback callback) {
        return requestMoreNodes(Dmn1NodeTypes.MEDIATOR, idealCount, callback);
    }

    @Override
    public int requestMRouterNodes(int idealCount) {
        return requestMRouterNodes(idealCount, null);
    }

    /**
     * The first capped request logs at INFO; repeats log at FINER until an uncapped request clears
     * the flag.
     */
    boolean loggedMrLimit = false;
    @Override
    public int requestMRouterNodes(int idealCount, AddingNodeCallback callback) {
        // Example: idealCount 5 with 3 LPPs in accepted locations is lowered to 3 before spares
        // are rolled out.
        int maxImposed = countInLocation(networkInfo.getNodesOfType(Dmn1NodeTypes.LPP));
        if (idealCount > maxImposed) {
            final Level level = loggedMrLimit ? Level.FINER : Level.INFO;
            if (DmnLoggers.POLICY.isLoggable(level)) DmnLoggers.POLICY.log(level, "policy MR recommendation of "+idealCount+" being capped because there are only "+maxImposed+" LPPs");
            idealCount = maxImposed;
            loggedMrLimit = true;
        } else {
            loggedMrLimit = false;
        }
        return requestMoreNodes(Dmn1NodeTypes.M_ROUTER, idealCount, callback);
    }

    @Override
    public int requestTProxyNodes(int idealCount) {
        return requestTProxyNodes(idealCount, null);
    }
    
    boolean loggedTpLimit = false;
    @Override
    public int requestTProxyNodes(int idealCount, AddingNodeCallback callback) {
        // Same capping as for M-routers, but bounded by the number of mediators in accepted
        // locations.
        int maxImposed = countInLocation(networkInfo.getNodesOfType(Dmn1NodeTypes.MEDIATOR));
        if (idealCount > maxImposed) {
            final Level level = loggedTpLimit ? Level.FINER : Level.INFO;
            if (DmnLoggers.POLICY.isLoggable(level)) DmnLoggers.POLICY.log(level, "policy TP recommendation of "+idealCount+" being capped because there are only "+maxImposed+" Ms");
            idealCount = maxImposed;
            loggedTpLimit = true;
        } else {
            loggedTpLimit = false;
        }
        return requestMoreNodes(Dmn1NodeTypes.T_PROXY, idealCount, callback);
    }

    /**
     * Example: ideal 4, and rollout reaches 2, so provisioning is asked for 2 more and 2 is
     * returned. If 6 already exist, 6 is returned and nothing is provisioned.
     */
    private int requestMoreNodes(NodeType targetType, int idealCount, AddingNodeCallback callback) {
        int result = rolloutSpareNodes(targetType, idealCount, callback);
        if (result < idealCount) {
            provisioningActor.requestMoreNodes(targetType, idealCount - result, locationConstraint);
        }
        return result;
    }

    private int rolloutSpareNodes(NodeType targetType, int idealCount, AddingNodeCallback callback) {
        int targetTypeIndex = Dmn1NodeTypes.getIndex(targetType);
        assert targetTypeIndex > 0;
        // Filtering by location first means both the count of existing nodes and the pool of
        // spares come only from accepted locations.
        List<NodeRecord> all = filterByLocation(machineList.getAllNodes());
        List<NodeRecord> spares = new ArrayList<NodeRecord>();
        int numOfType = 0;

        // Holding the plumber's monitor across counting and initialising keeps two callers that
        // lock the same plumber from handing out the same spare.
        synchronized (plumber) {
        
            for (NodeRecord mr : all) {
                // A node of the target type is only counted; it is never treated as a spare.
                if (Dmn1NodeTypes.getIndex(mr) == targetTypeIndex) {
                    numOfType++;
                } else if (Dmn1NodeTypes.isSpare(mr)) {
                    spares.add(mr);
                }
            }
            
            while (idealCount > numOfType) {
                if (spares.isEmpty()) {
                    // When spares run out, the count reached so far is returned, and
                    // requestMoreNodes provisions the rest.
                    return numOfType;
                }
                NodeRecord toAllocate = spares.remove(0);
                // The callback sees each node before it is initialised.
                if (callback != null) callback.onPreInitNode(toAllocate);
                // The shape holds a 1 in the position matching the target type's index and 0
                // elsewhere. For example, index 3 gives (0,0,1,0), and an index outside 1 to 4
                // gives all zeros.
                plumber.initializeNodes(NodeGroupInitialisationConfiguration.newInstance(
                    Collections.singletonList(toAllocate.getAddress())).withShape(targetTypeIndex == 1 ? 1 : 0, targetTypeIndex == 2 ? 1 : 0, targetTypeIndex == 3 ? 1 : 0, targetTypeIndex == 4 ? 1 : 0));
                
                // The node is counted as soon as initialisation is requested, without waiting for
                // it to finish.
                numOfType++;
            }
        }
        
        return numOfType;
    }

    private List<NodeRecord> filterByLocation(List<NodeRecord> nodes) {
        return CollectionsUtils.filter(nodes, new Condition.ParametrisedCondition<NodeRecord>() {
            @Override public Boolean evaluate(NodeRecord item) {
                return locationConstraint.accepts(item.getMontereyLocation());
            }
        });
    }

    /**
     * Node ids with no record in the machine list are skipped rather than counted.
     */
    private int countInLocation(Iterable<NodeId> nodes) {
        int found = 0;
        for (NodeId nodeId : nodes) {
            NodeRecord nr = machineList.lookup(nodeId);
            if (nr != null && locationConstraint.accepts(nr.getMontereyLocation())) found++;
        }
        return found;
    }

    @Override
    public void releaseNodes(final NodeRecord... nodesToRelease) {
        // The varargs are copied into a list inside the mutex; an empty call passes an empty list
        // to the plumber.
        plumber.runWithMutex("plumb-actor-release-nodes", new Runnable() { public void run() {
            ArrayList<NodeRecord> list = new ArrayList<NodeRecord>();
            for (NodeRecord n : nodesToRelease) list.add(n);
            plumber.revertAndOffloadNodes(list);
        }}, alwaysWaitForNoTransitions);
    }

    @Override
    public void moveSegment(final String segmentName, final NodeRecord oldM, final NodeRecord newM, final TransitionIdCallback callback) {
        plumber.runWithMutex("plumb-actor-move-segment", new Runnable() { public void run() {
            // A fresh id is handed to the callback before the migration starts, so the caller can
            // match the transition that doMigration receives with the same id.
            final String id = StringUtils.makeRandomId(4);
            if (callback != null) callback.onPreTransition(id);
            plumber.doMigration(segmentName, oldM.getAddress(), newM.getAddress(), id);
        }}, alwaysWaitForNoTransitions);
    }

    @Override
    public void moveSegment(String segmentName, NodeRecord oldM, NodeRecord newM) {
        moveSegment(segmentName, oldM, newM, null);
    }

    @Override
    public void changeTarget(final NodeRecord source, final NodeRecord oldTarget, final NodeRecord newTarget, final TransitionIdCallback callback) {
        plumber.runWithMutex("plumb-actor-change-target", new Runnable() { public void run() {
            // As in moveSegment, the callback gets the id before doRouterSwitchover runs with it.
            final String id = StringUtils.makeRandomId(4);
            if (callback != null) callback.onPreTransition(id);
            plumber.doRouterSwitchover(source.getAddress(), oldTarget.getAddress(), newTarget.getAddress(), id);
        }}, alwaysWaitForNoTransitions);
    }

    @Override
    public void changeTarget(NodeRecord source, NodeRecord oldTarget, NodeRecord newTarget) {
        changeTarget(source, oldTarget, newTarget, null);
    }

}
