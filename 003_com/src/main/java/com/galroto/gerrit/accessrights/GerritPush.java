package com.galroto.gerrit.accessrights;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.jvnet.jaxb2_commons.lang.ToStringStrategy;
import org.jvnet.jaxb2_commons.locator.ObjectLocator;

/**
 * <p>Java class for the GerritPush element.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;element name="GerritPush" type="{}forcePushAccessRight"/>
 * &lt;complexType name="forcePushAccessRight">
 *   &lt;complexContent>
 *     &lt;extension base="{}basicAccessRight">
 *       &lt;attribute name="value" use="required" type="{http://www.w3.org/2001/XMLSchema}NCName" />
 *       &lt;attribute name="forcePush" use="required" type="{http://www.w3.org/2001/XMLSchema}NCName" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "GerritPush")
public class GerritPush
        extends BasicAccessRight {

    @XmlAttribute(name = "value", required = true)
    protected String value;
    @XmlAttribute(name = "forcePush", required = true)
    protected String forcePush;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getForcePush() {
        return forcePush;
    }

    public void setForcePush(String value) {
        this.forcePush = value;
    }

    public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
        super.appendFields(locator, buffer, strategy);
        {
            String theValue;
            theValue = this.getValue();
            strategy.appendField(locator, this, "value", buffer, theValue);
        }
        {
            String theForcePush;
            theForcePush = this.getForcePush();
            strategy.appendField(locator, this, "forcePush", buffer, theForcePush);
        }
        return buffer;
    }

    public void accept(Visitor aVisitor) {
        aVisitor.visit(this);
    }

}
