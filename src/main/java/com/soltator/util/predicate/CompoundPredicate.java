/*
 * Base for predicates that combine children, kept in insertion order in a mutable list that
 * subclasses read in test and that add can grow after construction.
 */
package com.soltator.util.predicate;

import java.util.LinkedList;
import java.util.List;

public abstract class CompoundPredicate<T> implements Predicate<T> {

	protected final List<Predicate<T>> children = new LinkedList<Predicate<T>>();

	public CompoundPredicate() {
	}

	public CompoundPredicate(Predicate<T>... children) {
		for (Predicate<T> child : children) {
			add(child);
		}
	}

	public void add(Predicate<T> child) {
		children.add(child);
	}
}
