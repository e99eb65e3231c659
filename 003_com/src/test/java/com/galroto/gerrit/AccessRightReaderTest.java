/*
 * Builds AccessRightReader through MappingsStandaloneModule against a temporary site and checks
 * two cases. A site with an empty etc directory gets the bundled default mappings copied in
 * unchanged, and that copy is read back. A mappings file that breaks the schema makes the reader
 * log a validation message on stderr, but it still returns the unmarshalled content.
 */
package com.galroto.gerrit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galroto.gerrit.accessrights.BasicAccessRight;
import com.galroto.gerrit.accessrights.GerritRead;
import com.galroto.gerrit.accessrights.GerritViewDrafts;
import com.galroto.gerrit.accessrights.RepoCategory;
import com.galroto.gerrit.accessrights.TeamForgeGerritMapping;
import com.google.inject.Guice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AccessRightReader as MappingsStandaloneModule wires it, on a site given by -DGERRIT_SITE.
 */
public class AccessRightReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Captured when the test object is built, before any test swaps System.err, so both the
     * in-test reset and restore put back the real stream.
     */
    private final PrintStream err = System.err;

    /**
     * Runs after every test, including a failing one, so a redirected stderr or a leftover
     * GERRIT_SITE cannot leak into later tests in the same JVM.
     */
    @After
    public void restore() {
        System.setErr(err);
        System.clearProperty("GERRIT_SITE");
    }

    @Test
    public void writesTheDefaultMappingsWhenTheSiteHasNoneAndReadsThem() throws Exception {
        File site = tmp.newFolder();
        // An etc directory without a mappings file, so the reader has to write the default before
        // reading.
        new File(site, "etc").mkdirs();
        TeamForgeGerritMapping m = reader(site).getTeamForgeGerritMappings();

        byte[] bundled;
        // A relative resource name, resolved against this class's package.
        try (InputStream in = getClass().getResourceAsStream("TeamForgeGerritMappings.xml")) {
            bundled = IOUtils.toByteArray(in);
        }
        // Byte-for-byte equality, so the file on disk must be an unchanged copy of the resource,
        // not a re-serialised one.
        assertArrayEquals(bundled, Files.readAllBytes(new File(site, "etc/TeamForgeGerritMappings.xml").toPath()));
        List<String> names = new ArrayList<>();
        for (RepoCategory c : m.getRepoCategory()) {
            names.add(c.getName());
        }
        // containsAll lets the default hold further categories. The failure message lists the
        // names actually read.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("default", "optional_review", "custom",
                "mandatory_review")));
    }

    @Test
    public void fileBreakingTheSchemaIsLoggedAndStillRead() throws Exception {
        File site = tmp.newFolder();
        new File(site, "etc").mkdirs();
        // GerritRead lacks its required value
        Files.write(new File(site, "etc/TeamForgeGerritMappings.xml").toPath(), Arrays.asList(
                "<TeamForgeGerritMapping version=\"3\">",
                "  <RepoCategory name=\"default\">",
                "    <ScmViewOnly>",
                "      <GerritRead refPattern=\"refs/*\" exclusive=\"false\"/>",
                "      <GerritViewDrafts value=\"ALLOW\" refPattern=\"refs/*\" exclusive=\"false\"/>",
                "    </ScmViewOnly>",
                "  </RepoCategory>",
                "</TeamForgeGerritMapping>"), StandardCharsets.UTF_8);
        // stderr is redirected before the reader is built, because the validation message is
        // expected there.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, "UTF-8"));
        TeamForgeGerritMapping m = reader(site).getTeamForgeGerritMappings();
        // Restored at once so nothing printed after the read lands in the captured log.
        System.setErr(err);

        assertTrue(log.toString("UTF-8"), log.toString("UTF-8").contains("Parsing exception while validating"));
        // The invalid file still unmarshals. Both rights arrive in document order, and the first
        // has a null value because its attribute was absent.
        List<BasicAccessRight> rights = m.getRepoCategory().get(0).getScmViewOnly()
                .getGerritCodeReviewOrGerritVerifyOrGerritSubmit();
        assertEquals(2, rights.size());
        assertNull(((GerritRead) rights.get(0)).getValue());
        assertEquals("ALLOW", ((GerritViewDrafts) rights.get(1)).getValue());
    }

    private static AccessRightReader reader(File site) {
        // Set before the injector is built, so the wiring sees this site.
        System.setProperty("GERRIT_SITE", site.getPath());
        return Guice.createInjector(new MappingsStandaloneModule()).getInstance(AccessRightReader.class);
    }
}
