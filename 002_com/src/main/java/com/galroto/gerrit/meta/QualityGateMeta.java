/*
 * Mutable holder for the text of a project's quality gate, filled and read by
 * QualityGateMetaConfig.
 */
package com.galroto.gerrit.meta;

public class QualityGateMeta {
  private String qualityGate;

  public String getQualityGate() {
    return qualityGate;
  }

  public void setQualityGate(String qualityGate) {
    this.qualityGate = qualityGate;
  }
}
