package com.soltator.monterey.network.control.userpolicy.api;

import com.soltator.monterey.control.api.DemoClock;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;

public interface UserPolicyHelper {

    /**
     * A policy receives this helper from UserPolicyFactory.newPolicy; runAction supplies the
     * NetworkHandle that an action works on.
     */
    Dmn1NetworkInfo getNetworkInfo();
    
    /**
     * The clock being used by the monterey application.
     */
    DemoClock getClock();
    
    /**
     * Run an action on the network.
     */
    void runAction(NetworkAction action);
}
