package com.soltator.monterey.network.control.wipapi;

import com.soltator.util.exception.WorkInProgressException;

/**
 * TODO configuring of this will be complicated - use separate config object?
 * Also support Policy based on anomaly detection! (What about "warmup"?) 
 */
public interface WorkrateReporting {

	/**
	 * A class nested in an interface is implicitly public and static, so no instance is needed.
	 */
	public class Factory {
		public static WorkrateReporting fixedRate(long periodMillis) {
			throw new WorkInProgressException();
		}
	}
}
