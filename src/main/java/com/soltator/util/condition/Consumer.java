/*
 * Callback that receives one value per consume call.
 */
package com.soltator.util.condition;

public interface Consumer<T> {
    void consume(T val);
}
