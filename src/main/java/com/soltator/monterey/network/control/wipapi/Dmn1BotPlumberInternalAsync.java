package com.soltator.monterey.network.control.wipapi;

import com.soltator.monterey.control.apiinternal.CdmBotPlumber;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;

/**
 * Plumb/asynchronous interface
 */
public interface Dmn1BotPlumberInternalAsync extends CdmBotPlumber {
    
    /**
     * Bots can be created at a provider account and location, for given predefined nodes, or as a
     * plain quantity.
     */
    DmnFuture<Collection<NodeId>> newBot(int numBots, CloudProviderAccountAndLocationId provider);
    DmnFuture<Object> configureBot(NodeId botNodeId, BotBehaviour<?,?> botBehaviour);
    DmnFuture<Object> stopBotActivity(NodeId botNodeId);
    /**
     * The clock is set and read directly rather than through a future.
     */
    void setTime(CdmClock clock);
    CdmClock getTime();
    
    /**
     * Looks up an earlier task by its TaskId, such as one taken from DmnFuture.getTaskId.
     */
    DmnFuture<?> findFuture(TaskId taskId);

    /**
     * Creates bots for the given predefined nodes, with a delay of {@code delay} ms between each new node.
     */
    DmnFuture<Object> newBot(Collection<NodeId> predefinedNodes, long delay);
    
    /**
     * Creates this many bots without naming a provider account or location.
     */
    DmnFuture<Collection<NodeId>> newBot(int quantity);

    /**
     * Sends the configuration to exactly the addressed nodes.
     */
    DmnFuture<Object> configureBots(Collection<NodeId> botNodeId, BotBehaviour<?,?> botBehaviour);

    /**
     * Sends the given configuration to all the (currently defined) bots in the network.
     */
    DmnFuture<Object> configureAllBots(BotBehaviour<?,?> botBehaviour);

    /**
     * Bulk form of stopBotActivity(NodeId), with one future covering all the listed bots.
     */
    DmnFuture<Object> stopBotActivity(Collection<NodeId> botNodeIds);

}
