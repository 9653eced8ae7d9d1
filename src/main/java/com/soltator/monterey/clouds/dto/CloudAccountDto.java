/*
 * Serializable value object pairing a cloud account id with an optional provider id. equals and
 * hashCode use both fields, and a null provider id equals only another null.
 */
package com.soltator.monterey.clouds.dto;

import com.soltator.monterey.location.api.CloudAccountId;

import java.io.Serializable;

public class CloudAccountDto implements Serializable {

    private static final long serialVersionUID = 4616363053376640299L;

    private CloudAccountId account;
    
    private String providerId;

    public CloudAccountDto(CloudAccountId account, String providerId) {
        // The account is required because equals calls account.equals directly; the provider id
        // may be null.
        if (account == null) throw new NullPointerException("account must not be null");
        this.account = account;
        this.providerId = providerId;
    }
    
    @SuppressWarnings("unused")
    private CloudAccountDto() {
    }

    public CloudAccountId getAccount() {
        return account;
    }
    
    public String getProviderId() {
        return providerId;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((account == null) ? 0 : account.hashCode());
        result = prime * result + ((providerId == null) ? 0 : providerId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CloudAccountDto)) return false;
        
        CloudAccountDto other = (CloudAccountDto) obj;
        return account.equals(other.getAccount()) && (providerId != null ? providerId.equals(other.getProviderId()) : other.getProviderId() == null);
    }
}
