/*
 * Single-method test contract that All, Any and Not implement and combine.
 */
package com.soltator.util.predicate;

public interface Predicate<T> {

	public boolean test(T subject);
}
