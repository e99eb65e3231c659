/*
 * Keeps TeamForgeGerritMappings.xml as a single UTF-8 text file on refs/meta/config. It wraps the
 * TeamForgeGerritMappingMeta held by the update: onLoad copies the file text into that object and
 * onSave writes the object's text back.
 */
package com.galroto.gerrit.meta;

import com.google.gerrit.server.git.VersionedMetaData;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.CommitBuilder;

/**
 * Integration with Gerrit's MetaData for the TeamForgeGerritMappings.xml file kept in
 * refs/meta/config.
 */
public class TeamForgeGerritMappingMetaConfig extends VersionedMetaData {

  public static final String TF_GERRIT_MAPPINGS = "TeamForgeGerritMappings.xml";
  /**
   * Shared with the update that built this config, so loaded text is visible through the caller's
   * own object.
   */
  private TeamForgeGerritMappingMeta teamForgeGerritMapping;


  public TeamForgeGerritMappingMetaConfig(TeamForgeGerritMappingMetaConfigUpdate update) {
    teamForgeGerritMapping = update.getXmlMapping();
  }

  @Override
  protected String getRefName() {
    return "refs/meta/config";
  }

  @Override
  protected void onLoad() throws IOException, ConfigInvalidException {
    String xmlMappings = readUTF8(TF_GERRIT_MAPPINGS);
    // The whole file is stored as one string; it is not parsed as XML here.
    teamForgeGerritMapping.setXmlMappingsString(xmlMappings);
  }

  @Override
  protected boolean onSave(CommitBuilder commit) throws IOException, ConfigInvalidException {
    // No commit message is set here, so the message comes from the update, as set for example by
    // the update provider.
    saveUTF8(TF_GERRIT_MAPPINGS, teamForgeGerritMapping.getXmlMappingsString());
    return true;
  }

  /**
   * Constructs and loads in one step at the ref's current tip.
   */
  public static TeamForgeGerritMappingMetaConfig read(TeamForgeGerritMappingMetaConfigUpdate update)
      throws IOException, ConfigInvalidException {
    TeamForgeGerritMappingMetaConfig config = new TeamForgeGerritMappingMetaConfig(update);
    config.load(update);
    return config;
  }
}
