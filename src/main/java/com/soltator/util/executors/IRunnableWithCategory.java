/*
 * A Runnable that also reports the category it belongs to.
 */
package com.soltator.util.executors;

public interface IRunnableWithCategory<C> extends Runnable {
    public C getCategory();
    
    public void run();
}
