/*
 * Carries a line comment's file name, line number, side, parent id, message and optional
 * CommentRange for JSON or XML; LineCommentPutEntity extends it with an id.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LineCommentPostEntity {

    private String filename;
    /**
     * lineNumber is an int, so it is always serialized and reads 0 when unset.
     */
    private int lineNumber;
    private String side;
    private String parentId;
    private String message;
    /**
     * Null unless set, so a comment without a range leaves the field out of the JSON.
     */
    private CommentRange range;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public String getSide() {
        return side;
    }

    public void setSide(String side) {
        this.side = side;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public CommentRange getRange() {
        return range;
    }

    public void setRange(CommentRange range) {
        this.range = range;
    }
}
