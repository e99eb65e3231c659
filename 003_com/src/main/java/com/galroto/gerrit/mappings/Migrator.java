/*
 * Converts the old-style ref rights held by one MappedAccess into access sections with named
 * permissions and rules. The constructor reads each old permission into an OldRefRight, then
 * convertRights maps its category and min/max values onto new permission names, one section per
 * right. Rights for read access also create or reuse extra sections under "refs/for/" through
 * getAccessSection, which shares the same list. Every section ends up in accessSectionList, which
 * getAccessSectionList sorts before returning it.
 */
package com.galroto.gerrit.mappings;

import com.galroto.gerrit.mappings.config.MappedAccess;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;
import com.google.gerrit.reviewdb.ApprovalCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class Migrator {
  private static final Logger LOG = Logger.getLogger(Migrator.class);
  /**
   * Old category ids compared with each right's category; a category matching none of them is
   * turned into a "label-" permission.
   */
  private final String OLD_SUBMIT = "SUBM";
  private final String OLD_READ = "READ";
  private final String OLD_OWN = "OWN";
  private final String OLD_PUSH_TAG = "pTAG";
  private final String OLD_PUSH_HEAD = "pHD";
  private final String OLD_FORGE_IDENTITY = "FORG";
  private final String PUBLISH_DRAFTS = "publishDrafts";
  private final String VIEW_DRAFTS= "viewDrafts";


  private MappedAccess mappedAccess;

  /**
   * Holds both the one-section-per-right results and the "refs/for/" sections created on demand,
   * and is re-sorted in place on every getAccessSectionList call.
   */
  private List<AccessSection> accessSectionList;

  /**
   * The whole conversion runs here, so the sections are complete as soon as the object exists.
   */
  public Migrator(MappedAccess mappedAccess) {
    accessSectionList = new ArrayList<AccessSection>();
    this.mappedAccess = mappedAccess;
    convertRights();
  }

  public void addAccessSection(AccessSection accessSection) {
    accessSectionList.add(accessSection);
  }

  /**
   * Sorts the stored list itself and returns it rather than a copy, so callers see, and can
   * change, the migrator's own sections.
   */
  public List<AccessSection> getAccessSectionList() {
    Collections.sort(accessSectionList);
    return accessSectionList;
  }

  /**
   * Seeds the section with a permission named by the old category id; clearSection later drops any
   * permission that ended up without rules.
   */
  private List<Permission> permissions(OldRefRight oldRefRight) {
    List<Permission> perms = new ArrayList<Permission>();
    perms.add(new Permission(oldRefRight.category));
    return perms;
  }

  private void convertRights() {
    List<OldRefRight> myRights = readOldRefRightsFromMappedAccess(mappedAccess);
    if(myRights == null) {return;}
    for(OldRefRight old: myRights) {
      // A fresh section is made for every right, even when another right has the same pattern, so
      // several sections can share one name.
      AccessSection section = new AccessSection(old.ref_pattern);
      section.setName(old.ref_pattern);
      section.setPermissions(permissions(old));
      // group is never assigned below, so every rule built in this method gets a null group.
      GroupReference group = null;
      if(OLD_SUBMIT.equals(old.category)) {
        PermissionRule submit = rule(group);
        // A maximum of zero or less turns the grant into a deny rule.
        if(old.max_value <= 0) {
          submit.setDeny();
        }
        add(section, "submit", old.exclusive, submit);
      } else if(OLD_READ.equals(old.category)) {
        // The exclusive flag is set on read and on the three "refs/for/" permissions before any
        // rule is added, so they are marked even when the max value adds no rule to them.
        if(old.exclusive) {
          section.getPermission("read", true).setExclusiveGroup(true);
          newChangePermission(section,old.ref_pattern).setExclusiveGroup(true);
          newRebasePermission(section,old.ref_pattern).setExclusiveGroup(true);
          newMergePermission(section,old.ref_pattern).setExclusiveGroup(true);
        }
        PermissionRule read = rule(group);
        PermissionRule viewDrafts = rule(group);
        if(old.max_value <= 0) {
          read.setDeny();
          viewDrafts.setDeny();
        }
        add(section, "read", old.exclusive, read);
        add(section, VIEW_DRAFTS, old.exclusive, viewDrafts);
        if(3 <= old.max_value) {
          newMergePermission(section,old.ref_pattern).add(rule(group));
        }
        if(2 <= old.max_value) {
          newChangePermission(section,old.ref_pattern).add(rule(group));
          newRebasePermission(section,old.ref_pattern).add(rule(group));
          add(section, PUBLISH_DRAFTS, old.exclusive, rule(group));
        }

      } else if(OLD_OWN.equals(old.category)) {
        // Owner is never made exclusive, even when the pattern had the "-" prefix.
        add(section, "owner", false, rule(group));
      } else if(OLD_PUSH_TAG.equals(old.category)) {
        PermissionRule push = rule(group);
        if(old.max_value <= 0) {
          push.setDeny();
        }
        add(section, "pushTag", old.exclusive, push);
      } else if(OLD_PUSH_HEAD.equals(old.category)) {
        if(old.exclusive) {
          section.getPermission("push", true).setExclusiveGroup(true);
          section.getPermission("create", true).setExclusiveGroup(true);
        }

        PermissionRule push = rule(group);

        if(old.max_value <= 0) {
          push.setDeny();
        }
        // Force push is granted only at max 3 or more; max 2 allows push and create, and max 1
        // allows push alone.
        push.setForce(3 <= old.max_value);
        add(section, "push", old.exclusive, push);
        if(2 <= old.max_value) {
          add(section, "create", old.exclusive, rule(group));
        }
      } else if(OLD_FORGE_IDENTITY.equals(old.category)) {
        if(old.exclusive) {
          section.getPermission("forgeAuthor", true).setExclusiveGroup(true);
          section.getPermission("forgeCommitter", true).setExclusiveGroup(true);
          section.getPermission("forgeServerAsCommitter", true).setExclusiveGroup(true);
        }

        // Thresholds are cumulative: max 2 grants forgeAuthor and forgeCommitter, and max 3 adds
        // forgeServerAsCommitter.
        if(1 <= old.max_value) {
          add(section, "forgeAuthor", old.exclusive, rule(group));
        }
        if(2 <= old.max_value) {
          add(section, "forgeCommitter", old.exclusive, rule(group));
        }
        if(3 <= old.max_value) {
          add(section, "forgeServerAsCommitter", old.exclusive, rule(group));
        }
      } else {
        PermissionRule rule = rule(group);
        // For example, CRVW with -2/+2 becomes "label-CRVW" with range -2..2, while a 0/0 right
        // becomes a deny rule.
        rule.setRange(old.min_value, old.max_value);
        //   We can set deny() only if both min and max is 0 in old right definition.
        if(old.min_value == 0 && old.max_value == 0) {
          rule.setDeny();
        }
        add(section, "label-" + varNameOf(old.category), old.exclusive, rule);
      }
      // Only this section is passed through clearSection; the "refs/for/" sections are added
      // without it.
      addAccessSection(clearSection(section));
    }
  }

  /**
   * Looks a name up in the sorted list and returns the first match; if none matches, it creates an
   * empty section and adds it to the list, so later calls reuse it.
   */
  private AccessSection getAccessSection(String name) {
    Iterator<AccessSection> itr = getAccessSectionList().iterator();
    while(itr.hasNext()) {
      AccessSection section = itr.next();
      if(section.getName().equals(name)) {
        return section;
      }
    }
    AccessSection as = new AccessSection(name);
    addAccessSection(as);
    return as ;
  }

  /**
   * Creates the permission if the section lacks it; exclusive only ever sets the flag and never
   * clears one set earlier.
   */
  private static void add(AccessSection section, String name,
                          boolean exclusive, PermissionRule rule) {
    Permission p = section.getPermission(name, true);
    if(exclusive) {
      p.setExclusiveGroup(true);
    }
    p.add(rule);
  }

  // This will remove all Permissions with empty Rule List.
  private static AccessSection clearSection(AccessSection section) {
    // Empty permissions are collected first and removed after the loop, so the permission list is
    // not changed while it is being iterated.
    List<Permission> permissionsToRemove = new ArrayList<Permission>();
    LOG.info("SECTION : "+section.getName());
    for(Permission p : section.getPermissions()) {
      LOG.info("Permission : "+ p.getName());
      if(p.getRules().isEmpty()) {
        LOG.info("Rules for Permission : " + p.getName()  +" :is empty thus removing it");
        permissionsToRemove.add(p);
      }
    }
    if(!permissionsToRemove.isEmpty()) {
      for(Permission pr : permissionsToRemove) {
        LOG.info("This will be removed :" + pr.getName());
        section.removePermission(pr.getName());
      }
    }
    return section;
  }


  private Permission newMergePermission(AccessSection section, String name) {
    if(name.startsWith("^")) {
      name = "^refs/for/" +
          name.substring("^".length());
    } else {
      name = "refs/for/" + name;
    }
    return getAccessSection(name).getPermission("pushMerge", true);
  }

  /**
   * Same "refs/for/" mapping as newMergePermission, returning that section's push permission.
   */
  private Permission newChangePermission(AccessSection section, String name) {
    if(name.startsWith("^")) {
      name = "^refs/for/" +
          name.substring("^".length());
    } else {
      name = "refs/for/" + name;
    }
    return getAccessSection(name).getPermission("push", true);
  }

  /**
   * Same "refs/for/" mapping, returning that section's rebase permission.
   */
  private Permission newRebasePermission(AccessSection section, String name) {
    if(name.startsWith("^")) {
      name = "^refs/for/" +
          name.substring("^".length());
    } else {
      name = "refs/for/" + name;
    }
    return getAccessSection(name).getPermission("rebase", true);
  }

  private static PermissionRule rule(GroupReference group) {
    return new PermissionRule(group);
  }

  /**
   * Builds an ApprovalCategory whose id and name are both the given string and returns its name,
   * so the label name is the old category id.
   */
  private String varNameOf(String id) {
    ApprovalCategory category = null;
    if(category == null) {
      category = new ApprovalCategory(
          new ApprovalCategory.Id(id),
          id);
    }
    return category.getName();
  }

  /**
   * Keeps the order of the MappedAccess permissions; the result is never null, and is empty when
   * there are none.
   */
  private List<OldRefRight> readOldRefRightsFromMappedAccess(MappedAccess ma) {
    List<OldRefRight> oldRefRights = new ArrayList<OldRefRight>();
    for (MappedAccess.OldPermission oldPermission : ma.oldPermissions()) {
      oldRefRights.add(new OldRefRight(oldPermission));
    }
    return oldRefRights;
  }

  /**
   * Flattened copy of one old permission, with the exclusive marker taken out of the ref pattern.
   */
  private class OldRefRight {
    final int min_value;
    final int max_value;
    final String ref_pattern;
    final boolean exclusive;
    final String category;
    OldRefRight(MappedAccess.OldPermission oldPermission) {
      min_value = oldPermission.minValue();
      max_value = oldPermission.maxValue();
      category = oldPermission.categoryId().get();
      String r = oldPermission.refPattern().get();
      exclusive = r.startsWith("-");
      if (exclusive) r = r.substring(1);
      ref_pattern = r;
      LOG.info("\n AFTER transfer to Migrator: ");
      LOG.info("\n category(name) :"+category +" min :"+min_value+ " :max :"+max_value+
          ": ref :"+r+"\n");
    }
  }
}
