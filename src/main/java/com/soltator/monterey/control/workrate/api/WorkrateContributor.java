package com.soltator.monterey.control.workrate.api;

import java.util.Collection;

/**
 * Supplies named workrate items to a node's periodic report, and a preview of what the next period
 * should look like.
 */
public interface WorkrateContributor {

	/**
	 * Adds items to the given set, representing the node's workrate for the reporting period about to expire.
	 */
	public void contributeWorkrateItems(WorkrateReport report);

	/**
	 * Peeks the expected workrate for the *next* reporting period.
	 */
	public Collection<WorkrateItem> peekWorkrateItems();
}
