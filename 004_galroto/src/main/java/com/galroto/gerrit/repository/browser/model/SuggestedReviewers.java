/*
 * Wraps a list of suggested reviewers as a collection resource. The constructor sets the type
 * marker, and the list stays null, and out of JSON, until a caller sets it.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { "_type", "suggestedReviewers" })
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SuggestedReviewers {

	// Tags and Versions use the same marker value for their collections.
	public static final String TYPE = "collection";

	private List<SuggestedReviewer> suggestedReviewers;
	private String _type;

	public SuggestedReviewers() {
		this.set_type(TYPE);
	}

	public List<SuggestedReviewer> getSuggestedReviewers() {
		return suggestedReviewers;
	}

	public void setSuggestedReviewers(List<SuggestedReviewer> suggestedReviewers) {
		this.suggestedReviewers = suggestedReviewers;
	}

	public String get_type() {
		return _type;
	}

	public void set_type(String _type) {
		this._type = _type;
	}

}
