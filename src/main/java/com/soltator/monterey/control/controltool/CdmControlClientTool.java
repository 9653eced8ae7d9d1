/*
 * Single interface for the control client. It joins the listener, provider and dispatcher roles
 * from CdmControlClientAspects with network-info access, so one implementation receives events,
 * registers listeners and answers node and segment lookups. On top of those roles it adds
 * accessors for the plumber, activity info, policy manager and session, plus an error hook.
 */
package com.soltator.monterey.control.controltool;

import com.soltator.monterey.control.apiinternal.CdmActivityInfo;
import com.soltator.monterey.control.apiinternal.CdmNetworkInfo;
import com.soltator.monterey.control.apiinternal.CdmPlumber;
import com.soltator.monterey.control.apiinternal.CdmPolicyManager;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.javalang.ClassLoadingContext;

public interface CdmControlClientTool extends CdmControlClientAspects.ControlPlaneChangeListener,
        CdmControlClientAspects.LocationTreeChangeListener, CdmControlClientAspects.ApplicationChangeListener,
        CdmControlClientAspects.NodeLoadListener, CdmControlClientAspects.HandoverListener,
        CdmControlClientAspects.SwitchoverListener, CdmControlClientAspects.SegmentListProvider,
        CdmControlClientAspects.NodeLifecycleListener, CdmControlClientAspects.NodeListProvider,
        CdmControlClientAspects.NodeErrorListener, CdmControlClientAspects.NodeQueueEventListener,
        CdmControlClientAspects.CdmEventDispatcher, CdmControlClientAspects.SegmentChangeListener,
        CdmControlClientAspects.RolloutListener, CdmControlClientAspects.PoliciesChangeListener,
        CdmNetworkInfo.CdmNetworkInfoProvider {

    public CdmPlumber getPlumber();

    public CdmActivityInfo getActivityInfo();

    public CdmPolicyManager getPolicyManager();

    /**
     * ControlClientSession.initialize takes this tool and
     * ControlClientSession.getControlClientTool returns it, so the two objects refer to each
     * other.
     */
    public ControlClientSession getSession();

    void addPropertiesForSlaveNode(PropertiesContext props);

    ClassLoadingContext getClassLoaderContext();

    /**
     * Unlike NodeErrorListener.onNodeError, this hook takes an error reference string alongside
     * the message.
     */
    public void onError(String errorRef, String errorMsg, Throwable error);
}
