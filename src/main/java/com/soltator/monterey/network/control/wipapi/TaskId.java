/*
 * Serializable task identifier wrapping a non-null string; equality, hash code and toString all
 * use that string. Instances come only from Factory, either from StringUtils.makeRandomId(8) or
 * from an existing id string, and a null string is rejected with NullPointerException.
 */
package com.soltator.monterey.network.control.wipapi;

import com.soltator.util.StringUtils;

import java.io.Serializable;

public final class TaskId implements Serializable {

	public static class Factory {
		public static TaskId newId() {
			return new TaskId(StringUtils.makeRandomId(8));
		}
		/**
		 * To be called by clients who use a pre-existing Task id (e.g. when rehydrating from a memento).
		 */
		public static TaskId newId(String id) {
			return new TaskId(id);
		}
	}

	private static final long serialVersionUID = 8951416558728679640L;
	private final String id;

	private TaskId(String id) {
		if (id == null) throw new NullPointerException("Task id must not be null");
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String toString() {
		return id;
	}

	public boolean equals(Object o) {
		return (o instanceof TaskId) ? id.equals(((TaskId) o).id) : false;
	}
	
	public int hashCode() {
		return id.hashCode();
	}
}
