/*
 * Immutable bundle of a segment's name, its serialized processor state and its metric handover
 * state. It can only be built through three factories: empty start, handover from a transfer
 * record, or promotion from given values.
 */
package com.soltator.monterey.network.m;

import com.soltator.monterey.network.basic.Dmn1MessageFactory;

import java.io.Serializable;

public class SegmentProcessorState {

	public static SegmentProcessorState emptyState(String segment) {
		// An empty state has a null segment state and the shared EMPTY metric state, never a null
		// metric state.
		return new SegmentProcessorState(segment, null, MetricHandoverState.EMPTY);
	}
	
	public static SegmentProcessorState handoverState(Dmn1MessageFactory.StateTransferRecord record) {
		// All three parts are read from the transfer record, so the handed-over metric properties
		// travel with the segment state.
		return new SegmentProcessorState(record.getSegment(), record.getState(), record.getMetricState());
	}
	
	public static SegmentProcessorState promotionState(String segment, Serializable segmentState, MetricHandoverState metricState) {
		return new SegmentProcessorState(segment, segmentState, metricState);
	}

	/**
	 * The constructor is private, so each instance comes from one of the factories above.
	 */
	private SegmentProcessorState(String segment, Serializable segmentState, MetricHandoverState metricState) {
		this.segment = segment;
		this.segmentState = segmentState;
		this.metricState = metricState;
	}
	
	public final String segment;
	public final Serializable segmentState;
	public final MetricHandoverState metricState;
}
