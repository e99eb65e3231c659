/*
 * Describes one tree entry for JSON or XML output, with name, path, type, size, sha, commit,
 * content details, symlink target, relative path and submodule. Entries sort by compareTo, which
 * places those whose type is "dir" first and orders the rest by name. A sorted listing therefore
 * shows directories before other entries, each group in name order.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Path implements Comparable<Path> {

    private String name;
    private String path;
    private String type;
    /**
     * size is a long, so it is always serialized, as 0 when unset.
     */
    private long size;
    private String sha;
    private String commit;
    private String mimeType;
    private String encoding;
    private String transferEncoding;
    /**
     * content and contentError are separate strings; either may stay null and is then left out of
     * the JSON.
     */
    private String content;
    private String contentError;
    private String symlinkTarget;
    private String relativePath;
    private Submodule submodule;
    private Links _links;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public String getCommit() {
        return commit;
    }

    public void setCommit(String commit) {
        this.commit = commit;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getTransferEncoding() {
        return transferEncoding;
    }

    public void setTransferEncoding(String transferEncoding) {
        this.transferEncoding = transferEncoding;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentError() {
        return contentError;
    }

    public void setContentError(String contentError) {
        this.contentError = contentError;
    }

    public String getSymlinkTarget() {
        return symlinkTarget;
    }

    public void setSymlinkTarget(String symlinkTarget) {
        this.symlinkTarget = symlinkTarget;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public Submodule getSubmodule() {
        return submodule;
    }

    public void setSubmodule(Submodule submodule) {
        this.submodule = submodule;
    }

    /**
     * Creates an empty Links on first call, so the getter never returns null and _links is always
     * serialized.
     */
    public Links get_links() {
        if (_links == null) {
            _links = new Links();
        }
        return _links;
    }

    public void set_links(Links _links) {
        this._links = _links;
    }

    /**
     * Orders directories before everything else, then by name.
     */
    @Override
    public int compareTo(Path other) {
        // "dir" is the receiver of equals, so a null type on either side counts as not a directory
        // instead of throwing.
        boolean dir = "dir".equals(type);
        boolean otherDir = "dir".equals(other.getType());
        // Only a mismatch decides here: a directory against a file returns -1, and a file against
        // a directory returns 1.
        if (dir != otherDir) {
            return dir ? -1 : 1;
        }
        // Two directories or two non-directories fall through to this name comparison, where
        // String.valueOf turns a null name into "null" instead of throwing. For example, files
        // named "b" and "a" give a positive result, so "a" sorts first. The comparison is
        // case-sensitive, so "Zeta" sorts before "alpha".
        return String.valueOf(name).compareTo(String.valueOf(other.getName()));
    }
}
