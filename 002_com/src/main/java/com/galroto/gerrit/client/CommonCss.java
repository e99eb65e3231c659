/*
 * Class names read from resources/common.css, typed as a GWT CssResource.
 */
package com.galroto.gerrit.client;

import com.google.gwt.resources.client.CssResource;

public interface CommonCss extends CssResource {

    String alignLeftiest();

    String okDialogBody();

}
