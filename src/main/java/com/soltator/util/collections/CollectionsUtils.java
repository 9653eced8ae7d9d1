/*
 * Static helpers for building collections, maps and Properties from varargs, and for filtering,
 * indexing, set algebra, order and duplicate checks, and random picks. Results are mostly new
 * LinkedHashSet, LinkedHashMap or ArrayList instances, so the input order survives. The exceptions
 * are getAt and getRange, which use a List argument's own methods. A nested empty KeyValuePairList
 * answers lookups with empty results and rejects most changes. One shared Random serves both
 * getRandomElement overloads.
 */
package com.soltator.util.collections;

import com.soltator.util.condition.Condition;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

public class CollectionsUtils {

    /**
     * Copies the varargs into a new list that can grow, unlike a list from Arrays.asList.
     */
    public static <T> ArrayList<T> makeArrayList(T... items) {
        ArrayList<T> l = new ArrayList<T>();
        for (T item : items) {
            l.add(item);
        }
        return l;
    }

    public static <T> HashSet<T> makeHashSet(T... items) {
        HashSet<T> l = new HashSet<T>();
        for (T item : items) {
            l.add(item);
        }
        return l;
    }
    
    /**
     * Insertion order follows the arguments, and the signature requires at least one pair. A
     * repeated key keeps the later value but its first position.
     */
    public static <K,V> Map<K,V> makeMap(Pair<K, V> first, Pair<K, V>... rest) {
        Map<K,V> result = new LinkedHashMap<K, V>();
        result.put(first.key, first.val);
        for (Pair<K, V> pair : rest) {
            result.put(pair.key, pair.val);
        }
        return result;
    }

    public static <K,V> Pair<K,V> pair(K key, V val) {
        return new Pair<K, V>(key, val);
    }

    public static class Pair<K,V> {
        public final K key;
        public final V val;

        public Pair(K key, V val) {
            this.key = key;
            this.val = val;
        }
        
        public String toString() {
            return key+"="+val;
        }
    }
    
    /**
     * Properties is a Hashtable, so a null key or value throws.
     */
    public static Properties makeSingletonProperties(String key, Object val) {
        Properties result = new Properties();
        result.put(key, val);
        return result;
    }

    public static <V> Properties makeProperties(Pair<String, V> first, Pair<String, V>... rest) {
        Properties result = new Properties();
        result.put(first.key, first.val);
        for (Pair<String, V> pair : rest) {
            result.put(pair.key, pair.val);
        }
        return result;
    }
    
    /**
     * propertyNames also returns names visible only through from's defaults, but get sees only
     * direct entries. For those names the value falls back to getProperty, so defaults are copied
     * into to as direct entries.
     */
    public static void putAllProperties(Properties from, Properties to) {
        for (Enumeration<?> propNames = from.propertyNames(); propNames.hasMoreElements(); ) {
            String propName = (String) propNames.nextElement();
            Object val = from.get(propName);
            to.put(propName, val != null ? val : from.getProperty(propName));
        }
    }
        
    
    
    /**
     * Keeps, in iteration order, the elements for which the condition holds.
     */
    public static <T> List<T> filter(Iterable<? extends T> list, Condition.ParametrisedCondition<T> filter) {
        List<T> result = new ArrayList<T>();
        for (T t : list) {
            if (filter.evaluate(t)) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * The condition is checked on keys only; matching entries keep the map's iteration order.
     */
    public static <T,V> Map<T,V> filter(Map<? extends T,V> map, Condition.ParametrisedCondition<T> filter) {
        Map<T,V> result = new LinkedHashMap<T,V>();
        for (Map.Entry<? extends T,V> entry : map.entrySet()) {
            if (filter.evaluate(entry.getKey())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }
    
    /**
     * Unboxing means every element must be non-null.
     */
    public static int[] toIntArray(Collection<Integer> indices) {
        int[] indicesUnboxed = new int[indices.size()];
        int i = 0;
        for (Integer e : indices) {
            indicesUnboxed[i++] = e;
        }
        return indicesUnboxed;
    }

    /**
     * Advances past i elements and returns the next one, so index 2 uses three elements. A short
     * iterator throws NoSuchElementException.
     */
    public static <T> T getAt(Iterator<T> iterator, int i) {
        for ( ; i-- > 0; ) {
            iterator.next();
        }
        return iterator.next();
    }

    public static <T> T getAt(Iterable<T> iterable, int i) {
        // Lists use a direct get; other iterables walk their iterator from the start.
        if (iterable instanceof List<?>) {
            return ((List<T>) iterable).get(i);
        } else {
            return getAt(iterable.iterator(), i);
        }
    }

    /**
     * Walks the whole collection to return its last element in iteration order, or null when it is
     * empty.
     */
    public static <T> T getLast(Collection<T> keySet) {
        T result = null;
        for (T val : keySet) {
            result = val;
        }
        return result;
    }
    
    public static <T> Collection<T> getRange(Collection<T> iterable, int fromIndex, int toIndex) {
        // For lists this returns a subList view backed by the original; other collections are
        // copied element by element into a new list.
        if (iterable instanceof List<?>) {
            return ((List<T>) iterable).subList(fromIndex, toIndex);
        } else {
            List<T> result = new ArrayList<T>();
            Iterator<T> iterator = iterable.iterator();
            for (int i = 0; i < fromIndex; i++) {
                iterator.next();
            }
            for (int i = fromIndex; i < toIndex; i++) {
                result.add(iterator.next());
            }
            return result;
        }
    }
    
    /**
     * like List.remove(), but for general collections.
     * 
     * Is operationally slow, because it walks the collection's iterator up to the index.
     */
    public static <T> T removeAt(Collection<T> col, int index) {
        if (index < 0) throw new IndexOutOfBoundsException("Index "+index+" must be >= 0");
        
        Iterator<T> iterator = col.iterator();
        try {
            // Skips index elements, then removes the one the iterator stops on through
            // Iterator.remove, so the collection must support removal.
            for (int i = 0; i < index; i++) {
                iterator.next();
            }
            T result = iterator.next();
            iterator.remove();
            return result;
        } catch (NoSuchElementException e) {
            throw new IndexOutOfBoundsException("Index "+index+" larger than collection size "+col);
        }
    }
    
    public static boolean containsAny(Collection<?> col, Collection<?> contenders) {
        // A collection that is not a Set is copied into a HashSet, so each contender is checked in
        // expected constant time.
        Set<?> set = (col instanceof Set) ? (Set<?>)col : new HashSet<Object>(col);
        for (Object contender : contenders) {
            if (set.contains(contender)) return true;
        }
        return false;
    }
    
    /**
     * Keeps duplicates and the argument order; the Collection overload below removes duplicates
     * instead.
     */
    public static <T> List<T> union(List<? extends T> col1, List<? extends T> col2, List<? extends T>... cols) {
        List<T> result = new ArrayList<T>();
        result.addAll(col1);
        result.addAll(col2);
        for (List<? extends T> col : cols) {
            result.addAll(col);
        }
        return result;
    }
    
    public static <T> Collection<T> union(Collection<? extends T> col1, Collection<? extends T> col2, Collection<? extends T>... cols) {
        // The LinkedHashSet drops duplicates but keeps the order in which elements first appear
        // across the arguments.
        Set<T> result = new LinkedHashSet<T>();
        result.addAll(col1);
        result.addAll(col2);
        for (Collection<? extends T> col : cols) {
            result.addAll(col);
        }
        return result;
    }
    
    public static <T> Collection<T> unionOfCollectionOfCollections(Collection<? extends Collection<? extends T>> cols) {
        Set<T> result = new LinkedHashSet<T>();
        for (Collection<? extends T> col : cols) {
            result.addAll(col);
        }
        return result;
    }

    public static <T> Collection<T> intersection(Collection<? extends T> col1, Collection<? extends T> col2, Collection<? extends T>... cols) {
        // Result order follows col1, and each later collection can only remove elements.
        Set<T> result = new LinkedHashSet<T>();
        result.addAll(col1);
        result.retainAll(col2);
        for (Collection<? extends T> col : cols) {
            result.retainAll(col);
        }
        return result;
    }
    
    /**
     * True when expectedOrder appears in list as a subsequence, with gaps allowed.
     */
    public static boolean containsInOrder(List<?> expectedOrder, List<?> list) {
        return orderDiffersAt(expectedOrder, list)==-1;
    }
    
    /**
     * Returns true iff data contains each of the given expected values exactly once.
     * 
     *  If data has some other order to the expected values, then this will return true.
     */
    public static <T> boolean containsEachExactlyOnce(Collection<? extends T> expectedVals, Collection<? extends T> data) {
        // Counts each expected value across all of data, which costs one full pass per expected
        // value. Values not in expectedVals are ignored.
        for (T val : expectedVals) {
            int count = count(data, val);
            if (count != 1) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns the index where data does not have the elements from expectedOrder, or -1 if everything matches 
     */
    public static int orderDiffersAt(List<?> expectedOrder, List<?> list) {
        int count = 0;
        // One list iterator is shared by all expected values, so matched elements are used up and
        // matches must come in order. Example: expected [c, a] against [a, b, c] finds c at the
        // end, then finds no a and returns 1.
        Iterator<?> iterForList = list.iterator();
        Iterator<?> iterForExpected = expectedOrder.iterator();
        while (iterForExpected.hasNext()) {
            Object expectedVal = iterForExpected.next();
            boolean found = false;
            while (iterForList.hasNext()) {
                Object contender = iterForList.next();
                // Null-aware equality, so a null expected value matches a null element.
                if (contender != null ? contender.equals(expectedVal) : expectedVal == null) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return count;
            } else {
                count++;
            }
        }
        return -1;
    }
    
    /**
     * Copies into a LinkedHashMap, so the unmodifiable view keeps the source's order and does not
     * see later changes to map.
     */
    public static <K,V> Map<K,V> unmodifiableCopy(Map<? extends K, ? extends V> map) {
        return Collections.unmodifiableMap(new LinkedHashMap<K,V>(map));
    }
    
    public static <T> List<T> unmodifiableCopy(List<? extends T> c) {
        return Collections.unmodifiableList(new ArrayList<T>(c));
    }

    public static <T> Set<T> unmodifiableCopy(Set<? extends T> c) {
        return Collections.unmodifiableSet(new LinkedHashSet<T>(c));
    }
    
    /**
     * A Set becomes a LinkedHashSet copy and keeps set behaviour; anything else becomes an
     * ArrayList copy. Either way, later changes to c do not show through.
     */
    public static <T> Collection<T> unmodifiableCopy(Collection<? extends T> c) {
        if (c instanceof Set<?>) {
            return unmodifiableCopy((Set<T>)c);
        } else {
            return Collections.unmodifiableList(new ArrayList<T>(c));
        }
    }
    
    public static boolean hasOverlap(Collection<?> ...cols) {
        Set<Object> result = new HashSet<Object>();
        for (Collection<?> col : cols) {
            // removeAll returns true when some element of col was already collected from an
            // earlier collection. Example: {a, b}, {c}, {b} returns true on the third, since b
            // came from the first. Duplicates inside a single collection do not count.
            if (result.removeAll(col)) return true;
            result.addAll(col);
        }
        return false;
    }
    
    /**
     * Finds those elements from Col that are not present in col2.
     */
    public static <T> Collection<T> findExtras(Collection<? extends T> col, Collection<? extends T> col2) {
        // Same difference as getMissing, but returned as an unmodifiable set.
        Set<T> result = new LinkedHashSet<T>(col);
        result.removeAll(col2);
        return Collections.unmodifiableSet(result);
    }
    
    public static boolean hasDuplicates(Collection<?> col) {
        // Relies on equals and hashCode: if removing duplicates shrinks the size, some element
        // repeats.
        return col.size() != new HashSet<Object>(col).size();

    }
    
    /**
     * Shared generator created without a seed, so picks differ between runs and cannot be
     * reproduced.
     */
    private static Random prng = new Random();

    public static <T> T getRandomElement(List<T> l) {
        // An empty list makes nextInt(0) throw IllegalArgumentException.
        int i = prng.nextInt(l.size());
        return l.get(i);
    }

    public static <T> T getRandomElement(Collection<T> l) {
        int i = prng.nextInt(l.size());
        // Copies the collection to an array on every call in order to index into it.
        return (T) l.toArray()[i];
    }

    public static <T> Collection<T> getMissing(Collection<? extends T> col1, Collection<? extends T> col2) {
        Collection<T> result = new LinkedHashSet<T>(col1);
        result.removeAll(col2);
        return result;
    }
    
    public static <T> int count(Collection<? extends T> col, T expected) {
        int count = 0;
        for (T element : col) {
            // Null-aware equality, so count(col, null) counts the null elements.
            if (expected != null ? expected.equals(element) : element == null) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Always-empty KeyValuePairList. get throws IndexOutOfBoundsException, and lookups return
     * empty lists, null or -1. The removeAll variants return 0 and removeLast(key, value) returns
     * false. Adds, replacements and the other removals throw UnsupportedOperationException.
     */
    static class EmptyKeyValuePairList<K,V> extends AbstractList<KeyValuePair<K, V>> implements KeyValuePairList<K, V> {
        public KeyValuePair<K, V> get(int index) {
            throw new IndexOutOfBoundsException("Index: "+index);
        }

        public int size() {
            return 0;
        }

        @Override
        public void add(int index, K key, V value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void add(K key, V value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<K> findKeysOf(V value) {
            return Collections.emptyList();
        }

        @Override
        public List<V> getAll(K key) {
            return Collections.emptyList();
        }

        @Override
        public List<Integer> getAllIndices(K key) {
            return Collections.emptyList();
        }

        @Override
        public V getFirst(K key) {
            return null;
        }

        @Override
        public int getFirstIndex(K key) {
            return -1;
        }

        @Override
        public V getLast(K key) {
            return null;
        }

        @Override
        public int getLastIndex(K key) {
            return -1;
        }

        @Override
        public List<K> keys() {
            return Collections.emptyList();
        }

        @Override
        public List<V> values() {
            return Collections.emptyList();
        }

        @Override
        public int removeAll(K key, V value) {
            return 0;
        }

        @Override
        public int removeAll(K key) {
            return 0;
        }

        @Override
        public boolean removeFirst(K key, V value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public V removeFirst(K key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean removeLast(K key, V value) {
            return false;
        }

        @Override
        public V removeLast(K key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void replaceAtEnd(K key, V value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void replaceAll(KeyValuePairList<? extends K, ? extends V> vals) {
            throw new UnsupportedOperationException();
        }
    }
    
    public static <K,V> KeyValuePairList<K, V> emptyKeyValuePairList() {
        // Returns a new instance on each call.
        return new EmptyKeyValuePairList<K, V>();
    }

    public static boolean containsNoDuplicate(Collection<?> col) {
        return indexOfDuplicate(col) == -1;
    }

    /**
     * Returns the position of the first element that repeats an earlier one; for example [x, y, x]
     * gives 2.
     */
    public static int indexOfDuplicate(Collection<?> col) {
        Collection<Object> seen = new HashSet<Object>();
        int index = 0;
        for (Object element : col) {
            if (seen.contains(element)) {
                return index;
            }
            seen.add(element);
            index++;
        }
        return -1;
    }

    public static <T> Collection<T> findDuplicates(Collection<T> col) {
        Collection<T> duplicates = new LinkedHashSet<T>();
        Collection<T> seen = new HashSet<T>();
        for (T element : col) {
            // Set.add returns false for a repeat. The LinkedHashSet lists each repeated element
            // once, in the order of its first repeat, so [a, b, b, a, a] gives [b, a].
            if (!seen.add(element)) {
                duplicates.add(element);
            }
        }
        return duplicates;
    }


    /**
     * Compares two collections, ignoring the ordering, to see if they have the same contents.
     */
    public static <T> boolean collectionEquals(Collection<? extends T> col1, Collection<? extends T> col2) {
        // Different sizes return false at once; otherwise the contents are compared as sets.
        if (col1.size() != col2.size()) {
            return false;
        }
        Set<T> set1 = new LinkedHashSet<T>(col1);
        Set<T> set2 = new LinkedHashSet<T>(col2);
        return set1.equals(set2);
    }

    public static <T extends Comparable<T>> T max(Collection<T> col) {
        T result = null;
        for (T val : col) {
            // The strict greater-than keeps the earliest of equal maxima, and an empty collection
            // returns null.
            if (result == null || val.compareTo(result) > 0) {
                result = val;
            }
        }
        return result;
    }
}
