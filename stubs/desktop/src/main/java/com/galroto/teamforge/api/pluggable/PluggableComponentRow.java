/*
 * Stand-in for the maker's desktop product (com.galroto.teamforge.api): an integrated application
 * of a TeamForge site. The site tree passes none.
 */
package com.galroto.teamforge.api.pluggable;

public class PluggableComponentRow {
}
