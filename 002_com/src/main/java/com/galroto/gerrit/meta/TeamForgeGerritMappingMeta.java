package com.galroto.gerrit.meta;

/**
 * Integration with Gerrit's MetaData that represents mappings between gerrit assets and
 * TeamForge assets.
 */
public class TeamForgeGerritMappingMeta {
  /**
   * Raw XML text of the mappings file; it is null until loaded or set.
   */
  private String xmlMappingsString;

  public String getXmlMappingsString() {
    return xmlMappingsString;
  }

  public void setXmlMappingsString(String xmlMappingsString) {
    this.xmlMappingsString = xmlMappingsString;
  }
}
