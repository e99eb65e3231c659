// Stand-in for the Gerrit web UI's style classes that plug-in screens use (gerrit.css beside it).
package com.google.gerrit.client;

import com.google.gwt.resources.client.CssResource;

public interface GerritCss extends CssResource {
  String screen();

  String screenHeader();

  String changeTable();

  String dataHeader();

  String dataCell();

  String leftMostCell();
}
