/*
 * Maps an input to the category that decides which thread handles it.
 */
package com.soltator.util.executors;

public interface ICategoriser<C, R> {
    C getCategoryOf(R input);
}
