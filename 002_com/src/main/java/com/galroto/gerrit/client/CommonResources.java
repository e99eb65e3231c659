/*
 * Client bundle that loads resources/common.css as CommonCss; styles must be injected before use.
 */
package com.galroto.gerrit.client;

import com.google.gwt.resources.client.ClientBundle;

public interface CommonResources extends ClientBundle {
    @Source("resources/common.css")
    CommonCss css();
}
