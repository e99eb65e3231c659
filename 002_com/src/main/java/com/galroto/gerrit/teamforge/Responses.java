/*
 * Gathers the payloads from a collection of responses, silently dropping each error or missing
 * response. The result is a lazy FluentIterable view, so the filtering and unwrapping run on every
 * iteration and reflect later changes to the input.
 */
package com.galroto.gerrit.teamforge;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Helper class.
 * 
 */
public final class Responses {

    public static <T> Iterable<T> getPayloads(Iterable<Response<T>> input) {
        return FluentIterable.from(input).filter(IS_PRESENT).transform(getPayload());
    }

    private static Predicate<Response<?>> IS_PRESENT = new Predicate<Response<?>>() {
        @Override
        @SuppressFBWarnings("NP_PARAMETER_MUST_BE_NONNULL_BUT_MARKED_AS_NULLABLE")
        public boolean apply(Response<?> response) {
            return response.payload().isPresent();
        }
    };

    private static <T> Function<Response<T>, T> getPayload() {
        return new Function<Response<T>, T>() {
            @Override
            @SuppressFBWarnings("NP_PARAMETER_MUST_BE_NONNULL_BUT_MARKED_AS_NULLABLE")
            public T apply(Response<T> input) {
                // get() cannot fail here because IS_PRESENT has already removed every response
                // without a payload.
                return input.payload().get();
            }
        };
    }

    private Responses() {
    }

}
