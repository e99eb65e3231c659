/*
 * Reads the gerritforge.mappings file under the Gerrit site, refuses it when it is in legacy mode,
 * and rebuilds its content as a mapping object model that is later written out as XML. The
 * constructor does all the work in a fixed order: load the config, create an empty mapping, then
 * walk every repo category and each of its mapped accesses. For each mapped access a Migrator
 * supplies Gerrit access sections. Every permission in them becomes a typed access right through
 * createAccessRight, and the resulting group is stored in the category slot named by that access's
 * cluster. An IO failure or an unsupported file ends the process with exit status 1.
 */
package com.galroto.gerrit.mappings;

import com.galroto.gerrit.accessrights.AccessRightsGroup;
import com.galroto.gerrit.accessrights.BasicAccessRight;
import com.galroto.gerrit.accessrights.GerritAbandon;
import com.galroto.gerrit.accessrights.GerritCodeReview;
import com.galroto.gerrit.accessrights.GerritCreateReference;
import com.galroto.gerrit.accessrights.GerritDeleteDrafts;
import com.galroto.gerrit.accessrights.GerritForgeAuthorIdentity;
import com.galroto.gerrit.accessrights.GerritForgeCommitterIdentity;
import com.galroto.gerrit.accessrights.GerritForgeServerIdentity;
import com.galroto.gerrit.accessrights.GerritOwner;
import com.galroto.gerrit.accessrights.GerritPublishDrafts;
import com.galroto.gerrit.accessrights.GerritPush;
import com.galroto.gerrit.accessrights.GerritPushAnnotatedTag;
import com.galroto.gerrit.accessrights.GerritPushMerges;
import com.galroto.gerrit.accessrights.GerritPushSignedTag;
import com.galroto.gerrit.accessrights.GerritRead;
import com.galroto.gerrit.accessrights.GerritRebase;
import com.galroto.gerrit.accessrights.GerritSubmit;
import com.galroto.gerrit.accessrights.GerritVerify;
import com.galroto.gerrit.accessrights.GerritViewDrafts;
import com.galroto.gerrit.accessrights.RepoCategory;
import com.galroto.gerrit.accessrights.TeamForgeGerritMapping;
import com.galroto.gerrit.mappings.config.MappedAccess;
import com.galroto.gerrit.mappings.config.MappedAccessConfig;
import com.galroto.gerrit.mappings.config.RepoCategoryConfig;
import com.galroto.gerrit.mappings.config.RepoCategoryConfigLoader;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class finds the old gerrit mapping information and converts it into an
 * intermediate java object which will be converted into an XML.
 */
public class MappingsMigrator {
    private static final Logger LOG = LoggerFactory.getLogger(MappingsMigrator.class);
    /**
     * Site root that GERRIT_MAPPINGS_FILE is appended to; it must be set before
     * loadRepoCategoryConfig runs.
     */
    private String gerritSite;
    /**
     * Written into the output mapping as its version, after conversion to BigDecimal.
     */
    private int targetVersion;

    /**
     * Parsed content of the mappings file; null until loadRepoCategoryConfig succeeds, then the
     * source of every repo category.
     */
    private RepoCategoryConfig repoCategoryConfig;
    /**
     * Output model filled by retrieveRepoCategoriesFromConfigAndConvert; the getter below returns
     * this same instance.
     */
    private TeamForgeGerritMapping teamForgeGerritMapping;
    /**
     * Path with a leading slash, appended to the site path; MappingsXmlBuilder also uses it to
     * find the file to rename.
     */
    public static final String GERRIT_MAPPINGS_FILE = "/etc/gerritforge.mappings";

    public TeamForgeGerritMapping getTeamForgeGerritMapping() {
        return teamForgeGerritMapping;
    }

    /**
     * Runs the whole migration eagerly. The two fields must be assigned first, because loading
     * reads gerritSite and conversion reads targetVersion and the loaded config. An IOException,
     * including FileNotFoundException for a missing file, is logged and the JVM exits with status
     * 1, so callers never receive it.
     */
    public MappingsMigrator(String gerritSite, int targetVersion) {
        try {
            this.gerritSite = gerritSite;
            this.targetVersion = targetVersion;
            loadRepoCategoryConfig();
            teamForgeGerritMapping = new TeamForgeGerritMapping();
            retrieveRepoCategoriesFromConfigAndConvert();
        } catch (IOException e) {
            LOG.error("Exception:", e);
            System.exit(1);
        }
    }

    /**
     * For each repoCategory, retrieve the necessary mapping information and perform migration
     *
     * @throws IOException
     */
    private void retrieveRepoCategoriesFromConfigAndConvert() throws IOException {
        // For example, a targetVersion of 3 is written as BigDecimal 3.
        teamForgeGerritMapping.setVersion(new BigDecimal(this.targetVersion)); // setting the version of the mapping file
        // Clearing first means the category list holds only what this pass adds, even if the
        // mapping already had entries.
        teamForgeGerritMapping.getRepoCategory().clear();
        // One RepoCategory is built per config entry and named by its key; the order follows the
        // map returned by getRepoCategories.
        for (Map.Entry<String, MappedAccessConfig> config : repoCategoryConfig.getRepoCategories().entrySet()) {
            LOG.debug("Using RepoCategory: " + config.getKey());
            RepoCategory repoCategory = new RepoCategory();
            repoCategory.setName(config.getKey());
            // Stored as the string true or false rather than as a boolean.
            repoCategory.setKeepRightsAddedInGerrit(
                    BooleanUtils.toStringTrueFalse(config.getValue().isKeepRightsAddedInGerrit()));
            for (MappedAccess ma : config.getValue().mappings()) {
                LOG.debug(ma.toString());
                LOG.debug("\n---------------------------:");
                // A new map is made for each mapped access, so it ends up with exactly one entry:
                // the cluster of ma.
                Map<String, AccessRightsGroup> clusterToAccessRightMap = new HashMap<>(); //Migration is performed on a per cluster basis

                Migrator migrator = new Migrator(ma);
                //Return corresponding accessRightGroup for the clusterType
                retrieveAndStoreRights(ma, migrator, clusterToAccessRightMap);

                // Copies the group into the slot whose name equals the cluster string. A cluster
                // other than these five is dropped without a log, and a later mapped access with
                // the same cluster replaces the group set by an earlier one.
                for (Map.Entry<String, AccessRightsGroup> entry : clusterToAccessRightMap.entrySet()) {
                    if (entry.getKey().equals("scm_admin")) { repoCategory.setScmAdmin(entry.getValue()); }
                    if (entry.getKey().equals("scm_delete")) { repoCategory.setScmDeleteView(entry.getValue()); }
                    if (entry.getKey().equals("scm_commit")) { repoCategory.setScmCommitView(entry.getValue()); }
                    if (entry.getKey().equals("scm_view")) { repoCategory.setScmViewOnly(entry.getValue()); }
                    if (entry.getKey().equals("none")) { repoCategory.setScmNone(entry.getValue()); }
                }
            }
            // Added even when no mapped access matched a known cluster, in which case its slots
            // stay unset.
            teamForgeGerritMapping.getRepoCategory().add(repoCategory);
        }
    }

    /**
     * load the legacy mapping file, checks if it's of the required format
     *
     * @throws IOException
     */
    private void loadRepoCategoryConfig() throws IOException {
        // The site path is concatenated without a separator check. With the default
        // "/opt/galroto/gerrit/" this gives "/opt/galroto/gerrit//etc/gerritforge.mappings",
        // and File normalises the double slash.
        File f = new File(gerritSite + GERRIT_MAPPINGS_FILE);
        // The FileNotFoundException thrown here is caught by the constructor, which exits with
        // status 1.
        if (!f.exists()) {
            LOG.error("Default mappings are missing: file " + f + " not found");
            throw new FileNotFoundException();
        }

        FileReader reader = new FileReader(f);
        try {
            // Parsing is delegated to RepoCategoryConfigLoader; an IOException it throws passes up
            // to the constructor after the finally block closes the reader.
            repoCategoryConfig = new RepoCategoryConfigLoader().load(reader);
            try {
                if (repoCategoryConfig.isLegacyMode()) {
                    LOG.error("Current mappings (loaded from " + f.getName() + ") is too old (version: " + repoCategoryConfig.getVersion() + ")");
                    // Throwing here only routes control into the catch below, which logs the
                    // supported-format message and exits with status 1; that catch also handles
                    // any exception thrown by isLegacyMode itself.
                    throw new Exception();
                }
            } catch (Exception e) {
                LOG.error("Unsupported gerritforge.mappings found. " +
                        "This migration step is only valid for Mappings format version 2 (from TeamForge Git Integration v 7.0.0 onwards). \n " +
                        "Make sure that you're upgrading from version >= Git Integration v 7.0.0", e);
                System.exit(1);
            }
        } finally {
            reader.close();
        }
        LOG.info("Current mappings (loaded from " + f + "):");
        // Logs the accepted config between the two markers before any conversion starts.
        repoCategoryConfig.dump();
        LOG.info("End of mappings");
    }

    /**
     * Builds the AccessRightsGroup for the access sections of the migrator and
     * stores it under the cluster of the mapped access.
     */
    private void retrieveAndStoreRights(MappedAccess ma, Migrator migrator, Map<String, AccessRightsGroup> clusterToAccessRightMap) {
        AccessRightsGroup accessRightsGroup = getAccessRightsGroup(migrator);

        // Keyed by the cluster's toString, which must equal one of the names tested in
        // retrieveRepoCategoriesFromConfigAndConvert, such as scm_admin, for the group to be kept.
        clusterToAccessRightMap.put(ma.cluster().toString(), accessRightsGroup);
    }

    /**
     * Flattens every access section of the migrator into one group. Each permission that has at
     * least one rule and a recognised name yields one access right, and pushTag and owner add
     * extra rights; any other permission is logged and skipped.
     */
    private AccessRightsGroup getAccessRightsGroup(Migrator migrator) {

        AccessRightsGroup accessRightsGroup = new AccessRightsGroup();

        /*
         * Each section represent a single ref pattern.
         * Each permission represent an access right related to the section.
         */
        for (AccessSection accessSection : migrator.getAccessSectionList()) {
            // The section name is the ref pattern shared by every right built from its
            // permissions.
            String refPattern = accessSection.getName();
            for (Permission p : accessSection.getPermissions()) {
                // May be null, in which case initAccessRights stores null rather than true or
                // false.
                Boolean isExclusive = p.getExclusiveGroup();
                String permission = p.getName();

                // Only the last rule of the permission is used: with rules A, B and C, only C sets
                // the action or range.
                PermissionRule pr = getLastPermissionRule(p);
                if (pr == null) {
                    LOG.warn("Unable to get perrmission rule for permision '" + permission + "'. Permission will be ignored.");
                    continue;
                }

                BasicAccessRight bar = createAccessRight(permission, pr, isExclusive, refPattern);
                if (bar == null) {
                    LOG.warn("Unrecognized permission '" + permission + "' will be ignored.");
                    continue;
                }

                add(accessRightsGroup, bar);

                // pushTag yields two rights from the same rule: the annotated-tag right from
                // createAccessRight and a signed-tag right here.
                if (p.getName().equals("pushTag")) {
                    add(accessRightsGroup, pushSignedTag(isExclusive, refPattern, pr));
                }
                // The owner permission also sets the access rights "abandon" and "delete drafts".
                if (p.getName().equals("owner")) {
                    add(accessRightsGroup, abandon(isExclusive, refPattern, pr));
                    add(accessRightsGroup, deleteDrafts(isExclusive, refPattern, pr));
                }
            }
        }
        return accessRightsGroup;
    }

    /**
     * Add the access rights's corresponding ACLs to the access rights object model
     */
    private void add(AccessRightsGroup arg, BasicAccessRight bar) {
        // Every right type shares this one list on the group, kept in the order the rights are
        // added.
        arg.getGerritCodeReviewOrGerritVerifyOrGerritSubmit().add(bar);
    }

    /**
     * Reached both through the abandon permission and as a side effect of owner, so a section
     * holding both permissions yields two abandon rights for the same ref pattern.
     */
    private BasicAccessRight abandon(Boolean isExclusive, String refPattern, PermissionRule pr) {
        GerritAbandon gerritAbandon = (GerritAbandon) initAccessRights(new GerritAbandon(), isExclusive, refPattern);

        gerritAbandon.setValue(getAction(pr));

        return gerritAbandon;
    }

    /**
     * Built only alongside pushTag; no permission name in createAccessRight maps here directly.
     */
    private BasicAccessRight pushSignedTag(Boolean isExclusive, String refPattern, PermissionRule pr) {
        GerritPushSignedTag gerritPushSignedTag = (GerritPushSignedTag) initAccessRights(new GerritPushSignedTag(), isExclusive, refPattern);

        gerritPushSignedTag.setValue(getAction(pr));

        return gerritPushSignedTag;
    }

    /**
     * Like the other value rights, it takes its ref pattern and exclusive flag from
     * initAccessRights and the rule's action string; force and range are not copied.
     */
    private BasicAccessRight publishDrafts(Boolean isExclusive, String refPattern, PermissionRule pr) {
        GerritPublishDrafts gerritPublishDrafts = (GerritPublishDrafts) initAccessRights(new GerritPublishDrafts(), isExclusive, refPattern);

        gerritPublishDrafts.setValue(getAction(pr));

        return gerritPublishDrafts;
    }

    private BasicAccessRight viewDrafts(Boolean isExclusive, String refPattern, PermissionRule pr) {
        GerritViewDrafts gerritViewDrafts = (GerritViewDrafts) initAccessRights(new GerritViewDrafts(), isExclusive, refPattern);

        gerritViewDrafts.setValue(getAction(pr));

        return gerritViewDrafts;
    }

    /**
     * Built only for owner permissions; createAccessRight has no deleteDrafts name.
     */
    private BasicAccessRight deleteDrafts(Boolean isExclusive, String refPattern, PermissionRule pr) {
        GerritDeleteDrafts gerritDeleteDrafts = (GerritDeleteDrafts) initAccessRights(new GerritDeleteDrafts(), isExclusive, refPattern);

        gerritDeleteDrafts.setValue(getAction(pr));

        return gerritDeleteDrafts;
    }

    private BasicAccessRight read(Boolean isExclusive, String refPattern, PermissionRule pr) {
        GerritRead gerritRead = (GerritRead) initAccessRights(new GerritRead(), isExclusive, refPattern);

        gerritRead.setValue(getAction(pr));

        return gerritRead;
    }

    private BasicAccessRight create(Boolean isExclusive, String refPattern, PermissionRule pr) {
        GerritCreateReference gerritCreate = (GerritCreateReference) initAccessRights(new GerritCreateReference(), isExclusive, refPattern);

        gerritCreate.setValue(getAction(pr));

        return gerritCreate;
    }

    private BasicAccessRight forgeAuthor(Boolean isExclusive, String refPattern, PermissionRule pr) {
        GerritForgeAuthorIdentity gerritForgeAuthorIdentity = (GerritForgeAuthorIdentity) initAccessRights(new GerritForgeAuthorIdentity(), isExclusive, refPattern);

        gerritForgeAuthorIdentity.setValue(getAction(pr));

        return gerritForgeAuthorIdentity;
    }

    private BasicAccessRight forgeCommiter(Boolean isExclusive, String refPattern, PermissionRule pr) {
        GerritForgeCommitterIdentity gerritForgeCommitterIdentity = (GerritForgeCommitterIdentity) initAccessRights(new GerritForgeCommitterIdentity(), isExclusive, refPattern);

        gerritForgeCommitterIdentity.setValue(getAction(pr));

        return gerritForgeCommitterIdentity;
    }

    private BasicAccessRight forgeServerAsCommitter(Boolean isExclusive, String refPattern, PermissionRule pr) {
        GerritForgeServerIdentity gerritForgeServerIdentity = (GerritForgeServerIdentity) initAccessRights(new GerritForgeServerIdentity(), isExclusive, refPattern);

        gerritForgeServerIdentity.setValue(getAction(pr));

        return gerritForgeServerIdentity;
    }

    private BasicAccessRight owner(Boolean isExclusive, String refPattern, PermissionRule pr) {
        GerritOwner gerritOwner = (GerritOwner) initAccessRights(new GerritOwner(), isExclusive, refPattern);
        gerritOwner.setValue(getAction(pr));
        return gerritOwner;
    }

    private BasicAccessRight pushMerge(Boolean isExclusive, String refPattern, PermissionRule pr) {
        GerritPushMerges gerritPushMerges = (GerritPushMerges) initAccessRights(new GerritPushMerges(), isExclusive, refPattern);

        gerritPushMerges.setValue(getAction(pr));

        return gerritPushMerges;
    }

    private BasicAccessRight submit(Boolean isExclusive, String refPattern, PermissionRule pr) {
        GerritSubmit gerritSubmit = (GerritSubmit) initAccessRights(new GerritSubmit(), isExclusive, refPattern);
        gerritSubmit.setValue(getAction(pr));
        return gerritSubmit;
    }

    private BasicAccessRight rebase(Boolean isExclusive, String refPattern, PermissionRule pr) {
        GerritRebase gerritRebase = (GerritRebase) initAccessRights(new GerritRebase(), isExclusive, refPattern);

        gerritRebase.setValue(getAction(pr));

        return gerritRebase;
    }

    /**
     * Label rights copy the rule's numeric range instead of an action, so the rule's action is not
     * carried over; a rule from -2 to +2 gives a lower range of -2 and an upper range of +2.
     */
    private BasicAccessRight codeReview(Boolean isExclusive, String refPattern, PermissionRule pr) {
        GerritCodeReview gerritCodeReview = (GerritCodeReview) initAccessRights(new GerritCodeReview(), isExclusive, refPattern);

        gerritCodeReview.setLowerRange(pr.getMin());
        gerritCodeReview.setUpperRange(pr.getMax());

        return gerritCodeReview;
    }

    private BasicAccessRight verify(Boolean isExclusive, String refPattern, PermissionRule pr) {
        GerritVerify gerritVerify = (GerritVerify) initAccessRights(new GerritVerify(), isExclusive, refPattern);

        gerritVerify.setLowerRange(pr.getMin());
        gerritVerify.setUpperRange(pr.getMax());

        return gerritVerify;
    }

    /**
     * Push rights add the rule's force flag, as the string true or false, next to the action.
     */
    private BasicAccessRight push(Boolean isExclusive, String refPattern, PermissionRule pr) {
        GerritPush gerritPush = (GerritPush) initAccessRights(new GerritPush(), isExclusive, refPattern);
        gerritPush.setValue(getAction(pr));
        gerritPush.setForcePush(getForce(pr));
        return gerritPush;
    }

    private BasicAccessRight pushTag(Boolean isExclusive, String refPattern, PermissionRule pr) {
        GerritPushAnnotatedTag gerritPushAnnotatedTag = (GerritPushAnnotatedTag) initAccessRights(new GerritPushAnnotatedTag(), isExclusive, refPattern);
        gerritPushAnnotatedTag.setValue(getAction(pr));
        gerritPushAnnotatedTag.setForcePush(getForce(pr));
        return gerritPushAnnotatedTag;
    }

    /**
     * Creates an AccessRight Object based on the permission
     */
    private BasicAccessRight createAccessRight(String permission, PermissionRule pr, Boolean isExclusive, String refPattern) {
        LOG.info("PERMISSION :" + permission);
        if (permission.equals("READ")) {
            return read(isExclusive, refPattern, pr);
        } else if (permission.equals("create")) {
            return create(isExclusive, refPattern, pr);
        } else if (permission.equals("forgeAuthor")) {
            return forgeAuthor(isExclusive, refPattern, pr);
        } else if (permission.equals("forgeCommitter")) {
            return forgeCommiter(isExclusive, refPattern, pr);
        } else if (permission.equals("forgeServerAsCommitter")) {
            return forgeServerAsCommitter(isExclusive, refPattern, pr);
        } else if (permission.equals("owner")) {
            return owner(isExclusive, refPattern, pr);
        } else if (permission.equals("pushMerge")) {
            return pushMerge(isExclusive, refPattern, pr);
        } else if (permission.equals("submit")) {
            return submit(isExclusive, refPattern, pr);
        } else if (permission.equals("abandon")) {
            return abandon(isExclusive, refPattern, pr);
        }  else if (permission.equals("rebase")) {
            return rebase(isExclusive, refPattern, pr);
        } else if (permission.equals("label-CRVW")) {
            return codeReview(isExclusive, refPattern, pr);
        } else if (permission.equals("label-VRIF")) {
            return verify(isExclusive, refPattern, pr);
        } else if (permission.equals("push")) {
            return push(isExclusive, refPattern, pr);
        } else if (permission.equals("pushTag")) {
            return pushTag(isExclusive, refPattern, pr);
        } else if (permission.equals("viewDrafts")) {
            return viewDrafts(isExclusive, refPattern, pr);
        } else if (permission.equals("publishDrafts")) {
            return publishDrafts(isExclusive, refPattern, pr);
        }
        return null;
    }

    private PermissionRule getLastPermissionRule(Permission p) {
        // Returns null for a null permission, a null rule list or an empty list; otherwise it
        // returns the rule at index size minus one, for example index 2 of three rules.
        if (p != null && p.getRules() != null && p.getRules().size() >= 1) {
            return p.getRules().get(p.getRules().size() - 1);
        } else {
            return null;
        }
    }

    private String getAction(PermissionRule pr) {
        // The action's toString becomes the right's value.
        return pr.getAction().toString();
    }

    private String getForce(PermissionRule pr) {
        // Gives the string true or false for the rule's force flag.
        return BooleanUtils.toStringTrueFalse(pr.getForce());
    }

    /**
     * Common functionalities for AccessRight Object creation
     */
    private BasicAccessRight initAccessRights(BasicAccessRight bar, Boolean isExclusive, String refName) {
        // Commons Lang maps TRUE to true, FALSE to false and null to null here.
        bar.setExclusive(BooleanUtils.toStringTrueFalse(isExclusive));
        bar.setRefPattern(refName);
        return bar;
    }
}
