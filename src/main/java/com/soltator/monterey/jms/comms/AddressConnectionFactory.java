/*
 * Maps a broker address to the JMS ConnectionFactory that JmsComms uses to open its one connection
 * per broker.
 */
package com.soltator.monterey.jms.comms;

import com.soltator.monterey.comms.api.Address;

import javax.jms.ConnectionFactory;

/**
 * Gives the JMS connection factory for the broker at a given address. Implementations reject
 * addresses of a kind they don't know with IllegalArgumentException.
 */
public interface AddressConnectionFactory {

    ConnectionFactory getConnectionFactoryForAddress(Address address);

}
