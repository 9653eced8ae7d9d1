/*
 * Callbacks a segment bean receives when it is resumed or suspended.
 */
package com.soltator.monterey.servicebean.api;

import com.soltator.util.annotation.StagingApi;

@StagingApi
public interface SuspendableBean {

	public void resume();
	
	public void suspend();
	
}
