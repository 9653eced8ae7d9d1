/*
 * Stands in for the bot plumber while no application is deployed. Every operation that would
 * configure, create or stop bots throws IllegalStateException with the message "No application
 * deployed" instead of returning a future. Only the clock is live: setTime keeps it in step and
 * getTime returns it. dumpDiagnostics does nothing, and findFuture returns null because no task is
 * ever started here.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1BotPlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;

public class NoAppBotPlumberAsync implements Dmn1BotPlumberInternalAsync {

    /**
     * setTime synchronises this object in place, so getTime always returns the same instance
     * passed to the constructor.
     */
    private final CdmClock clock;
    
    public NoAppBotPlumberAsync(CdmClock clock) {
        this.clock = clock;
    }
    
    @Override
    public void setTime(CdmClock newClock) {
        clock.sync(newClock);
    }

    @Override
    public CdmClock getTime() {
        return clock;
    }

    public void dumpDiagnostics() {
        // do nothing
    }

    @Override
    public DmnFuture<Object> configureAllBots(BotBehaviour<?, ?> behaviour) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> configureBot(NodeId bot, BotBehaviour<?, ?> behaviour) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> configureBots(Collection<NodeId> bots, BotBehaviour<?, ?> behaviour) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Collection<NodeId>> newBot(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> newBot(Collection<NodeId> nodesToUse, long workrateReporting) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Collection<NodeId>> newBot(int count) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> stopBotActivity(NodeId node) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> stopBotActivity(Collection<NodeId> nodes) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<?> findFuture(TaskId task) {
        // No TaskId maps to a future because none is ever created, so callers must handle a null
        // result.
        return null;
    }

}
