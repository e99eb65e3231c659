/*
 * Lets a bean hold and expose an XML element name as a QName.
 */
package com.galroto.gerrit.jaxb;

import javax.xml.namespace.QName;

public interface Named {


    public void setJAXBElementName(QName aValue);

    public QName getJAXBElementName();

}
