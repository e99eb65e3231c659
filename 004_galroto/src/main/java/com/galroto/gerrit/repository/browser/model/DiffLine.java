package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.List;

import javax.xml.bind.annotation.XmlType;

/**
 * Appears only nested in other types, having no root element. Every field is nullable, so NON_NULL
 * writes just the fields a given line sets, which lets one class carry several kinds of line. JAXB
 * rejects any mapped property left out of propOrder.
 */
@XmlType(propOrder = {"kind", "lineNumLeft", "lineNumRight", "text", "idiff", "lineNumLeftFirst", "lineNumLeftLast",
    "lineNumRightFirst", "lineNumRightLast", "textLeft", "idiffLeft", "textRight", "idiffRight"})
@JsonInclude(Include.NON_NULL)
public class DiffLine {
  private String kind;
  // Boxed, so an unset line number is omitted instead of written as 0.
  private Integer lineNumLeft;
  private Integer lineNumRight;
  private String text;
  // Lists set here are stored and returned without copying, so later changes by the caller appear
  // in the output.
  private List<IntralineDiff> idiff;
  private String textLeft;
  private List<IntralineDiff> idiffLeft;
  private String textRight;
  private List<IntralineDiff> idiffRight;
  // XML writes these after idiff, in propOrder order, not in declaration order.
  private Integer lineNumLeftFirst;
  private Integer lineNumLeftLast;
  private Integer lineNumRightFirst;
  private Integer lineNumRightLast;

  // These are the intended values of kind. setKind accepts any string, so nothing here ties a line
  // to one of them.
  public static final String KIND_CONTEXT = "context";
  public static final String KIND_UDIFF_REMOVE = "udiff-remove";
  public static final String KIND_UDIFF_ADD = "udiff-add";
  public static final String KIND_SDIFF = "sdiff";
  public static final String KIND_GAP = "gap";

  /**
   * @return the kind
   */
  public String getKind() {
    return kind;
  }

  /**
   * @param kind
   *          the kind to set
   */
  public void setKind(String kind) {
    this.kind = kind;
  }

  /**
   * @return the lineNumLeft
   */
  public Integer getLineNumLeft() {
    return lineNumLeft;
  }

  /**
   * @param lineNumLeft
   *          the lineNumLeft to set
   */
  public void setLineNumLeft(Integer lineNumLeft) {
    this.lineNumLeft = lineNumLeft;
  }

  /**
   * @return the lineNumRight
   */
  public Integer getLineNumRight() {
    return lineNumRight;
  }

  /**
   * @param lineNumRight
   *          the lineNumRight to set
   */
  public void setLineNumRight(Integer lineNumRight) {
    this.lineNumRight = lineNumRight;
  }

  /**
   * @return the text
   */
  public String getText() {
    return text;
  }

  /**
   * @param text
   *          the text to set
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * @return the intraline diff
   */
  public List<IntralineDiff> getIdiff() {
    return idiff;
  }

  /**
   * @param idiff
   *          the intraline diff to set
   */
  public void setIdiff(List<IntralineDiff> idiff) {
    this.idiff = idiff;
  }

  /**
   * @return the textLeft
   */
  public String getTextLeft() {
    return textLeft;
  }

  /**
   * @param textLeft
   *          the textLeft to set
   */
  public void setTextLeft(String textLeft) {
    this.textLeft = textLeft;
  }

  /**
   * @return the textLeft intraline diff
   */
  public List<IntralineDiff> getIdiffLeft() {
    return idiffLeft;
  }

  /**
   * @param idiffLeft
   *          the idiffLeft to set
   */
  public void setIdiffLeft(List<IntralineDiff> idiffLeft) {
    this.idiffLeft = idiffLeft;
  }

  /**
   * @return the textRight
   */
  public String getTextRight() {
    return textRight;
  }

  /**
   * @param textRight
   *          the textRight to set
   */
  public void setTextRight(String textRight) {
    this.textRight = textRight;
  }

  /**
   * @return the textRight intraline diff
   */
  public List<IntralineDiff> getIdiffRight() {
    return idiffRight;
  }

  /**
   * @param idiffRight
   *          the idiffRight to set
   */
  public void setIdiffRight(List<IntralineDiff> idiffRight) {
    this.idiffRight = idiffRight;
  }

  /**
   * @return the lineNumLeftFirst
   */
  public Integer getLineNumLeftFirst() {
    return lineNumLeftFirst;
  }

  /**
   * @param lineNumLeftFirst
   *          the lineNumLeftFirst to set
   */
  public void setLineNumLeftFirst(Integer lineNumLeftFirst) {
    this.lineNumLeftFirst = lineNumLeftFirst;
  }

  /**
   * @return the lineNumLeftLast
   */
  public Integer getLineNumLeftLast() {
    return lineNumLeftLast;
  }

  /**
   * @param lineNumLeftLast
   *          the lineNumLeftLast to set
   */
  public void setLineNumLeftLast(Integer lineNumLeftLast) {
    this.lineNumLeftLast = lineNumLeftLast;
  }

  /**
   * @return the lineNumRightFirst
   */
  public Integer getLineNumRightFirst() {
    return lineNumRightFirst;
  }

  /**
   * @param lineNumRightFirst
   *          the lineNumRightFirst to set
   */
  public void setLineNumRightFirst(Integer lineNumRightFirst) {
    this.lineNumRightFirst = lineNumRightFirst;
  }

  /**
   * @return the lineNumRightLast
   */
  public Integer getLineNumRightLast() {
    return lineNumRightLast;
  }

  /**
   * @param lineNumRightLast
   *          the lineNumRightLast to set
   */
  public void setLineNumRightLast(Integer lineNumRightLast) {
    this.lineNumRightLast = lineNumRightLast;
  }
}
