/*
 * Extracts payloads from a collection of Responses, dropping errors and missing ones.
 */
package com.galroto.gerrit.teamforge;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Collection of helper methods for working with {@link Response} collections
 */
public final class Responses {
  /**
   * Lazily filters to responses with a present payload and unwraps each, keeping input order. For
   * inputs [ok("a"), error, missing] it yields just "a".
   */
  public static <T> Iterable<T> getPayloads(final Iterable<Response<T>> input) {
    final Iterable<T> payloads = FluentIterable.from(input)
      .filter(IS_PRESENT)
      .transform(getPayload());
    return payloads;
  }

  /**
   * Shared across all element types, since it only checks payload presence.
   */
  private static Predicate<Response<?>> IS_PRESENT =
    new Predicate<Response<?>>() {
      @Override
      @SuppressFBWarnings("NP_PARAMETER_MUST_BE_NONNULL_BUT_MARKED_AS_NULLABLE")
      public boolean apply(final Response<?> response) {
        return response.payload().isPresent();
      }
    };

  private static <T> Function<Response<T>, T> getPayload() {
    return new Function<Response<T>, T>() {
      @Override
      @SuppressFBWarnings("NP_PARAMETER_MUST_BE_NONNULL_BUT_MARKED_AS_NULLABLE")
      public T apply(final Response<T> input) {
        return input.payload().get();
      }
    };
  }

  private Responses() {
    // utility class, not intended for instantiation
  }
}
