/*
 * Client-side gateway that forwards every private and public message to a ProxyClientGateway, and
 * also to a ProxyingLppServer while proxying is enabled. It also drives a set of bots, which reach
 * segment services through an endpoint backed by the same gateway. initialize starts the gateway
 * and the optional server and initialises any bots added earlier; bots added after it are
 * initialised straight away. Management messages pass bot behaviour or a demo clock to every bot.
 */
package com.soltator.monterey.servicebean.api;

import com.soltator.monterey.control.api.DemoClock;
import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpoint;
import com.soltator.monterey.servicebean.access.api.ProxyClientGateway;
import com.soltator.monterey.servicebean.access.proxied.ProxyingLppServer;
import com.soltator.monterey.servicebean.impl.ServiceBeanCdmUserBot;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class BeanLppClientGateway implements LppClientGateway, LppClientGateway.ManagementExtension {

	private static final Logger LOG = Loggers.getLogger(BeanLppClientGateway.class);
	
	/**
	 * Copy-on-write, so loops over the bots in initialize, shutdown and onManagementMessage can
	 * run while addBot adds to the list on another thread.
	 */
	private final Collection<ServiceBeanCdmUserBot> bots = new CopyOnWriteArrayList<ServiceBeanCdmUserBot>();
	
	private ClientGatewayContext context;

	private Object stateToResume;

	private ProxyingLppServer proxyingLppServer;

	private boolean supportsProxyingLpp = true;

	private final ProxyClientGateway gateway = new ProxyClientGateway.Factory().newClientGateway();
	
	/**
	 * start and shutdown do nothing because the gateway's lifecycle follows this class's own
	 * initialize and shutdown.
	 */
	private final MontereyNetworkEndpoint endpoint = new MontereyNetworkEndpoint() {
		@Override
		public <T> T getService(Class<T> type, String segment, long serviceCallsTimeoutInMillis) {
			return gateway.getService(type, segment, serviceCallsTimeoutInMillis);
		}
		@Override
		public void start() {
		}
		@Override
		public void shutdown() {
		}
	};
	
	public void setSupportsProxyingLpp(boolean val) {
		this.supportsProxyingLpp = val;
		// Before initialize, only the flag is stored and initialize acts on it later. Afterwards,
		// the server is created or shut down at once, reusing the state that initialize saved.
		if (context != null) {
			if (supportsProxyingLpp) {
				proxyingLppServer = new ProxyingLppServer();
				proxyingLppServer.initialize(context, stateToResume);
			} else {
				if (proxyingLppServer != null) {
					proxyingLppServer.shutdown();
					proxyingLppServer = null;
				}
			}
		}
	}
	
	public <T> void addBot(ServiceBeanBot bot) {
		addBot(bot, StringUtils.makeRandomId(8));
	}
	
	@SuppressWarnings("rawtypes")
	public <T> void addBot(ServiceBeanBot bot, String botName) {
		if (bot == null || botName == null) throw new NullPointerException("Must not be null: bot="+bot+"; name="+botName);
		
		for (ServiceBeanCdmUserBot b : bots) {
			if (b.getBotName().equals(botName)) {
				throw new IllegalArgumentException("Bot with name "+botName+" already exists; not registering "+bot);
			}
		}
		
		ServiceBeanCdmUserBot wrappedBot = new ServiceBeanCdmUserBot(bot);
		// Without a context the bot cannot be initialised yet; initialize does this later for
		// every bot in the list.
		if (context != null) {
			wrappedBot.init(botName, endpoint, this, context);
		}
		
		bots.add(wrappedBot);
	}
	
	@Override
	public void initialize(ClientGatewayContext context, Object stateToResume) {
		this.context = context;
		this.stateToResume = stateToResume;
		
		gateway.initialize(context, stateToResume);
		
		if (supportsProxyingLpp) {
			proxyingLppServer = new ProxyingLppServer();
			proxyingLppServer.initialize(context, stateToResume);
		}
		
		for (ServiceBeanCdmUserBot bot : bots) {
			// Bots added before initialize are given a fresh random 8-character name here.
			bot.init(StringUtils.makeRandomId(8), endpoint, this, context);
		}
	}

	@Override
	public Serializable shutdown() {
		gateway.shutdown();
		
		if (proxyingLppServer != null) proxyingLppServer.shutdown();
		
		for (ServiceBeanCdmUserBot bot : bots) {
			bot.shutdown();
		}
		// Returns null, so no gateway or bot state is carried into a later initialize.
		return null;
	}

	@Override
	public void onPrivateMessage(String userRef, String segment, Object data) {
		gateway.onPrivateMessage(userRef, segment, data);

		if (proxyingLppServer != null) proxyingLppServer.onPrivateMessage(userRef, segment, data);
	}

	@Override
	public void onPublicMessage(String segment, Object data) {
		gateway.onPublicMessage(segment, data);

		if (proxyingLppServer != null) proxyingLppServer.onPublicMessage(segment, data);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onManagementMessage(Object data) {
		if (data instanceof BotBehaviour) {
			for (ServiceBeanCdmUserBot bot : bots) {
				bot.setBotParameters((BotBehaviour)data);
			}
			
		} else if (data instanceof DemoClock) {
			for (ServiceBeanCdmUserBot bot : bots) {
				bot.setClock((DemoClock)data);
			}
		} else {
			LOG.warning("client ignoring management message " + data);
		}
	}
}
