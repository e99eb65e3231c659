/*
 * Lets a bean record the XML element name it was read under, as AccessRightsGroup does after
 * unmarshalling.
 */
package com.galroto.gerrit.accessrights;

import javax.xml.namespace.QName;

public interface Named {

    void setJAXBElementName(QName q);

    QName getJAXBElementName();

}
