/*
 * Holds the path prefix of project admin pages, visible within the package only.
 */
package com.galroto.gerrit.client;

public final class GerritProjectAdminMenuAnchor {
    static final String PROJ_ADMIN_PREFIX = "/admin/projects/";
}
