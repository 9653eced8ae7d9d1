/*
 * Declares the three counts every mediation workrate item exposes, plus marker subtypes for
 * mediator totals and per-segment items. It also builds segment item names.
 */
package com.soltator.monterey.network.m;

import com.soltator.monterey.control.workrate.api.WorkrateItem;

import java.text.MessageFormat;

public interface MediationWorkrateItem extends WorkrateItem {

	public interface MediatorTotalWorkrateItem extends MediationWorkrateItem {
		public static final String NAME = "MediatorTotalWorkrate";
	}

	public interface SegmentWorkrateItem extends MediationWorkrateItem {
		public String getSegmentName();
	}

	public class MediationWorkrateItemNames {
		private static final String SEGMENT_WORKRATE_NAME_PREFIX = "SegmentMediationWorkrate";
		private static final String SEGMENT_WORKRATE_NAME_FORMAT = SEGMENT_WORKRATE_NAME_PREFIX+":{0}";

		/**
		 * MessageFormat substitutes seg for {0}. For example, "orders" gives
		 * "SegmentMediationWorkrate:orders", and a null segment gives
		 * "SegmentMediationWorkrate:null".
		 */
		public static String nameForSegment(String seg) {
			return MessageFormat.format(SEGMENT_WORKRATE_NAME_FORMAT, seg);
		}
	}

	double getReceivedRequestCount();
	double getSentResponseCount();
	double getSentBroadcastCount();

}
