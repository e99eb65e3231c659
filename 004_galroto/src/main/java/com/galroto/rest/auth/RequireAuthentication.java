/*
 * Marks resources whose requests must pass RequireAuthenticationFilter, through JAX-RS name
 * binding.
 */
package com.galroto.rest.auth;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.ws.rs.NameBinding;

@NameBinding
@Retention(RetentionPolicy.RUNTIME)
public @interface RequireAuthentication {
}
