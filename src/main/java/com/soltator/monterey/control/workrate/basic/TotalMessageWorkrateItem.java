/*
 * Workrate item contract, identified by NAME, that exposes received and sent message counts and
 * bytes written as doubles.
 */
package com.soltator.monterey.control.workrate.basic;

import com.soltator.monterey.control.workrate.api.WorkrateItem;

public interface TotalMessageWorkrateItem extends WorkrateItem {

    public static final String NAME = "TotalMessageWorkrate";
    
    public double getReceivedMessageCount();
    public double getSentMessageCount();
    public double getBytesWritten();
    
}
