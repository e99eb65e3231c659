/*
 * Supplies the principal used for requests that carry no authenticated user.
 */
package com.galroto.rest.auth;

import java.security.Principal;

public interface AnonymousPrincipalProvider {
    Principal getAnonymousPrincipal();
}
