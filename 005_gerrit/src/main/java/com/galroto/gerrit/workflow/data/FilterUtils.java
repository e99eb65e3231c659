/*
 * Shared matching helpers for the detail classes: text patterns that are either regular
 * expressions or whitespace-normalized literals, account-name and group checks on a UserDTO, and
 * inclusive numeric bounds. In each helper an empty or null condition accepts the value, so an
 * unset filter field rejects nothing.
 */
package com.galroto.gerrit.workflow.data;

import com.galroto.gerrit.workflow.data.dto.UserDTO;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class FilterUtils {
    /**
     * A pattern starting with this caret is compiled as a regular expression, and any other
     * pattern is compared literally.
     */
    private static final String REGEX_PREFIX = "^";

    public static boolean matchPattern(final String pattern,
            final String value) {
        return Strings.isNullOrEmpty(pattern) || matches(pattern, value);
    }

    /**
     * Passes when any element of the list matches, so an empty list fails unless the pattern
     * itself is empty.
     */
    public static boolean matchPattern(String pattern, List<String> list) {
        return Strings.isNullOrEmpty(pattern)
                || Iterables.any(list, new MatchingPredicate(pattern));
    }

    private static class MatchingPredicate implements Predicate<String> {
        private final String pattern;

        public MatchingPredicate(String pattern) {
            this.pattern = pattern;
        }

        @Override
        public boolean apply(String input) {
            return matches(pattern, input);
        }
    }

    /**
     * Requires the user's name to equal one of the listed names exactly, case included. Once a
     * list is given, a missing user or a blank name fails.
     */
    public static boolean matchAccount(final List<String> condition,
            final UserDTO value) {
        if (Iterables.isEmpty(condition)) {
            return true;
        }
        if (value == null || Strings.isNullOrEmpty(value.getName())) {
            return false;
        }
        return Iterables.any(condition, Predicates.equalTo(value.getName()));
    }

    /**
     * Passes when the user belongs to at least one of the required groups. For example, required
     * {dev, qa} and user groups {qa} pass.
     */
    public static boolean matchGroups(final List<String> requiredGroups,
            UserDTO user) {
        if (Iterables.isEmpty(requiredGroups)) {
            return true;
        }
        ImmutableSet<String> conditionGroups = ImmutableSet
                .copyOf(requiredGroups);
        Set<String> userGroups = user.getGroups();
        Sets.SetView<String> intersection = Sets.intersection(conditionGroups,
                userGroups);
        return intersection.size() > 0 ? true : false;
    }

    public static boolean checkBoundary(final Integer min, final Integer max,
            final Integer value) {
        return (min == null || min <= value) && (max == null || max >= value);
    }

    /**
     * Both bounds are narrowed to int before the inclusive comparison.
     */
    public static boolean checkBoundary(Long min, Long max, Integer value) {
        return (min == null || min.intValue() <= value)
                && (max == null || max.intValue() >= value);
    }

    private static boolean matches(String pattern, String value) {
        if (pattern.startsWith(REGEX_PREFIX)) {
            // DOTALL lets "." span newlines in multi-line values. matches() requires the whole
            // value to match. A null value never matches on this path.
            return value != null
                    && Pattern.compile(pattern, Pattern.DOTALL).matcher(value)
                            .matches();
        }
        // On the literal path, carriage returns are dropped, tabs become spaces and both ends are
        // trimmed, so pattern "Fix bug" equals value "Fix\tbug\r\n". A null value normalizes to
        // the empty string.
        pattern = normalize(pattern);
        value = normalize(value);
        return value.equals(pattern);
    }

    private static String normalize(final String string) {
        return Strings.nullToEmpty(string).replaceAll("\r", "")
                .replaceAll("\t", " ").trim();
    }

    private FilterUtils() {
    }
}
