/*
 * Adapts a ServiceBeanBot to the AbstractCdmUserBot framework: each mediation request for a
 * segment becomes a call to bot.doRequest with that segment's id. When a public doRequest method
 * on the bot class carries SupportsMultiThreaded, calls are handed to a cached thread pool so
 * requests can overlap; otherwise they run on the calling thread. init must be called to
 * initialize the bot and the base class. shutdown stops trading, shuts the bot down and interrupts
 * the pool threads.
 */
package com.soltator.monterey.servicebean.impl;

import com.soltator.monterey.network.api.ClientGatewayContext;
import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.bot.AbstractCdmUserBot;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpoint;
import com.soltator.monterey.servicebean.annotation.SupportsMultiThreaded;
import com.soltator.monterey.servicebean.api.ServiceBeanBot;
import com.soltator.util.Loggers;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceBeanCdmUserBot extends AbstractCdmUserBot<Object, Object> {

    private static final Logger LOG = Loggers.getLogger(ServiceBeanCdmUserBot.class);

    private ServiceBeanBot bot;

    /**
     * Fixed once in the constructor from the bot's class and never recomputed.
     */
    private boolean supportMultiThreaded;

    /**
     * Used only when supportMultiThreaded is true; shutdown calls shutdownNow on it.
     */
    ExecutorService botMessagingThreadPool = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread( Runnable r ) {
            return CloudsoftThreadFactory.createThread("ServiceBeanCdmUserBot.makeMediationRequest-Thread-", r, false);
        }
    });

    public ServiceBeanCdmUserBot(ServiceBeanBot bot) {
        this.bot = bot;
        this.supportMultiThreaded = deduceIfSupportsMultiThreaded();
    }

    
    /**
     * Every public method named doRequest is checked, because several overloads may share the
     * name; one annotated overload is enough to turn on threading for all requests.
     */
    private boolean deduceIfSupportsMultiThreaded() {
        boolean supportMultiThreaded = false;
        //tread carefully here, multiple method signatures can have same name
        for (Method method : bot.getClass().getMethods()) {
            if ("doRequest".equals(method.getName()) && method.getAnnotation(SupportsMultiThreaded.class) != null) {
                supportMultiThreaded = true;
                break;
            }
        }
        return supportMultiThreaded;
    }

    @Override
    public void makeMediationRequest(final BotBehaviour.BotSegmentBehaviour<Object> segment, Object appCustomBotParameters) throws InterruptedException {
        try {
            // In threaded mode this returns as soon as the task is queued. After shutdown, execute
            // throws RejectedExecutionException, which the RuntimeException handler below logs.
            if (supportMultiThreaded) {
                botMessagingThreadPool.execute(new Runnable() {
                    public void run() {
                        try {
                            bot.doRequest(segment.getSegmentId());
                        } catch (RuntimeInterruptedException e) {
                            // bit risky, but if the threadpool has been shut down then a RuntimeInterruptedException is par for the course
                            if (botMessagingThreadPool.isShutdown()) {
                                LOG.fine("Dropped RuntimeInterruptedException as threadpool has shutdown");
                            }
                        }

                    }
                });
            } else {
                bot.doRequest(segment.getSegmentId());
            }
        } catch (RuntimeInterruptedException e) {
            // Rethrown before the general handler so that an interrupt is not logged and swallowed
            // as an ordinary error.
            throw e;
        } catch (RuntimeException e) {
            // catch, but don't explode the system if error on CDM
            LOG.log(Level.WARNING, "Error executing request for " + segment.getSegmentId(), e);
        }
    }

    /**
     * The bot receives the endpoint before the base class is initialized with the name, processor
     * and context.
     */
    public void init(String botName, MontereyNetworkEndpoint endpoint, LppClientGateway processor, ClientGatewayContext context) {
        bot.init(endpoint);
        super.initializeBot(botName, processor, context);
    }

    /**
     * Calls stopTrading first, then shuts the bot down, then shutdownNow interrupts pool threads
     * still in doRequest; the RuntimeInterruptedException that may follow is dropped inside run.
     */
    public void shutdown() {
        super.stopTrading();
        bot.shutdown();
        botMessagingThreadPool.shutdownNow();
    }
}
