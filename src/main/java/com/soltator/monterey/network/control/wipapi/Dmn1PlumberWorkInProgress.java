/*
 * Covers the same node-creation, revert, release, offload, segment-migration and switchover
 * commands as the asynchronous plumber. Here every method returns void, and locations are given as
 * ResourceLocation instead of cloud account/location ids.
 */
package com.soltator.monterey.network.control.wipapi;

import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.resource.ResourceLocation;

import java.util.Collection;

/**
 * Plumb "work in progress" interface.
 */
public interface Dmn1PlumberWorkInProgress {

    void newLpp(int numToBirth, ResourceLocation provider);
    void newMr(int numToBirth, ResourceLocation provider);
    void newM(int numToBirth, ResourceLocation provider);
    void newTp(int numToBirth, ResourceLocation provider);
    void newLppBackup(int numToBirthed, ResourceLocation provider);

    void revert(NodeId lppToDie);
    void release(NodeId lppToKill);
    void offload(NodeId lppToDie);
    void migrateSegment(String segmentName, NodeId targetLpp);
    void lppRouterSwitchover(NodeId fromNode, NodeId toNode);
    void mediatorRouterSwitchover(NodeId fromNode, NodeId toNode);
    void migrateSegments(Collection<String> segments, ResourceLocation destination);
    /**
     * Takes a WorkrateReporting value, where the asynchronous plumber takes a period in
     * milliseconds.
     */
    void setWorkrateReporting(WorkrateReporting reporting);

    void revert(Collection<NodeId> toKill);
    void release(Collection<NodeId> toKill);
    void offload(Collection<NodeId> toHalt);
    void migrateSegments(Collection<String> segments, NodeId destination);
    /**
     * Unlike the asynchronous interface, switchover is split into LPP and mediator forms.
     */
    void lppRouterSwitchover(Collection<NodeId> fromNodes, NodeId to);
    void mediatorRouterSwitchover(Collection<NodeId> fromNodes, NodeId to);
}
