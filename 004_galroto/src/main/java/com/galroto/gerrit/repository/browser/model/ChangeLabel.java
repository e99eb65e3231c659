/*
 * Describes one label on a change: its name and allowed values, and single people recorded as
 * approved, rejected, recommended or disliked. It also holds a list of all people, a current and
 * default score, and optional and blocking flags.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlType;

/**
 * There is no root element, so this type appears only nested inside other models. All properties
 * are ordered for XML.
 */
@XmlType(propOrder = {
	"label",
	"values",
	"approved",
	"rejected",
	"recommended",
	"disliked",
	"all",
	"value",
	"defaultValue",
	"optional",
	"blocking"
})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChangeLabel {
	private String label;
	// Stays null unless set, in which case the values property is left out of JSON.
	private List<ChangeLabelValue> values;
	private Person approved;
	private Person rejected;
	private Person recommended;
	private Person disliked;
	// Unlike the four single Person fields above, this holds a list of people.
	private List<Person> all;
	// Wrapper types instead of primitives let value, defaultValue, optional and blocking be
	// absent. Left null, NON_NULL drops them, whereas short or boolean fields would always emit 0
	// or false.
	private Short value;
	private Short defaultValue;
	private Boolean optional;
	private Boolean blocking;
	
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public List<ChangeLabelValue> getValues() {
		return values;
	}
	public void setValues(List<ChangeLabelValue> values) {
		this.values = values;
	}
	public Person getApproved() {
		return approved;
	}
	public void setApproved(Person approved) {
		this.approved = approved;
	}
	public Person getRejected() {
		return rejected;
	}
	public void setRejected(Person rejected) {
		this.rejected = rejected;
	}
	public Person getRecommended() {
		return recommended;
	}
	public void setRecommended(Person recommended) {
		this.recommended = recommended;
	}
	public Person getDisliked() {
		return disliked;
	}
	public void setDisliked(Person disliked) {
		this.disliked = disliked;
	}
	public List<Person> getAll() {
		return all;
	}
	public void setAll(List<Person> all) {
		this.all = all;
	}
	public Short getValue() {
		return value;
	}
	public void setValue(Short value) {
		this.value = value;
	}
	public Short getDefaultValue() {
		return defaultValue;
	}
	public void setDefaultValue(Short defaultValue) {
		this.defaultValue = defaultValue;
	}
	public Boolean getOptional() {
		return optional;
	}
	public void setOptional(Boolean optional) {
		this.optional = optional;
	}
	public Boolean getBlocking() {
		return blocking;
	}
	public void setBlocking(Boolean blocking) {
		this.blocking = blocking;
	}
}
