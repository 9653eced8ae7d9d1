/*
 * Wraps an AtomicInteger, AtomicLong or AtomicBoolean as a Functor whose evaluate reads the
 * current value on each call, so a condition built on it sees updates made later by other threads.
 * Each wrapper's message is "val=" followed by the atomic's string form.
 */
package com.soltator.util.condition;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class AtomicFunctors {

    /**
     * The value is read again on every evaluate rather than captured once, so the same functor can
     * be polled repeatedly until it changes.
     */
    public static Functor<Integer> UNPACK(final AtomicInteger val) {
        return new Functor.FunctorWithMessage<Integer>() {
            @Override public Integer evaluate() {
                return val.get();
            }
            @Override public String getMessage() {
                return "val="+val;
            }
        };
    }

    public static Functor<Long> UNPACK(final AtomicLong val) {
        return new Functor.FunctorWithMessage<Long>() {
            @Override public Long evaluate() {
                return val.get();
            }
            @Override public String getMessage() {
                return "val="+val;
            }
        };
    }

    public static Functor<Boolean> UNPACK(final AtomicBoolean val) {
        return new Functor.FunctorWithMessage<Boolean>() {
            @Override public Boolean evaluate() {
                return val.get();
            }
            @Override public String getMessage() {
                return "val="+val;
            }
        };
    }
}
