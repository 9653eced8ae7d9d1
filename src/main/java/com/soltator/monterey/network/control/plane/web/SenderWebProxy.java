/*
 * Delivers a Message to a NodeId by serialising it to bytes in memory and posting the bytes as a
 * multipart request to /root/sender/send. Serialisation finishes before the request is built, so
 * an IOException at that stage aborts the send as an unchecked exception and nothing is posted.
 */
package com.soltator.monterey.network.control.plane.web;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessageSerialisation;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeMessageWriter;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.client.WebApiClient;
import com.soltator.util.web.client.WebProxyUtil;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides the web-equivalent of the plane's sender node, 
 * which sits at /root/sender
 * 
 */
public class SenderWebProxy implements NodeMessageWriter {

    private static final Logger LOG = Loggers.getLogger(SenderWebProxy.class);
    
    private final Gson gson;
    private final WebProxyUtil util;

    public SenderWebProxy (String url, Gson gson, CredentialsConfig credentials) {
        this.gson = gson;
        this.util = new WebProxyUtil(url, gson, credentials);
    }

    @Override
    public void sendMessage(Message msg, NodeId node) {
        // The isLoggable guard avoids building the concatenated log text when FINE logging is off.
        if (LOG.isLoggable(Level.FINE)) LOG.fine("SenderWebProxy.send("+msg+", "+node+")");
        
        ByteArrayOutputStream messageStream = new ByteArrayOutputStream();
        try {
            BasicMessageSerialisation msgSerializer = new BasicMessageSerialisation();
            msgSerializer.writeMessage(msg, messageStream);
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }

        // A multipart request carries the binary message bytes next to the node, which goes as
        // JSON text.
        WebApiClient.WebApiMultiPartRequest request = new WebApiClient.WebApiMultiPartRequest("/root/sender/send");
        request.addParameter("node", gson.toJson(node));
        request.addParameter("message", messageStream);
        util.post(request);
    }
}
