package com.galroto.gerrit.accessrights;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.jvnet.jaxb2_commons.lang.JAXBToStringStrategy;
import org.jvnet.jaxb2_commons.lang.ToString;
import org.jvnet.jaxb2_commons.lang.ToStringStrategy;
import org.jvnet.jaxb2_commons.locator.ObjectLocator;

/**
 * <p>
 * Java class for anonymous complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;all>
 *         &lt;element name="ScmAdmin" type="{}AccessRightsGroup" minOccurs="0"/>
 *         &lt;element name="ScmDeleteView" type="{}AccessRightsGroup" minOccurs="0"/>
 *         &lt;element name="ScmCommitView" type="{}AccessRightsGroup" minOccurs="0"/>
 *         &lt;element name="ScmViewOnly" type="{}AccessRightsGroup" minOccurs="0"/>
 *         &lt;element name="ScmNone" type="{}AccessRightsGroup" minOccurs="0"/>
 *       &lt;/all>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="keepRightsAddedInGerrit" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "RepoCategory")
public class RepoCategory implements Visitable, ToString {

    // With propOrder = {} and xs:all, the five role elements may appear in any order, each at most
    // once. A role missing from the XML leaves its field null, so callers must check each getter
    // for null.
    @XmlElement(name = "ScmAdmin")
    protected AccessRightsGroup scmAdmin;
    @XmlElement(name = "ScmDeleteView")
    protected AccessRightsGroup scmDeleteView;
    @XmlElement(name = "ScmCommitView")
    protected AccessRightsGroup scmCommitView;
    @XmlElement(name = "ScmViewOnly")
    protected AccessRightsGroup scmViewOnly;
    @XmlElement(name = "ScmNone")
    protected AccessRightsGroup scmNone;
    // The schema marks this attribute required, but JAXB does not check that on unmarshal unless a
    // schema is set. Name can therefore still be null.
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // This is kept as a string, not a boolean. Any text in the attribute is stored as is.
    @XmlAttribute(name = "keepRightsAddedInGerrit")
    protected String keepRightsAddedInGerrit;

    /**
     * Gets the value of the scmAdmin property.
     *
     * @return possible object is {@link AccessRightsGroup }
     *
     */
    public AccessRightsGroup getScmAdmin() {
	return scmAdmin;
    }

    /**
     * Sets the value of the scmAdmin property.
     *
     * @param value
     *            allowed object is {@link AccessRightsGroup }
     *
     */
    public void setScmAdmin(AccessRightsGroup value) {
	this.scmAdmin = value;
    }

    /**
     * Gets the value of the scmDeleteView property.
     *
     * @return possible object is {@link AccessRightsGroup }
     *
     */
    public AccessRightsGroup getScmDeleteView() {
	return scmDeleteView;
    }

    /**
     * Sets the value of the scmDeleteView property.
     *
     * @param value
     *            allowed object is {@link AccessRightsGroup }
     *
     */
    public void setScmDeleteView(AccessRightsGroup value) {
	this.scmDeleteView = value;
    }

    /**
     * Gets the value of the scmCommitView property.
     *
     * @return possible object is {@link AccessRightsGroup }
     *
     */
    public AccessRightsGroup getScmCommitView() {
	return scmCommitView;
    }

    /**
     * Sets the value of the scmCommitView property.
     *
     * @param value
     *            allowed object is {@link AccessRightsGroup }
     *
     */
    public void setScmCommitView(AccessRightsGroup value) {
	this.scmCommitView = value;
    }

    /**
     * Gets the value of the scmViewOnly property.
     *
     * @return possible object is {@link AccessRightsGroup }
     *
     */
    public AccessRightsGroup getScmViewOnly() {
	return scmViewOnly;
    }

    /**
     * Sets the value of the scmViewOnly property.
     *
     * @param value
     *            allowed object is {@link AccessRightsGroup }
     *
     */
    public void setScmViewOnly(AccessRightsGroup value) {
	this.scmViewOnly = value;
    }

    /**
     * Gets the value of the scmNone property.
     *
     * @return possible object is {@link AccessRightsGroup }
     *
     */
    public AccessRightsGroup getScmNone() {
	return scmNone;
    }

    /**
     * Sets the value of the scmNone property.
     *
     * @param value
     *            allowed object is {@link AccessRightsGroup }
     *
     */
    public void setScmNone(AccessRightsGroup value) {
	this.scmNone = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getName() {
	return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setName(String value) {
	this.name = value;
    }

    /**
     * Gets the value of the keepRightsAddedInGerrit property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getKeepRightsAddedInGerrit() {
	// An absent attribute reads as "false", but the field itself stays null, so marshalling still
	// omits the attribute. Other values are returned unchanged, for example "TRUE" or "yes" with
	// no normalising, so callers must compare them themselves.
	if (this.keepRightsAddedInGerrit == null)
	    return "false";
	else
	    return keepRightsAddedInGerrit;
    }

    /**
     * Sets the value of the keepRightsAddedInGerrit property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setKeepRightsAddedInGerrit(String value) {
	this.keepRightsAddedInGerrit = value;
    }

    // A null locator marks this object as the root of the printed path.
    @Override
    public String toString() {
	final ToStringStrategy strategy = JAXBToStringStrategy.INSTANCE;
	final StringBuilder buffer = new StringBuilder();
	append(null, buffer, strategy);
	return buffer.toString();
    }

    @Override
    public StringBuilder append(ObjectLocator locator, StringBuilder buffer,
	    ToStringStrategy strategy) {
	strategy.appendStart(locator, this, buffer);
	appendFields(locator, buffer, strategy);
	strategy.appendEnd(locator, this, buffer);
	return buffer;
    }

    // Fields are printed in this fixed order. Because the getter is used, keepRightsAddedInGerrit
    // prints as "false" when the attribute is absent, which differs from the XML.
    @Override
    public StringBuilder appendFields(ObjectLocator locator,
	    StringBuilder buffer, ToStringStrategy strategy) {
	{
	    AccessRightsGroup theScmAdmin = this.getScmAdmin();
	    strategy.appendField(locator, this, "scmAdmin", buffer, theScmAdmin);
	}
	{
	    AccessRightsGroup theScmDeleteView = this.getScmDeleteView();
	    strategy.appendField(locator, this, "scmDeleteView", buffer,
		    theScmDeleteView);
	}
	{
	    AccessRightsGroup theScmCommitView = this.getScmCommitView();
	    strategy.appendField(locator, this, "scmCommitView", buffer,
		    theScmCommitView);
	}
	{
	    AccessRightsGroup theScmViewOnly = this.getScmViewOnly();
	    strategy.appendField(locator, this, "scmViewOnly", buffer,
		    theScmViewOnly);
	}
	{
	    AccessRightsGroup theScmNone = this.getScmNone();
	    strategy.appendField(locator, this, "scmNone", buffer, theScmNone);
	}
	{
	    String theName = this.getName();
	    strategy.appendField(locator, this, "name", buffer, theName);
	}
	{
	    String theKeepRightsAddedInGerrit = this.getKeepRightsAddedInGerrit();
	    strategy.appendField(locator, this, "keepRightsAddedInGerrit",
		    buffer, theKeepRightsAddedInGerrit);
	}
	return buffer;
    }

    // Only this node is passed to the visitor. The five role groups are not visited from here.
    @Override
    public void accept(Visitor aVisitor) {
	aVisitor.visit(this);
    }
}
