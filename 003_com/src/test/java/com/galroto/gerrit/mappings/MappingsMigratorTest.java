package com.galroto.gerrit.mappings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.galroto.gerrit.accessrights.AccessRightsGroup;
import com.galroto.gerrit.accessrights.BasicAccessRight;
import com.galroto.gerrit.accessrights.GerritCodeReview;
import com.galroto.gerrit.accessrights.GerritVerify;
import com.galroto.gerrit.accessrights.RepoCategory;
import com.galroto.gerrit.accessrights.TeamForgeGerritMapping;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The migration rules: legacy categories, levels and ranges, clusters, ref patterns, repository
 * categories and keep_rights_added_in_gerrit, run through MappingsMigrator on a site made per test.
 */
public class MappingsMigratorTest {
    /**
     * Gives each test its own folders, removed after the test, so sites built by migrate never
     * share a mappings file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readLevelsStackAndZeroDenies() throws Exception {
        // The range max picks a level: 1..1 gives Read and ViewDrafts, 1..2 adds PublishDrafts
        // plus Push and Rebase on the refs/for/ form of the pattern, and 1..3 also adds
        // PushMerges; the none line with -1..0 turns Read and ViewDrafts into DENY.
        TeamForgeGerritMapping m = migrate(
                "scm_view.1=READ,1,1",
                "scm_commit.1=READ,1,2",
                "scm_delete.1=READ,1,3",
                "none.1=READ,-1,0,-refs/*");
        RepoCategory c = category(m, "default");
        assertEquals(Arrays.asList("Read refs/* ALLOW", "ViewDrafts refs/* ALLOW"), rights(c.getScmViewOnly()));
        assertEquals(Arrays.asList("Read refs/* ALLOW", "ViewDrafts refs/* ALLOW", "PublishDrafts refs/* ALLOW",
                "Push refs/for/refs/* ALLOW", "Rebase refs/for/refs/* ALLOW"), rights(c.getScmCommitView()));
        assertEquals(Arrays.asList("Read refs/* ALLOW", "ViewDrafts refs/* ALLOW", "PublishDrafts refs/* ALLOW",
                "PushMerges refs/for/refs/* ALLOW", "Push refs/for/refs/* ALLOW", "Rebase refs/for/refs/* ALLOW"),
                rights(c.getScmDeleteView()));
        // "-" makes the right exclusive; the refs/for/ permissions it flags carry no rule and are left out
        assertEquals(Arrays.asList("Read refs/* DENY exclusive", "ViewDrafts refs/* DENY exclusive"),
                rights(c.getScmNone()));
    }

    @Test
    public void pushHeadLevels() throws Exception {
        // pHD follows the same levels on the given pattern: 0..0 denies Push, 1..1 allows it, 1..2
        // adds CreateReference, and 1..3 with a "-" pattern makes both exclusive and sets force on
        // Push.
        RepoCategory c = category(migrate(
                "none.1=pHD,0,0,refs/heads/*",
                "scm_view.1=pHD,1,1,refs/heads/*",
                "scm_commit.1=pHD,1,2,refs/heads/*",
                "scm_delete.1=pHD,1,3,-refs/heads/*"), "default");
        assertEquals(Arrays.asList("Push refs/heads/* DENY"), rights(c.getScmNone()));
        assertEquals(Arrays.asList("Push refs/heads/* ALLOW"), rights(c.getScmViewOnly()));
        assertEquals(Arrays.asList("Push refs/heads/* ALLOW", "CreateReference refs/heads/* ALLOW"),
                rights(c.getScmCommitView()));
        assertEquals(Arrays.asList("Push refs/heads/* ALLOW exclusive force",
                "CreateReference refs/heads/* ALLOW exclusive"), rights(c.getScmDeleteView()));
    }

    @Test
    public void tagOwnerSubmitAndForgeRights() throws Exception {
        // pTAG at level 1 yields both tag kinds, SUBM 0..0 gives a DENY Submit, OWN 1..1 gives
        // Owner with Abandon and DeleteDrafts, and FORG grows from author and committer identity
        // at 1..2 to server identity as well at 1..3.
        RepoCategory c = category(migrate(
                "scm_commit.1=pTAG,1,1,refs/tags/*",
                "scm_commit.2=SUBM,0,0,refs/heads/*",
                "scm_delete.1=FORG,1,2",
                "scm_admin.1=OWN,1,1",
                "scm_admin.2=SUBM,1,1,refs/heads/*",
                "scm_admin.3=FORG,1,3"), "default");
        // sections come out sorted by ref pattern
        assertEquals(Arrays.asList("Submit refs/heads/* DENY", "PushAnnotatedTag refs/tags/* ALLOW",
                "PushSignedTag refs/tags/* ALLOW"), rights(c.getScmCommitView()));
        assertEquals(Arrays.asList("ForgeAuthorIdentity refs/* ALLOW", "ForgeCommitterIdentity refs/* ALLOW"),
                rights(c.getScmDeleteView()));
        assertEquals(Arrays.asList("Owner refs/* ALLOW", "Abandon refs/* ALLOW", "DeleteDrafts refs/* ALLOW",
                "ForgeAuthorIdentity refs/* ALLOW", "ForgeCommitterIdentity refs/* ALLOW",
                "ForgeServerIdentity refs/* ALLOW", "Submit refs/heads/* ALLOW"),
                rights(c.getScmAdmin()));
    }

    @Test
    public void labelsKeepTheirRanges() throws Exception {
        RepoCategory c = category(migrate(
                "scm_commit.1=CRVW,-1,1,refs/heads/*",
                "scm_commit.2=VRIF,0,0,refs/heads/*",
                "scm_admin.1=CRVW,-2,2",
                "scm_admin.2=VRIF,-1,1"), "default");
        assertEquals(Arrays.asList("CodeReview refs/heads/* -1..1", "Verify refs/heads/* 0..0"),
                rights(c.getScmCommitView()));
        assertEquals(Arrays.asList("CodeReview refs/* -2..2", "Verify refs/* -1..1"), rights(c.getScmAdmin()));
    }

    @Test
    public void regexRefPatternsGetTheirReviewSection() throws Exception {
        // A pattern starting with ^ keeps the ^ in front in its review section, with refs/for/
        // inserted after it, which gives ^refs/for/refs/heads/.*; that sorts before ^refs/heads/.*
        // because 'f' is below 'h'.
        RepoCategory c = category(migrate("scm_commit.1=READ,1,2,^refs/heads/.*"), "default");
        assertEquals(Arrays.asList("Push ^refs/for/refs/heads/.* ALLOW", "Rebase ^refs/for/refs/heads/.* ALLOW",
                "Read ^refs/heads/.* ALLOW", "ViewDrafts ^refs/heads/.* ALLOW",
                "PublishDrafts ^refs/heads/.* ALLOW"), rights(c.getScmCommitView()));
    }

    @Test
    public void repoCategoriesAndKeepRightsAddedInGerrit() throws Exception {
        // A dev. or qa. prefix routes the line into that repository category;
        // keep_rights_added_in_gerrit reads "true" where the file does not set it.
        TeamForgeGerritMapping m = migrate(
                "dev.scm_view.1=READ,1,1",
                "dev.keep_rights_added_in_gerrit=false",
                "qa.scm_view.1=READ,1,1");
        // The version comes from the constructor argument in migrate, not from the file's version
        // 2 header.
        assertEquals(new BigDecimal(3), m.getVersion());
        assertEquals("false", category(m, "dev").getKeepRightsAddedInGerrit());
        assertEquals("true", category(m, "qa").getKeepRightsAddedInGerrit());
        // the default category is always there, empty when the file has no rights for it
        RepoCategory c = category(m, "default");
        assertNull(c.getScmViewOnly());
        assertEquals("true", c.getKeepRightsAddedInGerrit());

        // Without a prefix the flag applies to the default category, and the value FALSE is
        // accepted and stored as "false".
        m = migrate("scm_view.1=READ,1,1", "keep_rights_added_in_gerrit=FALSE");
        assertEquals("false", category(m, "default").getKeepRightsAddedInGerrit());
    }

    @Test
    public void unknownCategoryClusterOrRangeIsRejected() throws Exception {
        // Each line fails for one reason: an unknown category, an unknown cluster, a non-numeric
        // bound, a missing max, and a flag value of maybe.
        for (String line : Arrays.asList("scm_view.1=XYZ,1,1", "scm_owner.1=READ,1,1", "scm_view.1=READ,one,1",
                "scm_view.1=READ,1", "dev.keep_rights_added_in_gerrit=maybe")) {
            // Each line runs in its own migrate call, so one rejection cannot hide a line that is
            // wrongly accepted.
            try {
                migrate(line);
                fail("accepted " + line);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /**
     * Writes the lines in ISO-8859-1, the encoding of Java properties files, to
     * etc/gerritforge.mappings under a new site folder and returns the mapping built for target
     * version 3; any IOException from writing reaches the test.
     */
    private TeamForgeGerritMapping migrate(String... lines) throws IOException {
        File site = tmp.newFolder();
        File etc = new File(site, "etc");
        etc.mkdirs();
        List<String> file = new ArrayList<>();
        file.add("mapping_format_version=2");
        file.addAll(Arrays.asList(lines));
        Files.write(new File(etc, "gerritforge.mappings").toPath(), file, StandardCharsets.ISO_8859_1);
        return new MappingsMigrator(site.getPath(), 3).getTeamForgeGerritMapping();
    }

    /**
     * Searches by name in list order; a missing category fails the test with AssertionError
     * instead of returning null.
     */
    static RepoCategory category(TeamForgeGerritMapping m, String name) {
        for (RepoCategory c : m.getRepoCategory()) {
            if (name.equals(c.getName())) {
                return c;
            }
        }
        throw new AssertionError("no category " + name);
    }

    /** Each right as "Kind refPattern ACTION [exclusive] [force]", or "Kind refPattern min..max" for labels. */
    static List<String> rights(AccessRightsGroup group) throws Exception {
        List<String> out = new ArrayList<>();
        for (BasicAccessRight r : group.getGerritCodeReviewOrGerritVerifyOrGerritSubmit()) {
            // The kind is the class's simple name minus its first six characters, the length of
            // "Gerrit", so "Read" comes from a class whose name carries that prefix.
            String s = r.getClass().getSimpleName().substring("Gerrit".length()) + " " + r.getRefPattern();
            // Label rights show their range instead of an ALLOW or DENY value.
            if (r instanceof GerritCodeReview) {
                s += " " + ((GerritCodeReview) r).getLowerRange() + ".." + ((GerritCodeReview) r).getUpperRange();
            } else if (r instanceof GerritVerify) {
                s += " " + ((GerritVerify) r).getLowerRange() + ".." + ((GerritVerify) r).getUpperRange();
            } else {
                // getValue is looked up by reflection on the concrete class, and its result is
                // appended through string concatenation.
                s += " " + r.getClass().getMethod("getValue").invoke(r);
            }
            // exclusive is compared with the string "true", so null or any other value leaves the
            // suffix off.
            if ("true".equals(r.getExclusive())) {
                s += " exclusive";
            }
            // Only some right classes have getForcePush; for the rest getMethod throws
            // NoSuchMethodException, which here just means no force suffix.
            try {
                if ("true".equals(r.getClass().getMethod("getForcePush").invoke(r))) {
                    s += " force";
                }
            } catch (NoSuchMethodException noForceFlag) {
            }
            out.add(s);
        }
        return out;
    }
}
