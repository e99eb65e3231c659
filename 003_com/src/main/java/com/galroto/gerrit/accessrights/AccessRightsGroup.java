package com.galroto.gerrit.accessrights;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

import org.jvnet.jaxb2_commons.lang.JAXBToStringStrategy;
import org.jvnet.jaxb2_commons.lang.ToString;
import org.jvnet.jaxb2_commons.lang.ToStringStrategy;
import org.jvnet.jaxb2_commons.locator.ObjectLocator;

/**
 * <p>Java class for AccessRightsGroup complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="AccessRightsGroup">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;choice maxOccurs="unbounded" minOccurs="0">
 *         &lt;element ref="{}GerritCodeReview"/>
 *         &lt;element ref="{}GerritVerify"/>
 *         &lt;element ref="{}GerritSubmit"/>
 *         &lt;element ref="{}GerritForgeAuthorIdentity"/>
 *         &lt;element ref="{}GerritForgeCommitterIdentity"/>
 *         &lt;element ref="{}GerritForgeServerIdentity"/>
 *         &lt;element ref="{}GerritAbandon"/>
 *         &lt;element ref="{}GerritRemoveReviewer"/>
 *         &lt;element ref="{}GerritRebase"/>
 *         &lt;element ref="{}GerritEditTopicName"/>
 *         &lt;element ref="{}GerritViewDrafts"/>
 *         &lt;element ref="{}GerritPublishDrafts"/>
 *         &lt;element ref="{}GerritDeleteDrafts"/>
 *         &lt;element ref="{}GerritOwner"/>
 *         &lt;element ref="{}GerritCreateReference"/>
 *         &lt;element ref="{}GerritRead"/>
 *         &lt;element ref="{}GerritPush"/>
 *         &lt;element ref="{}GerritPushMerges"/>
 *         &lt;element ref="{}GerritPushAnnotatedTag"/>
 *         &lt;element ref="{}GerritPushSignedTag"/>
 *       &lt;/choice>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccessRightsGroup", propOrder = {
        "gerritCodeReviewOrGerritVerifyOrGerritSubmit",
})
public class AccessRightsGroup
        implements Named, Visitable, ToString {

    // The element name decides which subclass is created. Children of different kinds share one
    // list in document order. A new right needs an entry here and in BasicAccessRight's
    // @XmlSeeAlso.
    @XmlElements({
            @XmlElement(name = "GerritCodeReview", type = GerritCodeReview.class),
            @XmlElement(name = "GerritVerify", type = GerritVerify.class),
            @XmlElement(name = "GerritSubmit", type = GerritSubmit.class),
            @XmlElement(name = "GerritForgeAuthorIdentity", type = GerritForgeAuthorIdentity.class),
            @XmlElement(name = "GerritForgeCommitterIdentity", type = GerritForgeCommitterIdentity.class),
            @XmlElement(name = "GerritForgeServerIdentity", type = GerritForgeServerIdentity.class),
            @XmlElement(name = "GerritAbandon", type = GerritAbandon.class),
            @XmlElement(name = "GerritRemoveReviewer", type = GerritRemoveReviewer.class),
            @XmlElement(name = "GerritRebase", type = GerritRebase.class),
            @XmlElement(name = "GerritEditTopicName", type = GerritEditTopicName.class),
            @XmlElement(name = "GerritViewDrafts", type = GerritViewDrafts.class),
            @XmlElement(name = "GerritPublishDrafts", type = GerritPublishDrafts.class),
            @XmlElement(name = "GerritDeleteDrafts", type = GerritDeleteDrafts.class),
            @XmlElement(name = "GerritOwner", type = GerritOwner.class),
            @XmlElement(name = "GerritCreateReference", type = GerritCreateReference.class),
            @XmlElement(name = "GerritRead", type = GerritRead.class),
            @XmlElement(name = "GerritPush", type = GerritPush.class),
            @XmlElement(name = "GerritPushMerges", type = GerritPushMerges.class),
            @XmlElement(name = "GerritPushAnnotatedTag", type = GerritPushAnnotatedTag.class),
            @XmlElement(name = "GerritPushSignedTag", type = GerritPushSignedTag.class)
    })
    protected List<BasicAccessRight> gerritCodeReviewOrGerritVerifyOrGerritSubmit;
    // JAXB neither reads nor writes this field. It is filled only by afterUnmarshal or the setter.
    @XmlTransient
    private QName jaxbElementName;

    /**
     * Gets the value of the gerritCodeReviewOrGerritVerifyOrGerritSubmit property.
     * <p/>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the gerritCodeReviewOrGerritVerifyOrGerritSubmit property.
     * <p/>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGerritCodeReviewOrGerritVerifyOrGerritSubmit().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link GerritViewDrafts }
     * {@link GerritForgeCommitterIdentity }
     * {@link GerritSubmit }
     * {@link GerritEditTopicName }
     * {@link GerritForgeAuthorIdentity }
     * {@link GerritCreateReference }
     * {@link BasicAccessRight }
     * {@link GerritAbandon }
     * {@link GerritDeleteDrafts }
     * {@link GerritPushAnnotatedTag }
     * {@link GerritRemoveReviewer }
     * {@link GerritRebase }
     * {@link GerritPublishDrafts }
     * {@link GerritCodeReview }
     * {@link GerritOwner }
     * {@link GerritPushMerges }
     * {@link GerritRead }
     * {@link GerritVerify }
     * {@link GerritPushSignedTag }
     * {@link GerritPush }
     *
     * @return a reference to the live list
     */
    public List<BasicAccessRight> getGerritCodeReviewOrGerritVerifyOrGerritSubmit() {
        // Created on first access, so the getter never returns null. A group with no children
        // yields an empty list.
        if (gerritCodeReviewOrGerritVerifyOrGerritSubmit == null) {
            gerritCodeReviewOrGerritVerifyOrGerritSubmit = new ArrayList<BasicAccessRight>();
        }
        // This is the live list: changes made by callers change this object.
        return this.gerritCodeReviewOrGerritVerifyOrGerritSubmit;
    }

    // Output comes from JAXBToStringStrategy, starting with no locator.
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

    public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
        {
            List<BasicAccessRight> theGerritCodeReviewOrGerritVerifyOrGerritSubmit;
            // Reads the field directly so that toString never allocates the list as a side effect.
            // A null or empty list is passed as null and printed as absent.
            theGerritCodeReviewOrGerritVerifyOrGerritSubmit = (((this.gerritCodeReviewOrGerritVerifyOrGerritSubmit != null) && (!this.gerritCodeReviewOrGerritVerifyOrGerritSubmit.isEmpty())) ? this.getGerritCodeReviewOrGerritVerifyOrGerritSubmit() : null);
            strategy.appendField(locator, this, "gerritCodeReviewOrGerritVerifyOrGerritSubmit", buffer, theGerritCodeReviewOrGerritVerifyOrGerritSubmit);
        }
        return buffer;
    }

    public void setJAXBElementName(final QName jaxbElementName) {
        this.jaxbElementName = jaxbElementName;
    }

    public QName getJAXBElementName() {
        return this.jaxbElementName;
    }

    // JAXB calls this after filling the object. The name is taken only when the parent is a
    // JAXBElement wrapper. Otherwise it stays as it was, null unless set through the setter.
    public void afterUnmarshal(final Unmarshaller u, final Object parent) {
        if (parent instanceof JAXBElement) {
            this.jaxbElementName = ((JAXBElement<?>) parent).getName();
        }
    }

    // Visits only this group, not its children. DepthFirstTraverserImpl walks the children.
    public void accept(Visitor aVisitor) {
        aVisitor.visit(this);
    }

}
