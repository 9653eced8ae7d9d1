package com.soltator.util.executors;

/**
 * Executor that takes work in numbered phases and reports each phase's end.
 */
public interface IPhasedExecutor<R> {
    public void submitForPhase(R r, int phase);

    /** 
     * has to be called once when all objects have been submitted for the phase
     */
    public void noteAllSubmittedForPhase(int phase);

    public void onPhaseCompleted(int phase);
    
    public void onStart();
    public void onFinished(Throwable error);

}
