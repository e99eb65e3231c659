/*
 * Extends the put-entity comment fields with author, date, status and an internal author id. The
 * two copy constructors build it from incoming request entities.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.google.gerrit.reviewdb.client.Account;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"id", "filename", "lineNumber", "author", "date", "status", "side", "message", "parentId",
    "range"})
@JsonInclude(Include.NON_NULL)
@JsonIgnoreProperties("authorId")
public class LineComment extends LineCommentPutEntity {

  private Person author;
  private String date;
  private String status;
  private Account.Id authorId;

  // isPublished() compares status against these values.
  public static final String STATUS_DRAFT = "DRAFT";
  public static final String STATUS_PUBLISHED = "PUBLISHED";

  public LineComment() {
    super();
  }

  // Only the request fields are copied here, so author, date, status and authorId stay null until
  // set.
  public LineComment(LineCommentPostEntity lineComment) {
    this();
    setFilename(lineComment.getFilename());
    setLineNumber(lineComment.getLineNumber());
    setMessage(lineComment.getMessage());
    setParentId(lineComment.getParentId());
    setRange(lineComment.getRange());
    setSide(lineComment.getSide());
  }

  public LineComment(LineCommentPutEntity lineComment) {
    // The cast makes this call pick the LineCommentPostEntity constructor rather than this one,
    // which it would otherwise call again. Afterwards only the id is added.
    this((LineCommentPostEntity)lineComment);
    setId(lineComment.getId());
  }

  /**
   * @return the author
   */
  public Person getAuthor() {
    return author;
  }

  /**
   * @param author
   *          the author to set
   */
  public void setAuthor(Person author) {
    this.author = author;
  }

  /**
   * @return the date
   */
  public String getDate() {
    return date;
  }

  /**
   * @param date
   *          the date to set
   */
  public void setDate(String date) {
    this.date = date;
  }

  /**
   * @return the status
   */
  public String getStatus() {
    return status;
  }

  /**
   * @param status
   *          the status to set
   */
  public void setStatus(String status) {
    this.status = status;
  }

  /**
   * @return the authorId
   */
  public Account.Id getAuthorId() {
    return authorId;
  }

  /**
   * @param authorId
   *          the authorId to set
   */
  public void setAuthorId(Account.Id authorId) {
    this.authorId = authorId;
  }

  // @JsonIgnore keeps this derived flag out of JSON output.
  @JsonIgnore
  public boolean isPublished() {
    // Putting the constant first means a null status yields false instead of throwing, as does
    // "DRAFT".
    return STATUS_PUBLISHED.equals(status);
  }
}
