/*
 * Collects workrate items for a report from registered contributors and from a property map.
 * Properties may be seeded from a MetricHandoverState and exported again through getHandoverState.
 * The report path and the peek path both visit contributors in registration order and then append
 * one properties item under the configured name. The lists are built on concurrent collections, so
 * registration and property changes can run alongside reporting.
 */
package com.soltator.monterey.network.m;

import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.PropertiesWorkrateItem;
import com.soltator.monterey.network.api.MetricSupport;
import com.soltator.util.collections.CollectionsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MetricSupportImpl implements MetricSupport, WorkrateContributor {
	
	/**
	 * Copy-on-write lets iteration in contributeWorkrateItems and peekWorkrateItems run over a
	 * snapshot while contributors register or unregister.
	 */
	private final List<WorkrateContributor> contributors = new CopyOnWriteArrayList<WorkrateContributor>();
	/**
	 * ConcurrentHashMap rejects null keys and values, so setProperty with a null key or value
	 * throws NullPointerException.
	 */
	private final Map<String,String> properties = new ConcurrentHashMap<String,String>();
	private final String propertiesItemName;
	
	public MetricSupportImpl(String propertiesItemName) {
		this.propertiesItemName = propertiesItemName;
	}
	
	public MetricSupportImpl(MetricHandoverState handoverState, String propertiesItemName) {
		// Handed-over properties are copied in first; later setProperty calls can overwrite them.
		this.properties.putAll(handoverState.getProperties());
		this.propertiesItemName = propertiesItemName;
	}
	
	@Override
	public void setProperty(String key, String val) {
		properties.put(key, val);
	}

	@Override
	public void clearProperty(String key) {
		properties.remove(key);
	}

	@Override
	public void registerWorkrateContributor(WorkrateContributor contributor) {
		contributors.add(contributor);
	}

	@Override
	public void unregisterWorkrateContributor(WorkrateContributor contributor) {
		contributors.remove(contributor);
	}
	
	@Override
	public void contributeWorkrateItems(WorkrateReport report) {
		for (WorkrateContributor contributor : contributors) {
			contributor.contributeWorkrateItems(report);
		}
		// An empty property map adds no properties item at all, rather than an empty one.
		if (!properties.isEmpty()) {
			// The properties are copied so that the item does not change when the live map changes
			// after reporting.
			PropertiesWorkrateItem propsItem = new PropertiesWorkrateItem(propertiesItemName, CollectionsUtils.unmodifiableCopy(properties));
			report.addItem(propsItem);
		}
	}

	@Override
	public Collection<WorkrateItem> peekWorkrateItems() {
		Collection<WorkrateItem> result = new ArrayList<>();
		for (WorkrateContributor contributor : contributors) {
			result.addAll(contributor.peekWorkrateItems());
		}
		if (!properties.isEmpty()) {
			PropertiesWorkrateItem propsItem = new PropertiesWorkrateItem(propertiesItemName, CollectionsUtils.unmodifiableCopy(properties));
			result.add(propsItem);
		}
		return result;
	}
	
	/**
	 * The constructor of MetricHandoverState takes an unmodifiable copy, so the returned state is
	 * a snapshot of the properties at this moment.
	 */
	public MetricHandoverState getHandoverState() {
		return new MetricHandoverState(properties);
	}
}
