package com.soltator.monterey.servicebean.api;

import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpoint;

/**
 * Bot to be used with a service-bean client gateway.
 * 
 * 
 * @see BeanLppClientGateway#addBot(ServiceBeanBot)
 */
public interface ServiceBeanBot {

	/**
	 * Will be called on initialisation of the client gateway.
	 */
	public void init(MontereyNetworkEndpoint endpoint);
	
	/**
	 * Asks the bot to make one request to the named segment.
	 */
	public void doRequest(String segment);
	
	/**
	 * Will be called on shutdown of the client gateway.
	 */
	public void shutdown();
}
