/*
 * Returns the trailing "role" plus digits from a role string, or an empty string when there is
 * none.
 */
package com.galroto.gerrit.providers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class RoleIdExtractor {
    private final static Pattern ROLE_PATTERN = Pattern.compile("(role\\d+)$");

    String extract(String role) {
        Matcher matcher = ROLE_PATTERN.matcher(role);
        // Example: "x12role34" gives "role34", while "role34x" has no match and gives an empty
        // string.
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }
}
