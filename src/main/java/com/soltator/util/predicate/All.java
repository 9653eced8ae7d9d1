/*
 * Holds only when every child holds, stopping at the first failure; no children gives true.
 */
package com.soltator.util.predicate;

public class All<T> extends CompoundPredicate<T> {

	public All() {}

	public All(Predicate<T>... children) {
		super(children);
	}

	@Override
	public boolean test(T subject) {
		for (Predicate<T> child : children) {
			if (!child.test(subject))
				return false;
		}
		return true;
	}
}
