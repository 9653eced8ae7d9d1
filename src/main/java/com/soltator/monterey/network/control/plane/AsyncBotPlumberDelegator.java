/*
 * Forwards every bot-plumbing call unchanged to a replaceable target of the same interface.
 * setDelegator swaps that target, and each later call, including findFuture and getTime, goes only
 * to whichever target is current at call time. The delegator adds no state, futures or checks of
 * its own, so results, errors and futures come straight from the target.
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

public class AsyncBotPlumberDelegator implements Dmn1BotPlumberInternalAsync {
    /**
     * Not final so it can be replaced after construction; the target given to the constructor is
     * used until then.
     */
    private Dmn1BotPlumberInternalAsync delegator;
    
    AsyncBotPlumberDelegator(Dmn1BotPlumberInternalAsync delegator) {
        this.delegator = delegator;
    }
    
    /**
     * Package-private, so only code in this package can redirect calls. Futures already returned
     * stay with the old target, and findFuture asks only the new one.
     */
    void setDelegator(Dmn1BotPlumberInternalAsync newVal) {
        delegator = newVal;
    }
    
    @Override
    public DmnFuture<Object> configureAllBots(BotBehaviour<?, ?> behaviour) {
        return delegator.configureAllBots(behaviour);
    }

    @Override
    public DmnFuture<Object> configureBot(NodeId bot, BotBehaviour<?, ?> behaviour) {
        return delegator.configureBot(bot, behaviour);
    }

    @Override
    public DmnFuture<Object> configureBots(Collection<NodeId> bots, BotBehaviour<?, ?> behaviour) {
        return delegator.configureBots(bots, behaviour);
    }

    @Override
    public DmnFuture<?> findFuture(TaskId task) {
        // Looks up the task only in the current target, so a task created before a swap is found
        // only if the new target knows it too.
        return delegator.findFuture(task);
    }

    @Override
    public CdmClock getTime() {
        return delegator.getTime();
    }

    @Override
    public DmnFuture<Object> newBot(Collection<NodeId> nodesToUse, long workrateReporting) {
        return delegator.newBot(nodesToUse, workrateReporting);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newBot(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        return delegator.newBot(count, accountAndLocationId);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newBot(int count) {
        return delegator.newBot(count);
    }

    @Override
    public void setTime(CdmClock newClock) {
        delegator.setTime(newClock);
    }

    @Override
    public DmnFuture<Object> stopBotActivity(Collection<NodeId> nodes) {
        return delegator.stopBotActivity(nodes);
    }

    @Override
    public DmnFuture<Object> stopBotActivity(NodeId node) {
        return delegator.stopBotActivity(node);
    }

}
