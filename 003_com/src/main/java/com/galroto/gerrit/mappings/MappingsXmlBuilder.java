/*
 * Drives the migration output. Constructing it runs MappingsMigrator on the site path, generateXml
 * writes the resulting mapping to an XML file with JAXB, and renameLegacyMappingsFile then moves
 * the source mappings file aside. Main calls these in that order and exits with status 1 on
 * failure.
 */
package com.galroto.gerrit.mappings;

import com.galroto.gerrit.accessrights.TeamForgeGerritMapping;

import java.io.File;
import java.io.IOException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Generates xml using JAXB from the Object model built in the MappingsMigrator class
 *
 */
public class MappingsXmlBuilder {
    /**
     * Read once, when the class loads, from the GERRIT_SITE system property with a default; both
     * paths below are built from it.
     */
    public static final String GERRIT_SITE = System.getProperty("GERRIT_SITE", "/opt/galroto/gerrit/");
    public static final String TARGET_GERRIT_XML_LOCATION =  GERRIT_SITE + "/etc/TeamForgeGerritMappings.xml";
    public static final String LEGACY_GERRIT_MAPPINGS_LOCATION =  GERRIT_SITE + MappingsMigrator.GERRIT_MAPPINGS_FILE;
    /**
     * Passed to the migrator, which writes it into the mapping as its version.
     */
    private static int TARGET_VERSION = 3;
    private TeamForgeGerritMapping teamForgeGerritMapping;

    /**
     * Construction performs the whole migration; a missing or unsupported mappings file ends the
     * JVM inside the migrator rather than being thrown.
     */
    public MappingsXmlBuilder() throws IOException {
        this.teamForgeGerritMapping = new MappingsMigrator(GERRIT_SITE, TARGET_VERSION).getTeamForgeGerritMapping();
    }

    /**
     * Generates the xml using JAXB
     *
     * @throws IOException
     */
    public void generateXml() throws IOException {
        try {
            File file = new File(TARGET_GERRIT_XML_LOCATION);
            // createNewFile only makes sure the file exists; the marshal call below writes its
            // content whether or not the file was just created.
            if (!file.exists()) {
                file.createNewFile();
                System.out.println("Creating mappings file in XML format");
            }

            JAXBContext jaxbContext = JAXBContext.newInstance(TeamForgeGerritMapping.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            // Formatted output gives indented XML.
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.marshal(this.teamForgeGerritMapping, file);
            System.out.println("Migrated access rights are stored in:" + file.getAbsolutePath());
        } catch (JAXBException e) {
            e.printStackTrace();
            System.out.println("AccessRights Mappings XML Generation failed because: " + e.getMessage());
            System.exit(1);
        }

    }

    /**
     * Rename the legacy mappings file if all the steps were successful
     *
     * @return true if the legacy mappings file was renamed
     */
    public boolean renameLegacyMappingsFile() {
        File file = new File(LEGACY_GERRIT_MAPPINGS_LOCATION);
        if (file.exists()) {
            System.out.println("Renaming legacy mappings file to :" + file.getAbsolutePath() + ".old");
            // Appends .old to the full path; renameTo returns false when the rename fails, and
            // Main treats false as an error and exits with status 1.
            return file.renameTo(new File(LEGACY_GERRIT_MAPPINGS_LOCATION + ".old"));
        } else {
            // A missing file is also reported as failure.
            System.out.printf("Legacy mappings file: %S isn't present", file.getName());
            return false;
        }
    }

}
