/*
 * Communications that can also subscribe to and unsubscribe from named topics, and publish a
 * message to a topic.
 */
package com.soltator.monterey.comms.api;

import java.util.Collection;

public interface PubSubCommunications extends Communications {

    public void addSubscriptions(Collection<String> topics, Collection<? extends Address> prevSubscription);
    public void removeSubscriptions(Collection<String> topics, Collection<? extends Address> prevSubscription);

    public void publish(String topic, Address remoteInstanceId, Message message);
}
