/*
 * Turns bot-plumbing requests into futures over a ManagementNodePlumber. Each request builds a
 * future and runs the matching plumber call through runWithMutex under a label. It then registers
 * the future with the shared future placeholder and with this object's own tracker, and returns
 * it. findFuture searches only that tracker. Single-node and default-location overloads forward to
 * the general forms.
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
import java.util.Collections;

public class AsyncBotPlumberAdapter implements Dmn1BotPlumberInternalAsync {

    private final ManagementNodePlumber plumber;
    private final CdmClock clock;
    private final Dmn1FuturePlaceholder dmnFuturePlaceholder;
    private final Dmn1FutureTracker taskTracker;
    private final ManagementNodeLocationInfo locationInfo;

    public AsyncBotPlumberAdapter(final ManagementNodePlumber plumber, CdmClock clock, Dmn1FuturePlaceholder dmnFuturePlaceholder,
            ManagementNodeLocationInfo locationInfo) {
        this.plumber = plumber;
        this.clock = clock;
        this.dmnFuturePlaceholder = dmnFuturePlaceholder;
        this.locationInfo = locationInfo;
        // Private to this adapter, so findFuture only finds futures created by this instance.
        taskTracker = new Dmn1FutureTracker();
    }
    
    @Override
    public DmnFuture<Object> configureAllBots(final BotBehaviour<?, ?> behaviour) {
        // A void future carries no result value; only newBot with a count uses a future typed as a
        // collection of node ids.
        final DmnFuture<Object> future = Dmn1FuturePlaceholder.newVoidFuture();
        plumber.runWithMutex("configureAllBots", new Runnable() {
            @Override
            public void run() {
                plumber.configureAllBots(behaviour);
            }
        });
        // Registration happens after runWithMutex returns, then the same future goes to both the
        // placeholder and the tracker.
        dmnFuturePlaceholder.addTask(future);
        taskTracker.addTask(future);
        return future;
    }

    @Override
    public DmnFuture<Object> configureBot(final NodeId bot, final BotBehaviour<?, ?> behaviour) {
        return configureBots(Collections.singleton(bot), behaviour);
    }

    @Override
    public DmnFuture<Object> configureBots(final Collection<NodeId> bots, final BotBehaviour<?, ?> behaviour) {
        final DmnFuture<Object> future = Dmn1FuturePlaceholder.newVoidFuture();
        plumber.runWithMutex("configureBots", new Runnable() {
            @Override
            public void run() {
                plumber.configureBots(bots, behaviour);
            }
        });
        dmnFuturePlaceholder.addTask(future);
        taskTracker.addTask(future);
        return future;
    }

    @Override
    public CdmClock getTime() {
        // Returns the clock given to the constructor; setTime does not replace this field.
        return clock;
    }
    
    @Override
    public void setTime(CdmClock newClock) {
        // Passes the new clock to the plumber for it to synchronise with.
        plumber.syncClock(newClock);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newBot(final int count, final CloudProviderAccountAndLocationId accountAndLocationId) {
        final DmnFuture<Collection<NodeId>> future = Dmn1FuturePlaceholder.newFuture();
        plumber.runWithMutex("newBot", new Runnable() {
            @Override
            public void run() {
                plumber.rolloutBots(count, accountAndLocationId);
            }
        });
        dmnFuturePlaceholder.addTask(future);
        taskTracker.addTask(future);
        return future;
    }

    @Override
    public DmnFuture<Object> newBot(final Collection<NodeId> nodesToUse, final long workrateReporting) {
        final DmnFuture<Object> future = Dmn1FuturePlaceholder.newVoidFuture();
        plumber.runWithMutex("newBot", new Runnable() {
            @Override
            public void run() {
                plumber.rolloutBots(nodesToUse, workrateReporting);
            }
        });
        dmnFuturePlaceholder.addTask(future);
        taskTracker.addTask(future);
        return future;
    }

    @Override
    public DmnFuture<Collection<NodeId>> newBot(int count) {
        // Uses ANY as the account and location when the caller gives none.
        return newBot(count, CloudProviderAccountAndLocationId.ANY);
    }

    @Override
    public DmnFuture<Object> stopBotActivity(NodeId node) {
        return stopBotActivity(Collections.singleton(node));
    }

    @Override
    public DmnFuture<Object> stopBotActivity(final Collection<NodeId> nodes) {
        final DmnFuture<Object> future = Dmn1FuturePlaceholder.newVoidFuture();
        plumber.runWithMutex("newBot", new Runnable() {
            @Override
            public void run() {
                plumber.stopBotActivity(nodes);
            }
        });
        dmnFuturePlaceholder.addTask(future);
        taskTracker.addTask(future);
        return future;
    }

    @Override
    public DmnFuture<?> findFuture(TaskId id) {
        return taskTracker.findTask(id);
    }


}
