/*
 * Tracks the users reported online, keyed by user id, together with a staged and an applied
 * behaviour per bot, all guarded by this object's monitor. Users come in through addBot,
 * behaviours are staged by proposeBotBehaviour and moved into the applied map by
 * setScriptCandidateAsApplied. The node lifecycle callbacks remove every user whose address is the
 * node's, and their staged and applied behaviours with them. Each change is passed to the change
 * listeners only after the monitor is released, so a listener may call back into this object.
 */
package com.soltator.monterey.network.bot;

import com.soltator.monterey.bot.BotConfiguration;
import com.soltator.monterey.bot.BotSetup;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.basic.BasicNodeTypes;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.network.control.basic.AbstractDmnControlClientSession;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * The console's view of the bots (and users) online in the network, and of the behaviour each bot
 * is given. Behaviours are first proposed (staged as candidates) and then applied together.
 * Registered as a node-lifecycle listener, so that the bots of a released node, or of one reverted
 * to spare, are dropped.
 */
public class BotSetConfiguration<AppT, SegT> extends CdmControlClientAspects.NodeLifecycleAdapter implements BotSetup.BotSet {

    private static final Logger LOG = Loggers.getLogger(BotSetConfiguration.class);

    private final AbstractDmnControlClientSession session;
    private final BotSetup setup;
    /**
     * Keyed by user id, in arrival order; a second addBot for the same id replaces the
     * configuration but keeps the id's original place in getBots.
     */
    private final Map<String, BotConfiguration> bots = new LinkedHashMap<String, BotConfiguration>();
    private final Map<String, BotBehaviour<AppT, SegT>> candidateBehaviours = new LinkedHashMap<String, BotBehaviour<AppT, SegT>>();
    private final Map<String, BotBehaviour<AppT, SegT>> appliedBehaviours = new LinkedHashMap<String, BotBehaviour<AppT, SegT>>();
    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop is running,
     * and the loops need no lock.
     */
    private final List<BotChangeListener> listeners = new CopyOnWriteArrayList<BotChangeListener>();

    public BotSetConfiguration(AbstractDmnControlClientSession session, BotSetup setup) {
        this.session = session;
        this.setup = setup;
    }

    /**
     * Called once this is registered for node events: lets the bot setup choose from the bots.
     */
    public void postListenerRegistration() {
        // With no setup nothing is initialised; the set still records users and behaviours.
        if (setup != null) setup.initialize(this);
    }

    public void addBotChangeListener(BotChangeListener listener) {
        listeners.add(listener);
    }

    public void removeBotChangeListener(BotChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Records a user (bot or not) that came online at the given node.
     */
    public void addBot(String userId, boolean isBot, NodeId contactAddress, NodeRecord nodeRecord) {
        synchronized (this) {
            // The same user id fills both of the first two constructor arguments; a repeated id
            // overwrites the old entry and its listeners still get onAdded again.
            bots.put(userId, new BotConfiguration(userId, userId, isBot, contactAddress, nodeRecord));
        }
        LOG.fine("Bot online: "+userId+" at "+contactAddress+" (isBot="+isBot+")");
        // Notified outside the monitor, so a listener that reads getBots or getBotConfiguration
        // cannot deadlock with the poller's thread.
        for (BotChangeListener listener : listeners) {
            listener.onAdded(userId);
        }
    }

    @Override
    public synchronized Collection<String> getBots() {
        // A copy, so callers may iterate it while users are added or removed.
        return new ArrayList<String>(bots.keySet());
    }

    /**
     * @return null if the bot is unknown
     */
    @Override
    public synchronized BotConfiguration getBotConfiguration(String botId) {
        return bots.get(botId);
    }

    /**
     * Stages a behaviour for the bot, to be sent when the candidates are applied.
     */
    public void proposeBotBehaviour(String botId, BotBehaviour<AppT, SegT> behaviour) {
        synchronized (this) {
            // A later proposal for the same bot replaces the earlier staged one; nothing is
            // applied until setScriptCandidateAsApplied.
            candidateBehaviours.put(botId, behaviour);
        }
        for (BotChangeListener listener : listeners) {
            listener.onBehaviourChangeProposed(behaviour);
        }
    }

    /**
     * @return the behaviour last applied for the bot, or null if none
     */
    public synchronized BotBehaviour<AppT, SegT> getBotBehaviourApplied(String botId) {
        return appliedBehaviours.get(botId);
    }

    /**
     * Makes the staged behaviours the applied ones.
     */
    public void setScriptCandidateAsApplied() {
        synchronized (this) {
            // Example: candidates {a:X} and applied {a:W, b:Y} become applied {a:X, b:Y} with no
            // candidates; bots without a staged behaviour keep their applied one.
            appliedBehaviours.putAll(candidateBehaviours);
            candidateBehaviours.clear();
        }
        for (BotChangeListener listener : listeners) {
            listener.onBehaviourChangeApplied();
        }
    }

    @Override
    public void onNodeReleased(NodeRecord machine) {
        // A released node loses all its users whatever its type.
        removeBotsAt(machine.getAddress());
    }

    /**
     * Every change of a node's type comes as reverted (then rolled out unless spare), a repeated
     * roll-out too; as in the management node, a node's users go only when it turns spare.
     */
    @Override
    public void onNodeReverted(NodeRecord machine) {
        // A revert to any other type keeps the users, since a roll-out follows it.
        if (BasicNodeTypes.isSpare(machine)) removeBotsAt(machine.getAddress());
    }

    private void removeBotsAt(NodeId node) {
        // Without an address no user can be matched, so nothing is removed.
        if (node == null) return;
        List<String> removed = new ArrayList<String>();
        synchronized (this) {
            // Removal goes through the iterator to avoid a ConcurrentModificationException; the
            // bot's staged and applied behaviours go with it, so a user that comes back starts
            // with none.
            for (Iterator<Map.Entry<String, BotConfiguration>> iter = bots.entrySet().iterator(); iter.hasNext();) {
                Map.Entry<String, BotConfiguration> entry = iter.next();
                if (node.equals(entry.getValue().getAddress())) {
                    iter.remove();
                    candidateBehaviours.remove(entry.getKey());
                    appliedBehaviours.remove(entry.getKey());
                    removed.add(entry.getKey());
                }
            }
        }
        // One onRemoved per removed user per listener, raised after the monitor is released.
        for (String botId : removed) {
            for (BotChangeListener listener : listeners) {
                listener.onRemoved(botId);
            }
        }
    }

    @Override
    public String toString() {
        // getBots takes the monitor, so toString briefly locks this object.
        return getClass().getSimpleName()+"["+session+"; bots="+getBots()+"]";
    }
}
