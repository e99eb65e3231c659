/*
 * Checks a request's If-Match tag. A missing tag throws MissingEtagException (412). A tag of "*"
 * or one equal to the expected tag passes. Any other tag throws ConflictException (409) carrying
 * the expected tag.
 */
package com.galroto.rest;

import javax.ws.rs.core.EntityTag;

public class EntityTagHelper {

    private EntityTagHelper() {
    }

    public static void validateIfMatch(EntityTag ifMatch, EntityTag expectedTag) {

        if (ifMatch == null) {
            throw new MissingEtagException(expectedTag);
        }

        if (!ifMatch.getValue().equals("*") && !ifMatch.equals(expectedTag)) {
            throw new ConflictException(expectedTag);
        }
    }
}
