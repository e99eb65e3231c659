/*
 * Runs the migration tool in a child JVM on a temporary site and checks its exit code and console
 * output. A version-2 gerritforge.mappings is turned into TeamForgeGerritMappings.xml, which must
 * pass the reader's schema and unmarshal. After that the legacy file is renamed to .old. A missing
 * legacy file, or a version-1 one, makes the tool exit with 1 and leave the site unchanged.
 */
package com.galroto.gerrit.mappings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galroto.gerrit.accessrights.TeamForgeGerritMapping;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The migration tool as it is started: java -DGERRIT_SITE=site com.galroto.gerrit.mappings.Main.
 */
public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the output of the latest run only, since run clears it before filling it.
     */
    private final StringBuilder output = new StringBuilder();

    @Test
    public void migratesLegacyMappingsToXmlAndRenamesTheLegacyFile() throws Exception {
        // The unprefixed scm_view key is expected in category default and the dev. prefixed
        // scm_admin key in category dev, as the assertions below check.
        File site = site("mapping_format_version=2", "scm_view.1=READ,1,1", "dev.scm_admin.1=OWN,1,1");
        // Success is exit code 0.
        assertEquals(0, run(site));
        File xml = new File(site, "etc/TeamForgeGerritMappings.xml");
        assertFalse(new File(site, "etc/gerritforge.mappings").exists());
        assertTrue(new File(site, "etc/gerritforge.mappings.old").exists());

        // the written file keeps to the schema the reader validates with, and reads back
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(getClass().getResource("/com/galroto/gerrit/tfGerritMappings.xsd"))
                .newValidator().validate(new StreamSource(xml));
        // Unmarshals without the schema, so this checks the content while the validator above
        // checked its form.
        TeamForgeGerritMapping m = (TeamForgeGerritMapping) JAXBContext.newInstance(TeamForgeGerritMapping.class)
                .createUnmarshaller().unmarshal(xml);
        assertEquals(new BigDecimal(3), m.getVersion());
        assertEquals(Arrays.asList("Read refs/* ALLOW", "ViewDrafts refs/* ALLOW"),
                MappingsMigratorTest.rights(MappingsMigratorTest.category(m, "default").getScmViewOnly()));
        assertEquals(Arrays.asList("Owner refs/* ALLOW", "Abandon refs/* ALLOW", "DeleteDrafts refs/* ALLOW"),
                MappingsMigratorTest.rights(MappingsMigratorTest.category(m, "dev").getScmAdmin()));
    }

    @Test
    public void missingOrTooOldLegacyFileExitsWithOne() throws Exception {
        // Here neither etc nor the legacy file exists.
        File site = tmp.newFolder();
        assertEquals(1, run(site));
        assertTrue(output.toString(), output.toString().contains("gerritforge.mappings not found"));

        // Version 1 is rejected, and the site must stay as it was, with the legacy file in place
        // and no XML written.
        site = site("mapping_format_version=1", "scm_view.1=READ,1,1");
        assertEquals(1, run(site));
        assertTrue(output.toString(), output.toString().contains("is too old (version: 1)"));
        assertTrue(new File(site, "etc/gerritforge.mappings").exists());
        assertFalse(new File(site, "etc/TeamForgeGerritMappings.xml").exists());
    }

    private File site(String... lines) throws Exception {
        File site = tmp.newFolder();
        new File(site, "etc").mkdirs();
        // Written in ISO-8859-1, one entry per line, under etc.
        Files.write(new File(site, "etc/gerritforge.mappings").toPath(), Arrays.asList(lines),
                StandardCharsets.ISO_8859_1);
        return site;
    }

    private int run(File site) throws Exception {
        // Uses this JVM's java binary and class path, as on the command line, with stderr merged
        // into stdout so error messages land in output too.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-DGERRIT_SITE=" + site.getPath(), "-cp", System.getProperty("java.class.path"),
                Main.class.getName()).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] buf = new byte[8192];
            // read returns -1 at end of stream. Draining everything before waitFor keeps the child
            // from blocking on a full pipe.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        output.setLength(0);
        output.append(out.toString("UTF-8"));
        // The child's exit status.
        return p.waitFor();
    }
}
