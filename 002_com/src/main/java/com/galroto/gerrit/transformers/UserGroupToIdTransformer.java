/*
 * Guava function, injectable as a singleton, that extracts the id string from a SOAP user group
 * row.
 */
package com.galroto.gerrit.transformers;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapRow;
import com.google.common.base.Function;

import javax.inject.Singleton;

@Singleton
public class UserGroupToIdTransformer implements Function<UserGroupSoapRow, String> {

    @Override
    public String apply(UserGroupSoapRow input) {
        return input.getId();
    }

}
