/*
 * Supplies no custom parameters: both getters return null for any bot or segment id, and
 * initialize leaves the bot set untouched.
 */
package com.soltator.monterey.network.bot;

import com.soltator.monterey.bot.BotSetup;

import java.io.Serializable;

/**
 * A simple default implementation.
 */
public class DefaultBotSetup implements BotSetup {

    @Override
    public Serializable getAppCustomBotParameter(String botId) {
        return null;
    }

    @Override
    public Serializable getAppCustomBotSegmentParameter(String botId, String segmentId) {
        return null;
    }

    @Override
    public void initialize(BotSet botSet) {
    }
}
