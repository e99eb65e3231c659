/*
 * Singleton that gives file locations tied to the injected Gerrit site directory. The mapping file
 * path joins the site with a fixed "/etc/" path, and the other two methods return bare file names.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.annotations.GerritSitePath;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class FilePaths {
    private final String gerritSitePath;
    @Inject
    FilePaths(@GerritSitePath String gerritSitePath) {
       this.gerritSitePath = gerritSitePath;
    }

    /**
     * Example: site "/opt/galroto/gerrit" gives
     * "/opt/galroto/gerrit/etc/TeamForgeGerritMappings.xml".
     */
    public String xmlMappingFilePath(){
        // Joins with a fixed leading slash and does no check, so a site value that ends in "/"
        // gives a double slash.
        return gerritSitePath + "/etc/TeamForgeGerritMappings.xml";
    }
    public String defaultXmlMappingFileName() {return "TeamForgeGerritMappings.xml";}
    public String xmlSchemaFileName() {return "tfGerritMappings.xsd";}
}
