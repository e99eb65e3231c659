package com.galroto.gerrit;

import com.google.common.base.CaseFormat;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;

public final class StringUtils {

    /**
     * Splits a given input on `_` characters.  The string portions are then
     * converted to UpperCamel case and are finally joined back together
     * with a `space` separator.
     *
     * @param input the string to modify
     * @return the new modified string
     */
    public static String underscoreToUpperCamelWithSpaces(String input) {
        // Example: "foo_bar__baz" gives "Foo Bar Baz". Each chunk is trimmed, and empty chunks
        // from repeated or edge underscores are dropped.
        List<String> chunks = Lists.newArrayList(Splitter.on('_')
                .trimResults().omitEmptyStrings().split(input));
        FluentIterable<String> upperCamelWithSpaces = FluentIterable
                .from(chunks)
                .transform(new Function<String, String>() {
                    @Override
                    public String apply(@Nonnull String input) {
                        // Only the first character of each chunk changes case, so "fooBar" becomes
                        // "FooBar".
                        return CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, input);
                    }
                });
        return Joiner.on(' ').join(upperCamelWithSpaces);
    }

    private StringUtils() {
      // Stub to avoid the default constructor.
    }
}
