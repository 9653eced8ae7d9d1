/*
 * Unchecked parse-failure exception, optionally with a cause; WithRange adds the start and end
 * index of the region of input that failed to parse.
 */
package com.soltator.monterey.network.bot.parsing;

import com.soltator.util.exception.KnownRuntimeException;

public class Unparseable extends KnownRuntimeException {

    private static final long serialVersionUID = -6864599163483371272L;

    public Unparseable(String msg) {
        super(msg);
    }

    public Unparseable(String msg, Exception cause) {
        super(msg);
        initCause(cause);
    }

    public static class WithRange extends Unparseable {

        private static final long serialVersionUID = 666659331699880039L;
        private final int startIndex;
        private final int endIndex;
        
        /**
         * The indices are stored as given, with no check that start precedes end or that either
         * lies within the input.
         */
        public WithRange(String description, int startIndex, int endIndex) {
            super(description);
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }
        
        public int getStartIndex() {
            return startIndex;
        }
        
        public int getEndIndex() {
            return endIndex;
        }
    }
}
