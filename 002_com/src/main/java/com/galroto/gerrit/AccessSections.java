package com.galroto.gerrit;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.common.data.Permission;
import com.google.gerrit.common.data.PermissionRule;

import java.util.List;

import javax.annotation.Nonnull;

public final class AccessSections {

    /**
     * Replaces the permissions of each section with copies whose rules are
     * filtered by {@code predicate}. Sections without any permission are
     * left out of the result.
     * @param in the sections to filter; they are modified in place
     * @param predicate decides which permission rules are kept
     * @return the remaining sections
     */
    public static Iterable<AccessSection> filterPermissionRules(
        Iterable<AccessSection> in,
        Predicate<PermissionRule> predicate) {

        // A copy is taken so that sections can be removed while the input is being iterated.
        List<AccessSection> sections = Lists.newArrayList(in);
        Function<Permission, Permission> transformer =
            permissionTransformer(predicate);

        for (AccessSection section: in) {
            // The transformed permissions are copied once into a mutable list of the same
            // size. So a section is dropped only when it had no
            // permissions at all; a permission whose rules were all filtered out stays, with no
            // rules.
            List<Permission> filteredSections = Lists.newArrayList(Lists.transform(
                section.getPermissions(),
                transformer));

            if (filteredSections.isEmpty()) {
                // This removes the first element equal to the section.
                sections.remove(section);
            } else {
                section.setPermissions(filteredSections);
            }
        }

        return sections;
    }

    private static Function<Permission, Permission> permissionTransformer(
        final Predicate<PermissionRule> predicate) {

        return new Function<Permission, Permission>() {
            @Override
            public Permission apply(@Nonnull Permission input) {

                // The filtered rules keep their order and form an immutable list.
                List<PermissionRule> rules = FluentIterable.from(input.getRules())
                    .filter(predicate)
                    .toList();
                // The copy takes the name, the filtered rules and the exclusive-group flag from
                // the input.
                Permission permission = new Permission(input.getName());
                permission.setRules(rules);
                permission.setExclusiveGroup(input.getExclusiveGroup());
                return permission;
            }
        };
    }

    private AccessSections() {}
}
