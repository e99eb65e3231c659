package com.galroto.gerrit.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A user as the repository browser lists it (in SuggestedUsers).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Person {
}
