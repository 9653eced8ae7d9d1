/*
 * Static helpers for null-tolerant and chained comparison, 2D line-segment intersection, ordinal
 * suffixes and minimum or maximum over arrays and collections. The array versions seed from the
 * first element, and the collection versions return null when empty.
 */
package com.soltator.util;

import java.util.Collection;
import java.util.Comparator;

public class MathsUtils {

    /**
     * Nulls sort first: (null, 3) gives -1, (null, null) gives 0; otherwise the first argument's
     * compareTo decides.
     */
    public static Comparator<Comparable> SAFE_COMPARATOR = new Comparator<Comparable>() {
        public int compare(Comparable o1, Comparable o2) {
            if (o1 == null) 
                if (o2 == null) return 0;
                else return -1;
            else 
                if (o2 == null) return 1;
                else return o1.compareTo(o2);
        }
    };
    
    /** 
     * Creates a comparator looping through the given supplied comparators, 
     * returning as soon as one returns a valid match.
     */
    public <T> Comparator<T> chainedComparators(final Comparator<T>... comparators) {
        // Declared as an instance method, so a MathsUtils instance is needed; with no comparators
        // every pair compares equal.
        return new Comparator<T>() {
            public int compare(T o1, T o2) {
                for (Comparator<T> c : comparators) {
                    int result = c.compare(o1, o2);
                    if (result != 0) return result;
                }
                return 0;
            }
        };
    }
    
    /** Returns the first value that is non-zero */
    public static int firstNonZeroValue(int... values) {
        // Returns the first non-zero value, or 0 when all are zero or none are given: (0, -3, 5)
        // gives -3.
        for (int v : values) {
            if (v != 0) return v;
        }
        return 0;
    }
    
    /**
     * @param (ax,ay), (bx,by) Start and end points of first line
     * @param (cx,cy), (dx,dy) Start and end points of second line
     * @return true if they intersect, false otherwise
     */
    public static boolean checkLineSegmentsIntersect(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        // Cross product of the two direction vectors; zero means the segments are parallel or
        // colinear.
        double denominator = ((bx-ax)*(dy-cy)) - ((by - ay)*(dx-cx));
        double numerator = ((ay-cy)*(dx-cx)) - ((ax-cx)*(dy-cy));
    
        if (denominator == 0) {
            // Zero numerator too means colinear, so overlap is tested on one axis: y when the
            // segments are vertical, x otherwise.
            if (numerator == 0) {
                // colinear
                if (ax == cx) {
                    // vertical line
                    return checkLineSegmentsIntersect(ay, by, cy, dy);
                } else {
                    return checkLineSegmentsIntersect(ax, bx, cx, dx);
                }
            } else {
                // lines are parallel
                return false;
            }
        }
    
        // r is the fraction along AB where the lines cross, and s below is the fraction along CD;
        // both must be in [0,1], ends included. For A(0,0) B(2,2) C(0,2) D(2,0), the denominator
        // is -8, both numerators are -4, so r = s = 0.5 and they meet at (1,1).
        double r = numerator / denominator;
        if ( (r < 0) || (r > 1) ) {
            return false;
        }
        
        // do second part of calculation
        numerator = ((ay-cy)*(bx-ax)) - ((ax-cx)*(by-ay));
        double s = numerator / denominator;
        
        if ( (s < 0) || (s > 1) ) return false;
    
        return true;
    }

    /** checks whether the two line segments (a,b), (c,d) intersect */
    private static boolean checkLineSegmentsIntersect(int a, int b, int c, int d) {
        // Closed intervals, so touching ends count: [0,2] and [2,5] overlap.
        return (Math.max(a,b) >= Math.min(c,d) && Math.min(a,b) <= Math.max(c,d));
    }

    /**
     * @return The text of the given number as an ordinal value. For example:
     *         <ul>
     *         <li>1 // "1st"
     *         <li>2 // "2nd"
     *         <li>3 // "3rd"
     *         <li>4 // "4th"
     *         <li>11 // "11th"
     *         <li>22 // "22nd"
     *         </ul>
     */
    public static String getOrdinalText(int i) {
        // Negatives keep the sign and take the suffix of the absolute value: -2 gives "-2nd".
        if (i < 0) return "-" + getOrdinalText(-i);
        // 11, 12 and 13 in the last two digits take "th", so 112 gives "112th" while 121 gives
        // "121st".
        if (i % 100 >= 11 && i % 100 <= 13) return i + "th";
        if (i % 10 == 1) return i + "st";
        if (i % 10 == 2) return i + "nd";
        if (i % 10 == 3) return i + "rd";
        return i + "th";
    }

    public static long min(Long... nums) {
        // An empty array throws, and a null element fails on unboxing.
        long mn = nums[0];
        for (long n : nums) {
            if (n < mn) {
                mn = n;
            }
        }
        return mn;
    }

    public static double min(Double... nums) {
        double mn = nums[0];
        for (double n : nums) {
            if (n < mn) {
                mn = n;
            }
        }
        return mn;
    }

    public static double max(double... nums) {
        // Seeds from the first element, so an empty array throws.
        double mn = nums[0];
        for (double n : nums) {
            if (n > mn) {
                mn = n;
            }
        }
        return mn;
    }
    
    public static <T extends Comparable<? super T>> T max(Collection<? extends T> values) {
        T result = null;
        for (T val : values) {
            // Ties keep the earliest value; an empty collection gives null.
            if (result == null || result.compareTo(val) < 0) result = val;
        }
        return result;
    }

    public static <T extends Comparable<? super T>> T min(Collection<? extends T> values) {
        T result = null;
        for (T val : values) {
            // Same as max with the comparison reversed; ties keep the earliest value.
            if (result == null || result.compareTo(val) > 0) result = val;
        }
        return result;
    }
}
