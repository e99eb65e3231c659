/**
 * Sets the workflow XML namespace for this package and requires element names to be
 * namespace-qualified.
 */
@XmlSchema(namespace = "http://www.collab.net/gerritworkflow", elementFormDefault = XmlNsForm.QUALIFIED)
package com.galroto.gerrit.jaxb;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
