/*
 * Guava helpers that drop absent Optionals from iterables and maps. The predicates test presence,
 * the functions unwrap values with get(), and getValues and getEntries combine a presence filter
 * with an unwrapping transform. The results are lazy Guava views over the input, so they reflect
 * later changes to it and re-evaluate on each iteration.
 */
package com.galroto.gerrit;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;

public final class Optionals {
    private Optionals() { }

    public static <T> Predicate<Optional<T>> isPresent() {
        return new Predicate<Optional<T>>() {
            public boolean apply(@Nonnull Optional<T> input) {
                return input.isPresent();
            }
        };
    }

    public static <K, V> Predicate<Map.Entry<K, Optional<V>>> isEntryPresent() {
        return new Predicate<Map.Entry<K, Optional<V>>>() {
            public boolean apply(@Nonnull Map.Entry<K, Optional<V>> input) {
                return input.getValue().isPresent();
            }
        };
    }

    public static <T> Function<Optional<T>, T> getValue() {
        return new Function<Optional<T>, T>() {
            public T apply(@Nonnull Optional<T> input) {
                // get() throws on an absent Optional, so this function is only applied after
                // isPresent filtering.
                return input.get();
            }
        };
    }

    public static <K, V> Function<Map.Entry<K, Optional<V>>, Map.Entry<K, V>> getEntryValue() {
        return new Function<Map.Entry<K, Optional<V>>, Map.Entry<K, V>>() {
            public Map.Entry<K, V> apply(@Nonnull Map.Entry<K, Optional<V>> input) {
                // Pairs the original key with the unwrapped value in an immutable entry; in
                // getEntries the isEntryPresent filter runs first, so absent values never reach
                // get().
                return Maps.immutableEntry(input.getKey(), input.getValue().get());
            }
        };
    }

    public static <T> Iterable<T> getValues(Iterable<Optional<T>> input) {
        Iterable<Optional<T>> present =
                Iterables.filter(input, isPresent());
        return Iterables.transform(present, getValue());
    }

    /**
     * Example: {a→Optional.of(1), b→absent} gives a view {a→1}; b is filtered out before getValue
     * unwraps a.
     */
    public static <K, V> Map<K, V> getValues(Map<K, Optional<V>> input) {
        Map<K, Optional<V>> existingEntries =
                Maps.filterEntries(input, isEntryPresent());
        return Maps.transformValues(existingEntries, getValue());
    }

    public static <K, V> Iterable<Map.Entry<K, V>> getEntries(Iterable<Map.Entry<K, Optional<V>>> input) {
        return FluentIterable.from(input)
                .filter(isEntryPresent())
                .transform(getEntryValue());
    }
}
