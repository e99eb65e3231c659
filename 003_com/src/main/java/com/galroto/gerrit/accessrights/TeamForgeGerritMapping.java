package com.galroto.gerrit.accessrights;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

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
 *       &lt;sequence>
 *         &lt;element ref="{}RepoCategory" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="version" use="required" type="{http://www.w3.org/2001/XMLSchema}decimal" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = "repoCategory")
@XmlRootElement(name = "TeamForgeGerritMapping")
public class TeamForgeGerritMapping implements Visitable, ToString {

    /**
     * The schema requires at least one RepoCategory, with no upper limit. In memory the list may
     * still be empty or null until read.
     */
    @XmlElement(name = "RepoCategory", required = true)
    protected List<RepoCategory> repoCategory;
    /**
     * BigDecimal keeps the decimal exactly as written, including its scale, so 1.0 and 1 are not
     * equal under equals.
     */
    @XmlAttribute(name = "version", required = true)
    protected BigDecimal version;

    /**
     * Gets the value of the repoCategory property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the repoCategory property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>
     * getRepoCategory().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RepoCategory }
     *
     *
     */
    public List<RepoCategory> getRepoCategory() {
	// The list is created on first access, so this getter never returns null. Calling it on an
	// object with no categories leaves an empty list behind.
	if (repoCategory == null) {
	    repoCategory = new ArrayList<RepoCategory>();
	}
	return this.repoCategory;
    }

    /**
     * Gets the value of the version property.
     *
     * @return possible object is {@link BigDecimal }
     *
     */
    public BigDecimal getVersion() {
	return version;
    }

    /**
     * Sets the value of the version property.
     *
     * @param value
     *            allowed object is {@link BigDecimal }
     *
     */
    public void setVersion(BigDecimal value) {
	this.version = value;
    }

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

    @Override
    public StringBuilder appendFields(ObjectLocator locator,
	    StringBuilder buffer, ToStringStrategy strategy) {
	{
	    // The field is read directly so that printing does not create the list. A null list and an
	    // empty list both print as null.
	    List<RepoCategory> theRepoCategory = ((this.repoCategory == null || this.repoCategory
		    .isEmpty()) ? null : this.getRepoCategory());
	    strategy.appendField(locator, this, "repoCategory", buffer,
		    theRepoCategory);
	}
	{
	    BigDecimal theVersion = this.getVersion();
	    strategy.appendField(locator, this, "version", buffer, theVersion);
	}
	return buffer;
    }

    @Override
    public void accept(Visitor aVisitor) {
	aVisitor.visit(this);
    }
}
