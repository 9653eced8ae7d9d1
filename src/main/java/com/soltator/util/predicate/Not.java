/*
 * Inverts the wrapped predicate's result for each subject tested.
 */
package com.soltator.util.predicate;

public class Not<T> implements Predicate<T> {

	final Predicate<T> wrapped;

	public Not(Predicate<T> wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public boolean test(T subject) {
		return !wrapped.test(subject);
	}
}
