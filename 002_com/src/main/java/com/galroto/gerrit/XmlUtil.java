package com.galroto.gerrit;

/**
 * XML text helpers for values sent to TeamForge.
 */
public final class XmlUtil {

    /**
     * Replaces the characters XML reserves (&amp;, &lt;, &gt;, &quot;, &#39;) with their entities.
     * A null input gives null.
     */
    public static String escape(String input) {
        if (input == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&#39;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }

    private XmlUtil() {}
}
