package com.galroto.gerrit.accessrights;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import org.jvnet.jaxb2_commons.lang.JAXBToStringStrategy;
import org.jvnet.jaxb2_commons.lang.ToString;
import org.jvnet.jaxb2_commons.lang.ToStringStrategy;
import org.jvnet.jaxb2_commons.locator.ObjectLocator;

/**
 * <p>Java class for basicAccessRight complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="basicAccessRight">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="refPattern" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="exclusive" use="required" type="{http://www.w3.org/2001/XMLSchema}NCName" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "basicAccessRight")
@XmlSeeAlso({
        // Lists the subclasses so that a JAXB context built from the root type also knows them.
        GerritEditTopicName.class,
        GerritDeleteDrafts.class,
        GerritPushSignedTag.class,
        GerritRebase.class,
        GerritForgeCommitterIdentity.class,
        GerritPushAnnotatedTag.class,
        GerritPush.class,
        GerritPushMerges.class,
        GerritCreateReference.class,
        GerritPublishDrafts.class,
        GerritForgeAuthorIdentity.class,
        GerritSubmit.class,
        GerritRemoveReviewer.class,
        GerritAbandon.class,
        GerritForgeServerIdentity.class,
        GerritVerify.class,
        GerritCodeReview.class,
        GerritViewDrafts.class,
        GerritOwner.class,
        GerritRead.class
})
public class BasicAccessRight
        implements Visitable, ToString {

    // JAXB unmarshalling does not enforce required, and schema failures are only logged, so a
    // missing attribute leaves this field null.
    @XmlAttribute(name = "refPattern", required = true)
    protected String refPattern;
    // Kept as the raw text of the attribute, not parsed into a boolean. Callers interpret the
    // string themselves.
    @XmlAttribute(name = "exclusive", required = true)
    protected String exclusive;

    /**
     * Gets the value of the refPattern property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getRefPattern() {
        return refPattern;
    }

    /**
     * Sets the value of the refPattern property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setRefPattern(String value) {
        this.refPattern = value;
    }

    /**
     * Gets the value of the exclusive property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getExclusive() {
        return exclusive;
    }

    /**
     * Sets the value of the exclusive property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setExclusive(String value) {
        this.exclusive = value;
    }

    public String toString() {
        final ToStringStrategy strategy = JAXBToStringStrategy.INSTANCE;
        final StringBuilder buffer = new StringBuilder();
        append(null, buffer, strategy);
        return buffer.toString();
    }

    public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
        strategy.appendStart(locator, this, buffer);
        appendFields(locator, buffer, strategy);
        strategy.appendEnd(locator, this, buffer);
        return buffer;
    }

    // Null values are handed to the strategy as they are, so unset attributes still appear in the
    // output.
    public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
        {
            String theRefPattern;
            theRefPattern = this.getRefPattern();
            strategy.appendField(locator, this, "refPattern", buffer, theRefPattern);
        }
        {
            String theExclusive;
            theExclusive = this.getExclusive();
            strategy.appendField(locator, this, "exclusive", buffer, theExclusive);
        }
        return buffer;
    }

    // Overloads are chosen statically, so this call selects visit(BasicAccessRight) regardless of
    // the runtime subclass, unless a subclass overrides accept.
    public void accept(Visitor aVisitor) {
        aVisitor.visit(this);
    }

}
