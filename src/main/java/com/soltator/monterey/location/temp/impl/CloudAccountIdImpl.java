/*
 * Value type naming a cloud account by a non-null id set through the public constructor, plus an
 * optional label for display. GSON may instead create it through the private constructor and fill
 * the fields itself, so equals, hashCode and toString all cope with a null id. NULL_ACCOUNT uses
 * an empty id.
 */
package com.soltator.monterey.location.temp.impl;

import com.soltator.monterey.location.api.CloudAccountId;

import java.io.Serializable;

/**
 * Identifies an account within one cloud. Equality and hash use the id alone; the display name is
 * for people only.
 */
public class CloudAccountIdImpl implements CloudAccountId, Serializable {

    private static final long serialVersionUID = 3192547701736420839L;

    /** Stands for "no account", e.g. for the null and root active locations. */
    public static final CloudAccountId NULL_ACCOUNT = new CloudAccountIdImpl("", "<none>");

    /**
     * Never null after the public constructor, but it may stay null when GSON builds the object
     * and no id is supplied.
     */
    private String id;
    private String displayName;

    public CloudAccountIdImpl(String id, String displayName) {
        if (id == null) throw new NullPointerException("id must not be null");
        this.id = id;
        this.displayName = displayName;
    }

    /**
     * GSON needs a no-argument constructor.
     */
    @SuppressWarnings("unused")
    private CloudAccountIdImpl() {
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Falls back to the id when no display name was given.
     */
    @Override
    public String getDisplayName() {
        return (displayName != null) ? displayName : id;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CloudAccountIdImpl)) return false;
        String otherId = ((CloudAccountIdImpl) obj).id;
        return (id == null) ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return (id == null) ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        // E.g. id "a1" with name "Prod" gives CloudAccount[a1 (Prod)], while a null name or one
        // equal to the id gives just CloudAccount[a1].
        return "CloudAccount["+id+(displayName != null && !displayName.equals(id) ? " ("+displayName+")" : "")+"]";
    }
}
