/*
 * Serves a segment's counter bean on a mediator, creating a fresh bean per segment and
 * checkpointing it after every request.
 */
package com.soltator.monterey.examples.counter;

import com.soltator.monterey.network.api.SenderReference;
import com.soltator.monterey.servicebean.api.AbstractBeanSegmentService;

/**
 * Runs a segment's counter on a mediator: each request is a call on the segment's CounterBean,
 * whose result goes back to the caller, after which the counter is checkpointed.
 */
public class CounterService extends AbstractBeanSegmentService<CounterBean> {

    @Override
    protected CounterBean newBean(String segment) {
        return new CounterBean();
    }

    @Override
    public void doMediation(SenderReference senderRef, Object data) {
        super.doMediation(senderRef, data);
        // Checkpoints after the superclass has handled the request, so the backup holds the count
        // as that call left it.
        getContext().getResilienceSupport().checkpoint(getBean());
    }
}
