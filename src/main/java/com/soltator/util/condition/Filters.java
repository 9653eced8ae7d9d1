package com.soltator.util.condition;

public class Filters {

    /**
     * Returns a filter that is the logical opposite to the given filter.
     */
    public static <T> Not<T> not(Filter<T> delegate) {
        return new Not<T>(delegate);
    }
    
    /**
     * Returns a filter that is the equal to the given expected val.
     * 
     * @return a filter that is triggered if the val is equal to the expected (.equals).
     */
    public static <T> Equals<T> equal(T val) {
        return new Equals<T>(val);
    }
    
    /**
     * Returns a filter that is the greater-than the given expected val. Requires val to be comparable.
     * 
     * @return a filter that is triggered if the val is greater than the expected (as per {@link Comparable#compareTo(Object)}).
     */
    public static <T extends Comparable<T>> GreaterThan<T> greaterThan(T val) {
        return new GreaterThan<T>(val);
    }

    /**
     * Filters the opposite expectation of the given filter.
     */
    public static class Not<T> implements Filter<T> {

        private final Filter<T> delegate;
        
        public Not(Filter<T> expected) {
            this.delegate = expected;
        }

        @Override
        public boolean accept(T val) {
            return !delegate.accept(val);
        }
        
        @Override
        public String toString() {
            // Wraps the delegate's own text, giving for example "!(==3)".
            return "!(" + delegate + ")";
        }
    }
    
    /**
     * Filters the expected equality. Returns true if the val is equal to the expected (.equals).
     */
    public static class Equals<T> implements Filter<T> {

        /**
         * May be null. A null expected accepts only null values.
         */
        private final T expected;
        
        public Equals(T expected) {
            this.expected = expected;
        }

        @Override
        public boolean accept(T val) {
            // Null-safe: calls equals on expected, so val may be null.
            return expected != null ? expected.equals(val) : val == null;
        }
        
        @Override
        public String toString() {
            return "=="+expected;
        }
    }
    
    /**
     * Filters greaterThan expectation.
     * 
     * Returns true if the val is greater than the expected (as per {@link Comparable#compareTo(Object)}).
     * In other words, the test fails if val is anything less than or equal to given expected value.
     */
    public static class GreaterThan<T extends Comparable<T>> implements Filter<T> {

        /**
         * Must not be null, because accept calls compareTo on it.
         */
        private final T expected;
        
        public GreaterThan(T expected) {
            this.expected = expected;
        }

        @Override
        public boolean accept(T val) {
            // A negative expected.compareTo(val) means val sorts after expected. With expected=5,
            // 6 is accepted and 5 is rejected.
            return expected.compareTo(val) < 0;
        }
        
        @Override
        public String toString() {
            return "> "+expected;
        }
    }
}
