/*
 * Guice binding annotation retained at runtime so injection points can ask for this particular
 * binding.
 */
package com.galroto.gerrit.repository.browser.annotations;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface RepositoryBrowserListenUri {

}
