package com.soltator.monterey.control.workrate.basic;

import com.soltator.monterey.control.workrate.api.WorkrateItem;

/**
 * Some basic implementation code, such as serialisation.
 * 
 * @see WorkrateItem
 */
public abstract class BasicWorkrateItem implements WorkrateItem {

	private static final long serialVersionUID = 6828109272730281604L;

	/**
	 * Used as the map key when the item is added to a report, so items with equal names replace
	 * each other.
	 */
	private String name;
	
	// protected and will need no-arg constructor for deserialisation
	protected BasicWorkrateItem() {
	}
	
	public BasicWorkrateItem(String name) {
		this.name = name;
	}
	
	@Override
	public String getName() {
		return name;
	}

}
