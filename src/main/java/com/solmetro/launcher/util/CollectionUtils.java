/*
 * Static helpers for filtering, mapping, merging and reordering collections, written against the
 * small Predicate, Mapper and Consumer interfaces declared here. reject and mapList build new
 * ArrayLists in iteration order. move, retainAll, addAllContained, flattenInto and forEachReferent
 * change a collection that is passed in.
 */
package com.solmetro.launcher.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CollectionUtils {

    /**
     * A Predicate is a Mapper to Boolean; a null result throws NullPointerException when the
     * helpers unbox it.
     */
    public interface Predicate<T> extends Mapper <T, Boolean>{
    }

    public interface Mapper<T, K> {
        K apply(T input);
    }

    public interface Consumer<T> {
        void accept(T input);
    }

    /**
     * Keeps the items for which the predicate is false, e.g. reject([1, 2, 3], isEven) gives [1,
     * 3].
     */
    public static <T> List<T> reject(List<T> collection, Predicate<T> predicate) {
        List<T> filteredList = new ArrayList<>();
        for (T item : collection) {
            if (!predicate.apply(item)) {
                filteredList.add(item);
            }
        }
        return filteredList;
    }

    public static <T> Collection<T> reject(Collection<T> collection, Predicate<T> predicate) {
        Collection<T> filteredCollection = new ArrayList<>();
        for (T item : collection) {
            if (!predicate.apply(item)) {
                filteredCollection.add(item);
            }
        }
        return filteredCollection;
    }

    /**
     * Entries whose referent has been collected are removed from weakRefs while iterating, so the
     * collection must support Iterator.remove.
     */
    public static <T, K extends WeakReference<T>> void forEachReferent(Collection<K> weakRefs, Consumer<T> consumer) {
        for (Iterator<K> iterator = weakRefs.iterator(); iterator.hasNext();) {
            T referent = iterator.next().get();
            if (referent == null) {
                iterator.remove();
            } else {
                consumer.accept(referent);
            }
        }
    }

    public static <T, K> List<K> mapList(List<T> collection, Mapper<T, K> mapper) {
        List<K> result = new ArrayList<>();
        for (final T item : collection) {
            result.add(mapper.apply(item));
        }
        return result;
    }

    public static <T> void move(List<T> list, int from, int to) {
        // remove shifts later items left before the insert, so to indexes the shortened list:
        // move([a, b, c, d], 0, 2) gives [b, c, a, d].
        list.add(to, list.remove(from));
    }

    /* returns true if current collection is changed */
    public static <T> boolean retainAll(Collection<T> collection, Collection<T> otherCollection) {
        return collection.retainAll(otherCollection);
    }

    public static <T> boolean addAllContained(final Collection<T> collection, Collection<T> other) {
        // Adds only items of other that are not already in collection. The check runs before any
        // add, so duplicates inside other all go in: [a] plus [a, b, b] gives [a, b, b]. Returns
        // true when anything was added.
        return collection.addAll(reject(other, new Predicate<T>() {
            @Override
            public Boolean apply(T input) {
                return collection.contains(input);
            }
        }));
    }

    public static <T> List<T> flattenInto(Collection<? extends List> source, List<T> target) {
        for (List<T> items : source) {
            for (T item : items) {
                target.add(item);
            }
        }
        return target;
    }
}
