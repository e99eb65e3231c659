package com.galroto.ce.soap60.types;

/*
 * Stand-in for a TeamForge SOAP SDK type (stubs/teamforge-sdk): names and values, paired by index.
 */
public class SoapNamedValues implements java.io.Serializable {
  private static final long serialVersionUID = 1L;
  private String[] names;
  private String[] values;

  public String[] getNames() {
    return names;
  }

  public void setNames(String[] names) {
    this.names = names;
  }

  public String[] getValues() {
    return values;
  }

  public void setValues(String[] values) {
    this.values = values;
  }
}
