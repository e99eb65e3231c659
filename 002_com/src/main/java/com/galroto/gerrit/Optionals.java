/*
 * Guava helpers that drop absent Optionals from iterables, maps and entry lists and unwrap the
 * rest. The predicates and functions are built for filter-then-transform pipelines: the functions
 * call get, so they throw on an absent value unless the matching predicate has filtered it out
 * first.
 */
package com.galroto.gerrit;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.Nonnull;

public final class Optionals {
  public static <T> Predicate<Optional<T>> isPresent() {
    return new Predicate<Optional<T>>() {
      @Override
      public boolean apply(@Nonnull Optional<T> input) {
        return input.isPresent();
      }
    };
  }

  public static <K, V> Predicate<Entry<K, Optional<V>>> isEntryPresent() {
    return new Predicate<Entry<K, Optional<V>>>() {
      @Override
      public boolean apply(@Nonnull Entry<K, Optional<V>> input) {
        return input.getValue().isPresent();
      }
    };
  }

  /**
   * Throws IllegalStateException on an absent input, so use it only after isPresent has filtered.
   */
  public static <T> Function<Optional<T>, T> getValue() {
    return new Function<Optional<T>, T>() {
      @Override
      public T apply(@Nonnull Optional<T> input) {
        return input.get();
      }
    };
  }

  public static <K, V> Function<Entry<K, Optional<V>>, Entry<K, V>> getEntryValue() {
    return new Function<Entry<K, Optional<V>>, Entry<K, V>>() {
      @Override
      public Entry<K, V> apply(@Nonnull Entry<K, Optional<V>> input) {
        return Maps.immutableEntry(input.getKey(), input.getValue().get());
      }
    };
  }

  /**
   * Returns a lazy view that filters again on each iteration, so later changes to input show
   * through; for example [of("a"), absent, of("b")] reads as "a", "b".
   */
  public static <T> Iterable<T> getValues(Iterable<Optional<T>> input) {
    Iterable<Optional<T>> present = Iterables.filter(input, isPresent());
    return Iterables.transform(present, getValue());
  }

  /**
   * Returns a live view of input in which entries holding an absent Optional are hidden; for
   * example {x=of(1), y=absent} reads as {x=1}.
   */
  public static <K, V> Map<K, V> getValues(Map<K, Optional<V>> input) {
    Map<K, Optional<V>> existingEntries = Maps.filterEntries(input, isEntryPresent());
    return Maps.transformValues(existingEntries, getValue());
  }

  /**
   * Each present entry becomes a new immutable entry holding the unwrapped value, and absent ones
   * are skipped, again lazily on each iteration.
   */
  public static <K, V> Iterable<Entry<K, V>> getEntries(Iterable<Entry<K, Optional<V>>> input) {
    return FluentIterable
        .from(input)
        .filter(isEntryPresent())
        .transform(getEntryValue());
  }

  private Optionals() { }
}
