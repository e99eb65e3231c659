/*
 * Guava predicates and a function that match forum rows against a typed prefix and turn the
 * matches into name suggestions.
 */
package com.galroto.gerrit.transports.forum;

import com.galroto.ce.soap60.webservices.discussion.Forum2SoapRow;
import com.galroto.gerrit.NotificationTransportNameSuggester;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

class Functions {

    /**
     * Matches case-insensitively by lower-casing both sides; a null row never matches.
     */
    static final Predicate<Forum2SoapRow> forumTitleStartsWith(
	    final String prefix) {
	return new Predicate<Forum2SoapRow>() {

	    @Override
	    public boolean apply(Forum2SoapRow input) {
		return input != null
			&& input.getTitle().toLowerCase()
				.startsWith(prefix.toLowerCase());
	    }
	};
    }

    /**
     * Case-sensitive, and only a prefix that itself starts with "forum" can match, so "fo" matches
     * no id while "forum12" matches the id "forum123".
     */
    static final Predicate<Forum2SoapRow> forumIdStartsWith(final String prefix) {
	return new Predicate<Forum2SoapRow>() {

	    @Override
	    public boolean apply(Forum2SoapRow input) {
		return prefix.startsWith("forum") && input != null
			&& input.getId().startsWith(prefix);
	    }

	};
    }

    /**
     * A null row maps to null; otherwise the suggestion is built from the row's title and id, in
     * that order.
     */
    static final Function<Forum2SoapRow, NotificationTransportNameSuggester.Suggestion> TO_SUGGESTION = new Function<Forum2SoapRow, NotificationTransportNameSuggester.Suggestion>() {

	@Override
	public NotificationTransportNameSuggester.Suggestion apply(Forum2SoapRow input) {
	    if (input == null) {
		return null;
	    }
	    return new NotificationTransportNameSuggester.Suggestion(input.getTitle(), input.getId());
	};
    };

}
