package com.soltator.util.executors;

public interface ICategoryExecutor<C, R> {
    /**
     * true interrupts threads at once; false lets them finish waiting first.
     */
    public void shutdown(boolean nowOrWhenIdle);


    public void run(R r);

    public int getNumToFirstHandle();
    public int getNumIn();

    public long getNumRun();

    /** 
     * implementation counts threads from {@link Thread#isAlive()}; can be computationally expensive
     */
    public int getNumAliveThreads();

}
