/*
 * Broker address made of a URL and an id, which can be written as a single space-separated string
 * and parsed back. Two addresses are equal only when both URL and id match, and the hash code
 * combines both.
 */
package com.soltator.monterey.activemq.comms;

import com.soltator.monterey.comms.api.BrokerAddress;
import com.soltator.util.javalang.StringConstructible;

public class ActiveMqBrokerAddress implements BrokerAddress, StringConstructible {

	private static final long serialVersionUID = 9130457531485869294L;
	
	private final String url;
	private final String id;
	
	public ActiveMqBrokerAddress(String url, String id) {
		if (url==null || "".equals(url)) throw new IllegalArgumentException("URL portion of address must not be null or empty");
		this.url = url;
		this.id = id;
	}
	
	public ActiveMqBrokerAddress(String representation) {
		if (representation == null) throw new NullPointerException("Address representation must not be null");

		String[] fields = representation.split(" ");
		if ("".equals(fields[0])) throw new IllegalArgumentException("URL portion of address must not be empty");
		
		url = fields[0];
		id = (fields.length == 1) ? url : fields[1];
	}


	public String getBrokerUrl() {
		return url;
	}


	@Override
	public int hashCode() {
		return url.hashCode() * 37 + id.hashCode();
	}
	
	@Override
	public boolean equals(Object other) {
		return (other instanceof ActiveMqBrokerAddress) && url.equals(((ActiveMqBrokerAddress)other).url) && id.equals(((ActiveMqBrokerAddress)other).id);
	}
	
	@Override
	public String toString() {
		return url + " " + id;
	}

	/**
	 * Produces the form the string constructor reads back, so the round trip holds when neither
	 * part contains a space.
	 */
	public String getConstructionString() {
		return url + " " + id;
	}
}
