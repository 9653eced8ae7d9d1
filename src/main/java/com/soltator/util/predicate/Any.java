/*
 * True as soon as one child accepts, checking children in insertion order and stopping at the
 * first match.
 */
package com.soltator.util.predicate;

/** 
 * Create with zero children => false
 */
public class Any<T> extends CompoundPredicate<T> {

	public Any() {}

	public Any(Predicate<T>... children) {
		super(children);
	}

	@Override
	public boolean test(T subject) {
		for (Predicate<T> child : children) {
			if (child.test(subject))
				return true;
		}
		return false;
	}
}
