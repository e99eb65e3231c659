/*
 * Stand-in for the maker's desktop product (com.galroto.teamforge.api): an integrated application
 * linked to a TeamForge project. The site tree passes none.
 */
package com.galroto.teamforge.api.pluggable;

public class LinkPluggableComponentRow {
}
