package com.soltator.monterey.control.stats;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.util.condition.Filter;

/** Used to encapsulate statistics of a defined subgroup -- e.g. pods, POPs, availability zones */
public class NodeSubGroupActivityModelSet extends AbstractNodeGroupActivityModelSet {
	
	private AbstractNodeGroupActivityModelSet parent;
	private Filter<NodeRecord> nodeRecordFilter;
	
	public NodeSubGroupActivityModelSet(String name, AbstractNodeGroupActivityModelSet parent, Filter<NodeRecord> nodeRecordFilter) {
		super(name);
		this.parent = parent;
		this.nodeRecordFilter = nodeRecordFilter;
	}

	/**
	 * The filter decides membership only when a node is added or when the subgroup is first
	 * populated by its parent.
	 */
	@Override
	public boolean accepts(NodeRecord nr) {
		return nodeRecordFilter.accept(nr);
	}

	/** The parent group makes the predictive model for us. */
	@Override
    protected BasicNodeGroupActivityModel newPredictiveModel() {
		// Delegating to the parent means every subgroup predicts with the same kind of model as
		// the group it belongs to.
		return parent.newPredictiveModel();
	}
	
}
