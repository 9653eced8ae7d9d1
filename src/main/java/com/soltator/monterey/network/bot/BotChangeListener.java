package com.soltator.monterey.network.bot;

/**
 * to watch for changes to the configurations which were passed to 
 * the bot set, and to the expected behaviour of the bots based
 * on what has been passed; this does not include actual behaviour
 */
public interface BotChangeListener {

	public void onAdded(String botId);

	/**
	 * Proposals and applications arrive as separate calls. Applied carries no parameters.
	 */
	public void onBehaviourChangeProposed(Object parameters);
	
	public void onBehaviourChangeApplied();
	
	public void onRemoved(String botId);

}
