/*
 * Represents one Git tree as its sha and a list of TreeNode entries. The marker "tree" is set at
 * construction, and links are created on demand.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { "sha", "tree", "_type", "_links" })
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Tree {

    public static final String TYPE = "tree";

    private String sha;
    private List<TreeNode> tree;
    private String _type;
    private Links _links;

    public Tree() {
        this.set_type(TYPE);
    }

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public List<TreeNode> getTree() {
        return tree;
    }

    public void setTree(List<TreeNode> tree) {
        this.tree = tree;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    // Lazy creation means a serializer reading this getter always writes a links object, even an
    // empty one. sha and tree, by contrast, are dropped while null.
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
