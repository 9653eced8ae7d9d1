/*
 * Builds a node record typed as a satellite bot and registers one bot against it. It then calls
 * the lifecycle callbacks by hand, changing only the record's node type between rounds.
 */
package com.soltator.monterey.network.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collections;

import org.junit.Test;

/**
 * The bot set keeps a node's bots through the reverted-and-rolled-out pair every type change of the
 * node comes as (a bot node's roll-out is reported twice), and drops them once the node is spare.
 */
public class BotSetConfigurationTest {

    @Test
    public void testBotsStayWhileTheirNodeIsRolledOutAndGoWhenItIsSpare() {
        NodeId node = new BasicNodeId(new SocketAddress("127.0.0.1:40001"));
        NodeRecord record = new NodeRecord("session", "bot", node, (MontereyActiveLocation) null);
        record.setNodeType(Dmn1NodeType.SATELLITE_BOT.toLegacyType());
        // Both constructor arguments are null; only addBot, the callbacks and getBots are used.
        BotSetConfiguration<Object, Object> bots = new BotSetConfiguration<Object, Object>(null, null);
        bots.addBot("bot1", true, node, record);

        // The revert comes before the roll-out, and with the type still satellite bot the bot must
        // survive the revert.
        bots.onNodeReverted(record);
        bots.onNodeRolledOut(record);
        assertEquals(Collections.singletonList("bot1"), bots.getBots());

        // Changing the type on the same record means the next revert sees a spare node.
        record.setNodeType(Dmn1NodeType.SPARE.toLegacyType());
        // No roll-out follows; the revert of a spare node is enough to remove the bot.
        bots.onNodeReverted(record);
        assertTrue(bots.getBots().isEmpty());
    }
}
