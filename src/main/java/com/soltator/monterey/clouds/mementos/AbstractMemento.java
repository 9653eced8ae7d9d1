/*
 * Base state for cloud accounts, environments and networks that is written out and read back. It
 * holds a required id and an optional display name. Subclasses decide whether an instance is kept
 * across restarts.
 */
package com.soltator.monterey.clouds.mementos;

import java.io.Serializable;

/**
 * State of a cloud account, environment or network, kept so it can be stored and restored. The
 * display name defaults to the id.
 */
public abstract class AbstractMemento implements Serializable {

    private static final long serialVersionUID = 2043920717935361128L;

    private String id;

    private String displayName;

    /**
     * For GSON, through the subclasses' no-argument constructors.
     */
    protected AbstractMemento() {
    }

    public AbstractMemento(String id) {
        // Only the no-argument constructor can leave the id null.
        if (id == null) throw new NullPointerException("id must not be null");
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        // An unset name falls back to the id. For example, id "acc-1" with no name gives "acc-1",
        // and calling setDisplayName(null) brings the fallback back.
        return (displayName != null) ? displayName : id;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Whether the thing this describes is not to be kept across restarts; false unless a subclass
     * says otherwise.
     */
    public boolean isTransient() {
        return false;
    }
}
