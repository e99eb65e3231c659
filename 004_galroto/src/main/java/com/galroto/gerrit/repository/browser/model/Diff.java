package com.galroto.gerrit.repository.browser.model;

/**
 * Value object for a difference between a pair of trees.
 * 
 */
public class Diff {

  /**
   * Not annotated for JSON or XML. The array is kept and returned as given, so a change made
   * through either side shows in the other.
   */
  private byte[] bytes;
  private String oldPath;

  /**
   * Constructs a diff result from a diff output and the old path.
   * 
   * @param bytes
   *          the bytes of the diff
   * @param oldPath
   *          the old path of the diff
   */
  public Diff(byte[] bytes, String oldPath) {
    this.bytes = bytes;
    this.oldPath = oldPath;
  }

  /**
   * @return the bytes of this diff result
   */
  public byte[] getBytes() {
    return bytes;
  }

  /**
   * @return the old path of this diff result
   */
  public String getOldPath() {
    return oldPath;
  }
}
