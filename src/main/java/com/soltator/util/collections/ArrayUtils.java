/*
 * Static helpers that build int arrays as arithmetic sequences, copy a collection into an Object
 * array and slice an int array.
 */
package com.soltator.util.collections;

import java.util.Collection;
import java.util.Iterator;

public class ArrayUtils {

    public static int[] newIntArray(int start, int count) {
        return newIntArray(start, count, 1);
    }
    
    /**
     * Fills count slots, starting at start and stepping by delta; for example (5, 3, 2) gives [5,
     * 7, 9]. count must not be negative.
     */
    public static int[] newIntArray(int start, int count, int delta) {
        int[] result = new int[count];
        int j = start;
        for (int i = 0; i < count; i++) {
            result[i] = j;
            j += delta;
        }
        return  result;
    }
    
    public static Object[] fromSet(Collection<?> values) {
        Object[] result = new Object[values.size()];
        
        int i = 0;
        for (Iterator<?> vi = values.iterator(); vi.hasNext(); ) {
            result[i++] = vi.next();
        }
        
        return result;
    }
    
    /**
     * end is exclusive: subArray([10,20,30,40], 1, 3) gives [20, 30].
     */
    public static int[] subArray(int[] arr, int start, int end) {
        int[] result = new int[end - start];
        
        for (int i = 0; i < result.length; i++) {
            result[i] = arr[i + start];
        }
        
        return result;
    }
}
