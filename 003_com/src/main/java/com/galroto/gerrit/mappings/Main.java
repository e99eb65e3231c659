package com.galroto.gerrit.mappings;

import java.io.IOException;

/**
 * Responsible for generating new gerrit mappings in xml format from legacy mappings
 *
 */
public class Main {
    public static void main(String[] args) throws IOException {
        MappingsXmlBuilder mappingsXmlBuilder = new MappingsXmlBuilder();
        try {
            mappingsXmlBuilder.generateXml();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("AccessRights Migration failed because: " + e.getMessage());
            System.exit(1);
        }
        //Rename the legacy mappings file if all the steps were successful
        if (!mappingsXmlBuilder.renameLegacyMappingsFile()) {
            System.out.println("Renaming of legacy mappings file failed");
            System.exit(1);
        }
    }
}
