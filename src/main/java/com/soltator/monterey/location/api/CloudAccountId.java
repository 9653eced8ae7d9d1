package com.soltator.monterey.location.api;

import com.soltator.util.annotation.StagingApi;

/**
 * Identifies an account within one cloud; only getId is meant to be unique there.
 */
@StagingApi
public interface CloudAccountId {

	/** Unique identifier within the cloud of this account; e.g. name of the user or organisation */
	public String getId();
	
	/** Convenience for display purposes, of the id, user's real name, or organisation's display name/abbreviation */
	public String getDisplayName();

}
