package com.soltator.monterey.bot;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.node.api.NodeId;

/**
 * Simple configuration for a bot. I.e. the configuration defined statically on the bot entity.
 * 
 * This does not include runtime state, for example has the bot been reservered yet, is it working, etc.
 */
public class BotConfiguration {

    /**
     * The only non-final field, because setBotDisplayName can rename the bot after construction.
     * Everything else is fixed once built.
     */
    private String botNiceName;
    private final boolean isBot;
    private final NodeId contactAddress;
    private final NodeRecord nodeRecord;
    private final String botId;

    public BotConfiguration(String botId, String botNiceName, boolean isBot, NodeId contactAddress, NodeRecord nodeRecord) {
        this.botId = botId;
        this.botNiceName = botNiceName;
        this.isBot = isBot;
        this.contactAddress = contactAddress;
        this.nodeRecord = nodeRecord;
    }

    /**
     * @return The bot's node address.
     */
    public NodeId getAddress() {
        return contactAddress;
    }

    /**
     * @return The bot's unique ID.
     */
    public String getBotId() {
        return botId;
    }

    /**
     * @return The bot's name.
     */
    public String getBotDisplayName() {
        return botNiceName;
    }

    public boolean isBot() {
        return isBot;
    }

    /**
     * @return the node record of the bot's location.
     */
    public NodeRecord getNodeRecord() {
        return nodeRecord;
    }

    /**
     * @return The bot's active location, using the active location. (Equivalent to calling {@code getNodeRecord().getMontereyActiveLocation()}), or null if there is no node record.
     */
    public MontereyActiveLocation getLocation() {
        // With no node record there is no location, so this returns null rather than failing on
        // the call below.
        if (getNodeRecord() == null) return null;
        return getNodeRecord().getMontereyActiveLocation();
    }

    /**
     * Package-private, so only classes in the bot package can rename a bot.
     */
    void setBotDisplayName(String newName) {
        botNiceName = newName;
    }

    @Override
    public String toString() {
        // Format is "<class>[<botId>;<displayName>@<address>]". Null fields print as "null".
        return getClass().getName()+"["+getBotId()+";"+getBotDisplayName()+"@"+getAddress()+"]";
    }
}
