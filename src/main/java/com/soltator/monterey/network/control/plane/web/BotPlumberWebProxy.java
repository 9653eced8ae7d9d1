/*
 * Client-side implementation of the bot-management async interface that forwards each call to a
 * "/root/botController/..." endpoint. Plain arguments are JSON-encoded into request parameters.
 * Bot behaviours are serialized into a binary multipart payload through writeObjectToStream. Calls
 * that start server tasks get a TaskId back and return the base class's polling future, while
 * setTime and getTime complete synchronously.
 */
package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1BotPlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.client.WebApiClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BotPlumberWebProxy extends AbstractWebProxy implements Dmn1BotPlumberInternalAsync {
    
    private final Type taskIdType = TaskId.class;
    private final Type cdmClockType = CdmClock.class;
    
    /**
     * TypeToken keeps the generic List<NodeId> type so that Gson can decode the ids of the created
     * bots from the task result.
     */
    private final Type nodeIdCollectionType = new TypeToken<List<NodeId>>() {}.getType();
    
    public BotPlumberWebProxy(String url, Gson gson, CredentialsConfig config) {
        super(url, gson, config);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newBot(int count) {
        // Delegates with CloudProviderAccountAndLocationId.ANY, so the caller places no constraint
        // on account or location.
        return newBot(count, CloudProviderAccountAndLocationId.ANY);
    }
    
    @Override
    public DmnFuture<Collection<NodeId>> newBot(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        // Location and account are sent as separate JSON parameters, and the returned future
        // resolves to the ids of the new bots.
        Map<String,String> parameters = new LinkedHashMap<String,String>();
        parameters.put("count", gson.toJson(count));
        parameters.put("location", gson.toJson(accountAndLocationId.getLocationId()));
        parameters.put("account", gson.toJson(accountAndLocationId.getAccountId()));
        TaskId id = util.post("/root/botController/rolloutBots", parameters, taskIdType);
        return newFuture(id, nodeIdCollectionType);
    }

    @Override
    public DmnFuture<Object> newBot(Collection<NodeId> nodes, long workrateReportingPeriod) {
        // Posts to the same endpoint as the count-based variant but sends node and period
        // parameters, and the future yields no value.
        Map<String,String> parameters = new LinkedHashMap<String,String>();
        parameters.put("nodes", gson.toJson(nodes));
        parameters.put("period", gson.toJson(workrateReportingPeriod));
        TaskId id = util.post("/root/botController/rolloutBots", parameters, taskIdType);
        return newVoidFuture(id);
    }

    @Override
    public void setTime(CdmClock newClock) {
        Map<String,String> parameters = Collections.singletonMap("clock", gson.toJson(newClock));
        // A null Type means the response body is not decoded.
        util.post("/root/botController/setTime", parameters, (Type)null);
    }

    @Override
    public CdmClock getTime() {
        return util.query("/root/botController/getTime", cdmClockType);
    }

    @Override
    public DmnFuture<Object> stopBotActivity(NodeId node) {
        // Wraps the single node in a one-element set and reuses the collection variant.
        return stopBotActivity(Collections.singleton(node));
    }

    @Override
    public DmnFuture<Object> stopBotActivity(Collection<NodeId> nodes) {
        Map<String,String> parameters = Collections.singletonMap("nodes", gson.toJson(nodes));
        TaskId id = util.post("/root/botController/stopClientActivity", parameters, taskIdType);
        return newVoidFuture(id);
    }

    @Override
    public DmnFuture<Object> configureBot(NodeId bots, BotBehaviour<?, ?> behaviour) {
        return configureBots(Collections.singleton(bots), behaviour);
    }

    @Override
    public DmnFuture<Object> configureBots(Collection<NodeId> bots, BotBehaviour<?, ?> behaviour) {
        // An empty collection returns a completed future under a newly generated local TaskId and
        // sends no request. Because this check comes before the null check, a null behaviour is
        // accepted when there are no bots.
        if (bots.isEmpty()) {
            return newDoneFuture(TaskId.Factory.newId(), null);
        }
        if (behaviour == null) {
            throw new NullPointerException("Bot configuration behaviour must not be null");
        }

        // The behaviour is sent as a binary part, while the node ids go as JSON text in the same
        // multipart request.
        ByteArrayOutputStream messageStream = writeObjectToStream(behaviour);

        WebApiClient.WebApiMultiPartRequest request = new WebApiClient.WebApiMultiPartRequest("/root/botController/configureBots");
        request.addParameter("nodes", gson.toJson(bots));
        request.addParameter("payload", messageStream);
        
        TaskId id = util.post(request, taskIdType);
        return newVoidFuture(id);
    }

    @Override
    public DmnFuture<Object> configureAllBots(BotBehaviour<?, ?> behaviour) {
        if (behaviour == null) {
            throw new NullPointerException("Bot configuration behaviour must not be null");
        }

        ByteArrayOutputStream messageStream = writeObjectToStream(behaviour);

        // Sends only the payload; there is no node list, because the endpoint targets every bot.
        WebApiClient.WebApiMultiPartRequest request = new WebApiClient.WebApiMultiPartRequest("/root/botController/configureAllBots");
        request.addParameter("payload", messageStream);

        TaskId id = util.post(request, taskIdType);
        return newVoidFuture(id);
    }
    
    @Override
    public DmnFuture<?> findFuture(TaskId task) {
        // Looking up a future by TaskId is not supported by this proxy and always throws.
        throw new UnsupportedOperationException();
    }
}
