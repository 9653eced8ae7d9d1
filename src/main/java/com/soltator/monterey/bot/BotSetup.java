package com.soltator.monterey.bot;

import java.io.Serializable;
import java.util.Collection;

/**
 * Per-bot setup. initialize gets the whole set of bots, so one setup can refer to others by their
 * ids.
 */
public interface BotSetup {
    
    /** 
     * Initializes self based on the other set of bots. For example, this can be used to link
     * up bots (one dropping content on the other, etc.
     */
    public void initialize(BotSet otherBotChoices);

    public Serializable getAppCustomBotParameter(String key);

    public Serializable getAppCustomBotSegmentParameter(String key, String segment);


    public static interface BotSetupFactory {
        public BotSetup newBotSetupInstance();
    }

    public static interface HasBotSetup {
        public BotSetup getBotSetup();
    }

    /**
     * Bots are listed by id string, and getBotConfiguration looks one up by such an id.
     */
    public static interface BotSet {
        public Collection<? extends String> getBots();
        public BotConfiguration getBotConfiguration(String botId);
    }

}
