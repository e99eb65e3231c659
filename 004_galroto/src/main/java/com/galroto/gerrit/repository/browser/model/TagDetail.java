/*
 * Carries the annotated-tag data shown under a tag: the referenced object, the tag object's sha,
 * its name, its tagger and its message, plus a "tagDetail" marker and links. Tag.setTagDetail
 * fills an instance field by field. Null fields are left out of JSON, but links are created on
 * first read.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { "object", "sha", "tag", "tagger", "message", "_type", "_links" })
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TagDetail {

    public static final String TYPE = "tagDetail";

    private GitObject object;
    private String sha;
    private String tag;
    private Person tagger;
    private String message;
    private String _type;
    private Links _links;

    public TagDetail() {
        this.set_type(TYPE);
    }

    public GitObject getObject() {
        return object;
    }

    public void setObject(GitObject object) {
        this.object = object;
    }

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Person getTagger() {
        return tagger;
    }

    public void setTagger(Person tagger) {
        this.tagger = tagger;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    // Created on demand, so Tag.setTagDetail can call get_links().setSelf on a fresh instance
    // without a null check. Since serialization reads this getter, _links is always written.
    public Links get_links() {
        if (_links == null) {
            _links = new Links();
        }
        return _links;
    }

    public void set_links(Links _links) {
        this._links = _links;
    }
}
