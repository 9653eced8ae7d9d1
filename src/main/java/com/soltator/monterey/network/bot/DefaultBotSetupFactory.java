/*
 * Hands out a new DefaultBotSetup on every call, so callers never share an instance.
 */
package com.soltator.monterey.network.bot;

import com.soltator.monterey.bot.BotSetup;

/**
 * A simple default implementation.
 */
public class DefaultBotSetupFactory implements BotSetup.BotSetupFactory {

    @Override
    public BotSetup newBotSetupInstance() {
        return new DefaultBotSetup();
    }

}
