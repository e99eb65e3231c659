/*
 * Loads and saves the rules.pl file on refs/meta/config as versioned Git metadata. The
 * QualityGateMeta held by the update is shared: onLoad stores the file text in it, and onSave
 * writes its current text back.
 */
package com.galroto.gerrit.meta;

import com.google.gerrit.server.git.VersionedMetaData;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.CommitBuilder;

public class QualityGateMetaConfig extends VersionedMetaData {

  public static final String RULES_PL = "rules.pl";

  private QualityGateMeta qualityGateMeta;

  /**
   * Keeps the update's own holder rather than a copy, so later changes made through it are what
   * onSave writes.
   */
  public QualityGateMetaConfig(QualityGateMetaConfigUpdate update) {
    qualityGateMeta = update.getQualityGate();
  }

  @Override
  protected String getRefName() {
    return "refs/meta/config";
  }

  @Override
  protected void onLoad() throws IOException, ConfigInvalidException {
    String qualityGate = readUTF8(RULES_PL);
    qualityGateMeta.setQualityGate(qualityGate);
  }

  @Override
  protected boolean onSave(CommitBuilder commit) throws IOException,
      ConfigInvalidException {
    saveUTF8(RULES_PL, qualityGateMeta.getQualityGate());
    return true;
  }

  /**
   * Loads through the same update whose holder it fills.
   */
  public static QualityGateMetaConfig read(QualityGateMetaConfigUpdate update)
      throws IOException, ConfigInvalidException {
    QualityGateMetaConfig config = new QualityGateMetaConfig(update);
    config.load(update);
    return config;
  }

}
