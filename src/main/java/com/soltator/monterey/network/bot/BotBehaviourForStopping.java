/*
 * An inactive behaviour whose zero rate makes a bot idle instead of sending requests.
 */
package com.soltator.monterey.network.bot;

public class BotBehaviourForStopping extends BotBehaviour<Object, Object> {

	private static final long serialVersionUID = 3850364860986112358L;

	public BotBehaviourForStopping() {
		super(0.0, BotVarianceConstant.INSTANCE);
	}
}
