/*
 * Hands out increasing sequence numbers from an atomic counter, each one above the value it was
 * seeded with. MostRecentSequenceNumberTracker records the highest number seen on outbound
 * messages, so a new generator can continue from it.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.Message;

import java.util.concurrent.atomic.AtomicLong;

class SequenceNumberGenerator {

    private final AtomicLong num = new AtomicLong();

    SequenceNumberGenerator() {
    }

    SequenceNumberGenerator(MostRecentSequenceNumberTracker tracker) {
        // Example: a tracker at 41 makes the first number 42; the no-argument constructor starts
        // at 1.
        this.num.set(tracker.mostRecent);
    }

    public SequenceNumberGenerator(long mostRecent) {
        this.num.set(mostRecent);
    }

    SequenceNumber nextSequenceNumber() {
        // incrementAndGet gives each caller a distinct value across threads.
        return new SequenceNumber(num.incrementAndGet());
    }

    long getMostRecent() {
        return num.get();
    }

    @Override
    public String toString() {
        return "SeqNumGenerator=" + num.get();
    }

    static class MostRecentSequenceNumberTracker {
        private volatile long mostRecent;

        MostRecentSequenceNumberTracker(long mostRecent) {
            this.mostRecent = mostRecent;
        }

        void onOutboundMessage(Message msg) {
            // Long.parseLong throws NumberFormatException if the header is missing or not a
            // number.
            long seqNum = Long.parseLong(msg.getHeader("resilience.seq"));
            // Taking the maximum keeps the value from moving backwards when messages are reported
            // out of order.
            mostRecent = Math.max(mostRecent, seqNum);
        }

        void onOutboundMessage(MessageDescriptor descriptor) {
            mostRecent = Math.max(mostRecent, descriptor.sequenceNumber.toLong());
        }

        @Override
        public String toString() {
            return "SeqNumTracker=" + mostRecent;
        }
    }
}
