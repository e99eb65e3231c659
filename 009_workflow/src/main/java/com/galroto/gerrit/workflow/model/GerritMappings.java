/*
 * Declares an empty public class with no fields or methods.
 */
package com.galroto.gerrit.workflow.model;

public class GerritMappings {
	
}
