/*
 * Parses a checkout command and yields a value only for input that starts with "git clone ". That
 * value is the rest of the string after the prefix, with any user info removed. Null, empty, a
 * bare prefix and an unparsable URI all give absent.
 */
package com.galroto.gerrit.transports.orc;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.common.Nullable;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Extracts the repository URI (without user info) from a {@code git clone} command.
 */
public class CheckoutCommandToUriTransformer implements Function<String, Optional<String>> {

    private static final String CLONE_PREFIX = "git clone ";

    @Override
    public Optional<String> apply(@Nullable String input) {
        if (!Strings.isNullOrEmpty(input) && input.startsWith(CLONE_PREFIX)) {
            String server = input.substring(CLONE_PREFIX.length());
            if (Strings.isNullOrEmpty(server)) {
                return Optional.absent();
            }

            try {
                URI uri = new URI(server);
                String userInfo = uri.getUserInfo();
                if (!Strings.isNullOrEmpty(userInfo)) {
                    // strip user info
                    server = server.replace(userInfo + '@', "");
                }
            } catch (URISyntaxException e) {
                return Optional.absent();
            }
            return Optional.of(server);
        }

        return Optional.absent();
    }
}
