package com.galroto.gerrit.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

import org.jvnet.jaxb2_commons.lang.JAXBToStringStrategy;
import org.jvnet.jaxb2_commons.lang.ToString;
import org.jvnet.jaxb2_commons.lang.ToStringStrategy;
import org.jvnet.jaxb2_commons.locator.ObjectLocator;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}SubmitRule" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="description" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="enableCodeReview" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="enableVerification" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="version" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "submitRule" })
@XmlRootElement(name = "GerritWorkflow")
public class GerritWorkflow
    implements Visitable, ToString
{

    // GerritWorkflow is the only class here with @XmlRootElement, so only a GerritWorkflow element
    // can be unmarshalled as a document root; every nested type occurs only inside it. Field
    // access means JAXB reads and writes these fields directly and does not go through the lazy
    // getters. A list that was never touched stays null and marshals to no elements. The names in
    // propOrder are Java field names, so renaming a field means changing its propOrder entry too.
    @XmlElement(name = "SubmitRule")
    protected List<GerritWorkflow.SubmitRule> submitRule;
    // The attribute is marked required for the schema, but the field starts null and setName
    // accepts null.
    @XmlAttribute(name = "name", required = true)
    protected String name;
    // anySimpleType is bound to String, so the text is kept as written. It is null when the
    // attribute is absent.
    @XmlAttribute(name = "description")
    @XmlSchemaType(name = "anySimpleType")
    protected String description;
    // This is a primitive boolean, so an absent attribute leaves false, which cannot be told apart
    // from an explicit false. required = true describes the schema only; the field itself has no
    // absent state.
    @XmlAttribute(name = "enableCodeReview", required = true)
    protected boolean enableCodeReview;
    @XmlAttribute(name = "enableVerification", required = true)
    protected boolean enableVerification;
    // This is a primitive long, so an absent attribute reads as 0 rather than null.
    @XmlAttribute(name = "version", required = true)
    protected long version;

    /**
     * Gets the value of the submitRule property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the submitRule property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getSubmitRule().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link GerritWorkflow.SubmitRule }
     * 
     * 
     */
    public List<GerritWorkflow.SubmitRule> getSubmitRule() {
        // The list is created on the first call and stored, so this getter never returns null.
        // Later calls, and JAXB when marshalling, see the same instance. Element order is kept and
        // duplicates are allowed.
        if (submitRule == null) {
            submitRule = new ArrayList<GerritWorkflow.SubmitRule>();
        }
        return this.submitRule;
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
     * Gets the value of the description property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the enableCodeReview property.
     * 
     */
    public boolean isEnableCodeReview() {
        return enableCodeReview;
    }

    /**
     * Sets the value of the enableCodeReview property.
     * 
     */
    public void setEnableCodeReview(boolean value) {
        this.enableCodeReview = value;
    }

    /**
     * Gets the value of the enableVerification property.
     * 
     */
    public boolean isEnableVerification() {
        return enableVerification;
    }

    /**
     * Sets the value of the enableVerification property.
     * 
     */
    public void setEnableVerification(boolean value) {
        this.enableVerification = value;
    }

    /**
     * Gets the value of the version property.
     * 
     */
    public long getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     */
    public void setVersion(long value) {
        this.version = value;
    }

    // Rendering uses the shared JAXBToStringStrategy instance. A null locator marks this object as
    // the top of the rendered tree.
    public String toString() {
        final ToStringStrategy strategy = JAXBToStringStrategy.INSTANCE;
        final StringBuilder buffer = new StringBuilder();
        append(null, buffer, strategy);
        return buffer.toString();
    }

    // The start, fields and end steps must stay in this order so the strategy can bracket the
    // fields. The caller's buffer is filled and returned, so nested objects append into their
    // parent's output instead of building their own string.
    public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
        strategy.appendStart(locator, this, buffer);
        appendFields(locator, buffer, strategy);
        strategy.appendEnd(locator, this, buffer);
        return buffer;
    }

    // Properties are appended in field declaration order. Nested filters go to the strategy as
    // objects, and absent values go as null.
    public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
        {
            List<GerritWorkflow.SubmitRule> theSubmitRule;
            // This reads the field directly instead of calling getSubmitRule() first, so printing
            // never allocates the list as a side effect. An absent list and an empty list both
            // reach the strategy as null and print the same way.
            theSubmitRule =((this.submitRule!= null)&&(!this.submitRule.isEmpty()) ?this.getSubmitRule(): null);
            strategy.appendField(locator, this, "submitRule", buffer, theSubmitRule);
        }
        {
            String theName;
            theName = this.getName();
            strategy.appendField(locator, this, "name", buffer, theName);
        }
        {
            String theDescription;
            theDescription = this.getDescription();
            strategy.appendField(locator, this, "description", buffer, theDescription);
        }
        {
            boolean theEnableCodeReview;
            theEnableCodeReview = this.isEnableCodeReview();
            strategy.appendField(locator, this, "enableCodeReview", buffer, theEnableCodeReview);
        }
        {
            boolean theEnableVerification;
            theEnableVerification = this.isEnableVerification();
            strategy.appendField(locator, this, "enableVerification", buffer, theEnableVerification);
        }
        {
            long theVersion;
            theVersion = this.getVersion();
            strategy.appendField(locator, this, "version", buffer, theVersion);
        }
        return buffer;
    }

    // Java resolves the visit overload at compile time from the static type of this, here
    // GerritWorkflow. This is why each nested class declares its own accept instead of inheriting
    // one.
    public void accept(Visitor aVisitor) {
        aVisitor.visit(this);
    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * 
     * <p>
     * The following schema fragment specifies the expected content contained
     * within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{}ChangeDetailFilter" minOccurs="0"/>
     *         &lt;element ref="{}CommitDetailFilter" minOccurs="0"/>
     *         &lt;element ref="{}CommitStatsFilter" minOccurs="0"/>
     *         &lt;element ref="{}UserFilter" minOccurs="0"/>
     *         &lt;element ref="{}VotingCondition" maxOccurs="unbounded" minOccurs="0"/>
     *       &lt;/sequence>
     *       &lt;attribute name="displayName" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *       &lt;attribute name="actionIfSatisfied" type="{http://www.w3.org/2001/XMLSchema}string" />
     *       &lt;attribute name="actionIfNotSatisfied" type="{http://www.w3.org/2001/XMLSchema}string" />
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "changeDetailFilter", "commitDetailFilter", "commitStatsFilter", "userFilter",
                                     "votingCondition" })
    public static class SubmitRule
        implements Visitable, ToString
    {

        // SubmitRule is an anonymous type (name ""), so in XML it exists only as a SubmitRule
        // child of GerritWorkflow. propOrder follows the xs:sequence: the four optional filters
        // come first, at most one of each and null when absent, followed by any number of
        // VotingCondition elements.
        @XmlElement(name = "ChangeDetailFilter")
        protected GerritWorkflow.SubmitRule.ChangeDetailFilter changeDetailFilter;
        @XmlElement(name = "CommitDetailFilter")
        protected GerritWorkflow.SubmitRule.CommitDetailFilter commitDetailFilter;
        @XmlElement(name = "CommitStatsFilter")
        protected GerritWorkflow.SubmitRule.CommitStatsFilter commitStatsFilter;
        @XmlElement(name = "UserFilter")
        protected GerritWorkflow.SubmitRule.UserFilter userFilter;
        @XmlElement(name = "VotingCondition")
        protected List<GerritWorkflow.SubmitRule.VotingCondition> votingCondition;
        // The attribute is required by the schema, but the field starts null and the setter
        // accepts null.
        @XmlAttribute(name = "displayName", required = true)
        protected String displayName;
        // Both action attributes are optional and are null when absent. They are stored as plain
        // strings and are not interpreted here.
        @XmlAttribute(name = "actionIfSatisfied")
        protected String actionIfSatisfied;
        @XmlAttribute(name = "actionIfNotSatisfied")
        protected String actionIfNotSatisfied;

        /**
         * Gets the value of the changeDetailFilter property.
         * 
         * @return possible object is
         *         {@link GerritWorkflow.SubmitRule.ChangeDetailFilter }
         * 
         */
        public GerritWorkflow.SubmitRule.ChangeDetailFilter getChangeDetailFilter() {
            return changeDetailFilter;
        }

        /**
         * Sets the value of the changeDetailFilter property.
         * 
         * @param value
         *            allowed object is
         *            {@link GerritWorkflow.SubmitRule.ChangeDetailFilter }
         * 
         */
        public void setChangeDetailFilter(GerritWorkflow.SubmitRule.ChangeDetailFilter value) {
            this.changeDetailFilter = value;
        }

        /**
         * Gets the value of the commitDetailFilter property.
         * 
         * @return possible object is
         *         {@link GerritWorkflow.SubmitRule.CommitDetailFilter }
         * 
         */
        public GerritWorkflow.SubmitRule.CommitDetailFilter getCommitDetailFilter() {
            return commitDetailFilter;
        }

        /**
         * Sets the value of the commitDetailFilter property.
         * 
         * @param value
         *            allowed object is
         *            {@link GerritWorkflow.SubmitRule.CommitDetailFilter }
         * 
         */
        public void setCommitDetailFilter(GerritWorkflow.SubmitRule.CommitDetailFilter value) {
            this.commitDetailFilter = value;
        }

        /**
         * Gets the value of the commitStatsFilter property.
         * 
         * @return possible object is
         *         {@link GerritWorkflow.SubmitRule.CommitStatsFilter }
         * 
         */
        public GerritWorkflow.SubmitRule.CommitStatsFilter getCommitStatsFilter() {
            return commitStatsFilter;
        }

        /**
         * Sets the value of the commitStatsFilter property.
         * 
         * @param value
         *            allowed object is
         *            {@link GerritWorkflow.SubmitRule.CommitStatsFilter }
         * 
         */
        public void setCommitStatsFilter(GerritWorkflow.SubmitRule.CommitStatsFilter value) {
            this.commitStatsFilter = value;
        }

        /**
         * Gets the value of the userFilter property.
         * 
         * @return possible object is {@link GerritWorkflow.SubmitRule.UserFilter }
         * 
         */
        public GerritWorkflow.SubmitRule.UserFilter getUserFilter() {
            return userFilter;
        }

        /**
         * Sets the value of the userFilter property.
         * 
         * @param value
         *            allowed object is
         *            {@link GerritWorkflow.SubmitRule.UserFilter }
         * 
         */
        public void setUserFilter(GerritWorkflow.SubmitRule.UserFilter value) {
            this.userFilter = value;
        }

        /**
         * Gets the value of the votingCondition property.
         * 
         * <p>
         * This accessor method returns a reference to the live list, not a
         * snapshot. Therefore any modification you make to the returned list
         * will be present inside the JAXB object. This is why there is not a
         * <CODE>set</CODE> method for the votingCondition property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * 
         * <pre>
         * getVotingCondition().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link GerritWorkflow.SubmitRule.VotingCondition }
         * 
         * 
         */
        public List<GerritWorkflow.SubmitRule.VotingCondition> getVotingCondition() {
            // The list is created on first call and stored, so this getter never returns null, and
            // conditions added through it are the ones JAXB marshals. Order is kept.
            if (votingCondition == null) {
                votingCondition = new ArrayList<GerritWorkflow.SubmitRule.VotingCondition>();
            }
            return this.votingCondition;
        }

        /**
         * Gets the value of the displayName property.
         * 
         * @return possible object is {@link String }
         * 
         */
        public String getDisplayName() {
            return displayName;
        }

        /**
         * Sets the value of the displayName property.
         * 
         * @param value
         *            allowed object is {@link String }
         * 
         */
        public void setDisplayName(String value) {
            this.displayName = value;
        }

        /**
         * Gets the value of the actionIfSatisfied property.
         * 
         * @return possible object is {@link String }
         * 
         */
        public String getActionIfSatisfied() {
            return actionIfSatisfied;
        }

        /**
         * Sets the value of the actionIfSatisfied property.
         * 
         * @param value
         *            allowed object is {@link String }
         * 
         */
        public void setActionIfSatisfied(String value) {
            this.actionIfSatisfied = value;
        }

        /**
         * Gets the value of the actionIfNotSatisfied property.
         * 
         * @return possible object is {@link String }
         * 
         */
        public String getActionIfNotSatisfied() {
            return actionIfNotSatisfied;
        }

        /**
         * Sets the value of the actionIfNotSatisfied property.
         * 
         * @param value
         *            allowed object is {@link String }
         * 
         */
        public void setActionIfNotSatisfied(String value) {
            this.actionIfNotSatisfied = value;
        }

        // This uses the same rendering path as GerritWorkflow.toString(), started at this rule
        // with a null locator.
        public String toString() {
            final ToStringStrategy strategy = JAXBToStringStrategy.INSTANCE;
            final StringBuilder buffer = new StringBuilder();
            append(null, buffer, strategy);
            return buffer.toString();
        }

        // Start, fields, end; the buffer passed in is filled and returned.
        public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
            strategy.appendStart(locator, this, buffer);
            appendFields(locator, buffer, strategy);
            strategy.appendEnd(locator, this, buffer);
            return buffer;
        }

        // Filters are appended before the voting conditions and attributes, matching field
        // declaration order.
        public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
            {
                GerritWorkflow.SubmitRule.ChangeDetailFilter theChangeDetailFilter;
                theChangeDetailFilter = this.getChangeDetailFilter();
                strategy.appendField(locator, this, "changeDetailFilter", buffer, theChangeDetailFilter);
            }
            {
                GerritWorkflow.SubmitRule.CommitDetailFilter theCommitDetailFilter;
                theCommitDetailFilter = this.getCommitDetailFilter();
                strategy.appendField(locator, this, "commitDetailFilter", buffer, theCommitDetailFilter);
            }
            {
                GerritWorkflow.SubmitRule.CommitStatsFilter theCommitStatsFilter;
                theCommitStatsFilter = this.getCommitStatsFilter();
                strategy.appendField(locator, this, "commitStatsFilter", buffer, theCommitStatsFilter);
            }
            {
                GerritWorkflow.SubmitRule.UserFilter theUserFilter;
                theUserFilter = this.getUserFilter();
                strategy.appendField(locator, this, "userFilter", buffer, theUserFilter);
            }
            {
                List<GerritWorkflow.SubmitRule.VotingCondition> theVotingCondition;
                // The field is tested before the getter is called, so toString never creates the
                // list. An empty list and an absent list both print as null.
                theVotingCondition =((this.votingCondition!= null)&&(!this.votingCondition.isEmpty()) ?this.getVotingCondition(): null);
                strategy.appendField(locator, this, "votingCondition", buffer, theVotingCondition);
            }
            {
                String theDisplayName;
                theDisplayName = this.getDisplayName();
                strategy.appendField(locator, this, "displayName", buffer, theDisplayName);
            }
            {
                String theActionIfSatisfied;
                theActionIfSatisfied = this.getActionIfSatisfied();
                strategy.appendField(locator, this, "actionIfSatisfied", buffer, theActionIfSatisfied);
            }
            {
                String theActionIfNotSatisfied;
                theActionIfNotSatisfied = this.getActionIfNotSatisfied();
                strategy.appendField(locator, this, "actionIfNotSatisfied", buffer, theActionIfNotSatisfied);
            }
            return buffer;
        }

        // The static type of this selects the SubmitRule overload of visit.
        public void accept(Visitor aVisitor) {
            aVisitor.visit(this);
        }

        /**
         * <p>
         * Java class for anonymous complex type.
         * 
         * <p>
         * The following schema fragment specifies the expected content
         * contained within this class.
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;sequence>
         *         &lt;element ref="{}ChangeOwner" maxOccurs="unbounded" minOccurs="0"/>
         *         &lt;element ref="{}ChangeOwnerGroup" maxOccurs="unbounded" minOccurs="0"/>
         *       &lt;/sequence>
         *       &lt;attribute name="branchPattern" type="{http://www.w3.org/2001/XMLSchema}string" />
         *       &lt;attribute name="changeTopicPattern" type="{http://www.w3.org/2001/XMLSchema}string" />
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "changeOwner", "changeOwnerGroup" })
        public static class ChangeDetailFilter
            implements Visitable, ToString
        {

            // ChangeOwner and ChangeOwnerGroup repeat freely as plain strings in document order.
            // Both pattern attributes are optional, null when absent, and not checked or compiled
            // here.
            @XmlElement(name = "ChangeOwner")
            protected List<String> changeOwner;
            @XmlElement(name = "ChangeOwnerGroup")
            protected List<String> changeOwnerGroup;
            @XmlAttribute(name = "branchPattern")
            protected String branchPattern;
            @XmlAttribute(name = "changeTopicPattern")
            protected String changeTopicPattern;

            /**
             * Gets the value of the changeOwner property.
             * 
             * <p>
             * This accessor method returns a reference to the live list, not a
             * snapshot. Therefore any modification you make to the returned
             * list will be present inside the JAXB object. This is why there is
             * not a <CODE>set</CODE> method for the changeOwner property.
             * 
             * <p>
             * For example, to add a new item, do as follows:
             * 
             * <pre>
             * getChangeOwner().add(newItem);
             * </pre>
             * 
             * 
             * <p>
             * Objects of the following type(s) are allowed in the list
             * {@link String }
             * 
             * 
             */
            public List<String> getChangeOwner() {
                // The list is created once and stored, so this never returns null. Owners added
                // through it are marshalled.
                if (changeOwner == null) {
                    changeOwner = new ArrayList<String>();
                }
                return this.changeOwner;
            }

            /**
             * Gets the value of the changeOwnerGroup property.
             * 
             * <p>
             * This accessor method returns a reference to the live list, not a
             * snapshot. Therefore any modification you make to the returned
             * list will be present inside the JAXB object. This is why there is
             * not a <CODE>set</CODE> method for the changeOwnerGroup property.
             * 
             * <p>
             * For example, to add a new item, do as follows:
             * 
             * <pre>
             * getChangeOwnerGroup().add(newItem);
             * </pre>
             * 
             * 
             * <p>
             * Objects of the following type(s) are allowed in the list
             * {@link String }
             * 
             * 
             */
            public List<String> getChangeOwnerGroup() {
                // The list is created once and stored; this never returns null.
                if (changeOwnerGroup == null) {
                    changeOwnerGroup = new ArrayList<String>();
                }
                return this.changeOwnerGroup;
            }

            /**
             * Gets the value of the branchPattern property.
             * 
             * @return possible object is {@link String }
             * 
             */
            public String getBranchPattern() {
                return branchPattern;
            }

            /**
             * Sets the value of the branchPattern property.
             * 
             * @param value
             *            allowed object is {@link String }
             * 
             */
            public void setBranchPattern(String value) {
                this.branchPattern = value;
            }

            /**
             * Gets the value of the changeTopicPattern property.
             * 
             * @return possible object is {@link String }
             * 
             */
            public String getChangeTopicPattern() {
                return changeTopicPattern;
            }

            /**
             * Sets the value of the changeTopicPattern property.
             * 
             * @param value
             *            allowed object is {@link String }
             * 
             */
            public void setChangeTopicPattern(String value) {
                this.changeTopicPattern = value;
            }

            // This renders only this filter, starting from a null locator.
            public String toString() {
                final ToStringStrategy strategy = JAXBToStringStrategy.INSTANCE;
                final StringBuilder buffer = new StringBuilder();
                append(null, buffer, strategy);
                return buffer.toString();
            }

            // Start, fields, end; the caller's buffer is returned.
            public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
                strategy.appendStart(locator, this, buffer);
                appendFields(locator, buffer, strategy);
                strategy.appendEnd(locator, this, buffer);
                return buffer;
            }

            public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
                {
                    List<String> theChangeOwner;
                    // The field is checked directly so printing never creates the list, and an
                    // empty list is passed as null like an absent one.
                    theChangeOwner =((this.changeOwner!= null)&&(!this.changeOwner.isEmpty()) ?this.getChangeOwner(): null);
                    strategy.appendField(locator, this, "changeOwner", buffer, theChangeOwner);
                }
                {
                    List<String> theChangeOwnerGroup;
                    // Same null-or-empty test as changeOwner, so printing leaves the field
                    // untouched.
                    theChangeOwnerGroup =((this.changeOwnerGroup!= null)&&(!this.changeOwnerGroup.isEmpty()) ?this.getChangeOwnerGroup(): null);
                    strategy.appendField(locator, this, "changeOwnerGroup", buffer, theChangeOwnerGroup);
                }
                {
                    String theBranchPattern;
                    theBranchPattern = this.getBranchPattern();
                    strategy.appendField(locator, this, "branchPattern", buffer, theBranchPattern);
                }
                {
                    String theChangeTopicPattern;
                    theChangeTopicPattern = this.getChangeTopicPattern();
                    strategy.appendField(locator, this, "changeTopicPattern", buffer, theChangeTopicPattern);
                }
                return buffer;
            }

            // The static type of this selects the ChangeDetailFilter overload.
            public void accept(Visitor aVisitor) {
                aVisitor.visit(this);
            }

        }

        /**
         * <p>
         * Java class for anonymous complex type.
         * 
         * <p>
         * The following schema fragment specifies the expected content
         * contained within this class.
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;sequence>
         *         &lt;element ref="{}Committer" maxOccurs="unbounded" minOccurs="0"/>
         *         &lt;element ref="{}CommitterGroup" maxOccurs="unbounded" minOccurs="0"/>
         *         &lt;element ref="{}Author" maxOccurs="unbounded" minOccurs="0"/>
         *         &lt;element ref="{}AuthorGroup" maxOccurs="unbounded" minOccurs="0"/>
         *       &lt;/sequence>
         *       &lt;attribute name="commitMessagePattern" type="{http://www.w3.org/2001/XMLSchema}string" />
         *       &lt;attribute name="commitDeltaFilePattern" type="{http://www.w3.org/2001/XMLSchema}string" />
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "committer", "committerGroup", "author", "authorGroup" })
        public static class CommitDetailFilter
            implements Visitable, ToString
        {

            // The four string lists follow the xs:sequence order committer, committerGroup,
            // author, authorGroup, and each may repeat. Both pattern attributes are optional and
            // are stored unvalidated.
            @XmlElement(name = "Committer")
            protected List<String> committer;
            @XmlElement(name = "CommitterGroup")
            protected List<String> committerGroup;
            @XmlElement(name = "Author")
            protected List<String> author;
            @XmlElement(name = "AuthorGroup")
            protected List<String> authorGroup;
            @XmlAttribute(name = "commitMessagePattern")
            protected String commitMessagePattern;
            @XmlAttribute(name = "commitDeltaFilePattern")
            protected String commitDeltaFilePattern;

            /**
             * Gets the value of the committer property.
             * 
             * <p>
             * This accessor method returns a reference to the live list, not a
             * snapshot. Therefore any modification you make to the returned
             * list will be present inside the JAXB object. This is why there is
             * not a <CODE>set</CODE> method for the committer property.
             * 
             * <p>
             * For example, to add a new item, do as follows:
             * 
             * <pre>
             * getCommitter().add(newItem);
             * </pre>
             * 
             * 
             * <p>
             * Objects of the following type(s) are allowed in the list
             * {@link String }
             * 
             * 
             */
            public List<String> getCommitter() {
                // The list is created once and stored; this never returns null.
                if (committer == null) {
                    committer = new ArrayList<String>();
                }
                return this.committer;
            }

            /**
             * Gets the value of the committerGroup property.
             * 
             * <p>
             * This accessor method returns a reference to the live list, not a
             * snapshot. Therefore any modification you make to the returned
             * list will be present inside the JAXB object. This is why there is
             * not a <CODE>set</CODE> method for the committerGroup property.
             * 
             * <p>
             * For example, to add a new item, do as follows:
             * 
             * <pre>
             * getCommitterGroup().add(newItem);
             * </pre>
             * 
             * 
             * <p>
             * Objects of the following type(s) are allowed in the list
             * {@link String }
             * 
             * 
             */
            public List<String> getCommitterGroup() {
                // The list is created once and stored; this never returns null.
                if (committerGroup == null) {
                    committerGroup = new ArrayList<String>();
                }
                return this.committerGroup;
            }

            /**
             * Gets the value of the author property.
             * 
             * <p>
             * This accessor method returns a reference to the live list, not a
             * snapshot. Therefore any modification you make to the returned
             * list will be present inside the JAXB object. This is why there is
             * not a <CODE>set</CODE> method for the author property.
             * 
             * <p>
             * For example, to add a new item, do as follows:
             * 
             * <pre>
             * getAuthor().add(newItem);
             * </pre>
             * 
             * 
             * <p>
             * Objects of the following type(s) are allowed in the list
             * {@link String }
             * 
             * 
             */
            public List<String> getAuthor() {
                // The list is created once and stored; this never returns null.
                if (author == null) {
                    author = new ArrayList<String>();
                }
                return this.author;
            }

            /**
             * Gets the value of the authorGroup property.
             * 
             * <p>
             * This accessor method returns a reference to the live list, not a
             * snapshot. Therefore any modification you make to the returned
             * list will be present inside the JAXB object. This is why there is
             * not a <CODE>set</CODE> method for the authorGroup property.
             * 
             * <p>
             * For example, to add a new item, do as follows:
             * 
             * <pre>
             * getAuthorGroup().add(newItem);
             * </pre>
             * 
             * 
             * <p>
             * Objects of the following type(s) are allowed in the list
             * {@link String }
             * 
             * 
             */
            public List<String> getAuthorGroup() {
                // The list is created once and stored; this never returns null.
                if (authorGroup == null) {
                    authorGroup = new ArrayList<String>();
                }
                return this.authorGroup;
            }

            /**
             * Gets the value of the commitMessagePattern property.
             * 
             * @return possible object is {@link String }
             * 
             */
            public String getCommitMessagePattern() {
                return commitMessagePattern;
            }

            /**
             * Sets the value of the commitMessagePattern property.
             * 
             * @param value
             *            allowed object is {@link String }
             * 
             */
            public void setCommitMessagePattern(String value) {
                this.commitMessagePattern = value;
            }

            /**
             * Gets the value of the commitDeltaFilePattern property.
             * 
             * @return possible object is {@link String }
             * 
             */
            public String getCommitDeltaFilePattern() {
                return commitDeltaFilePattern;
            }

            /**
             * Sets the value of the commitDeltaFilePattern property.
             * 
             * @param value
             *            allowed object is {@link String }
             * 
             */
            public void setCommitDeltaFilePattern(String value) {
                this.commitDeltaFilePattern = value;
            }

            // This renders only this filter, starting from a null locator.
            public String toString() {
                final ToStringStrategy strategy = JAXBToStringStrategy.INSTANCE;
                final StringBuilder buffer = new StringBuilder();
                append(null, buffer, strategy);
                return buffer.toString();
            }

            // Start, fields, end; the caller's buffer is returned.
            public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
                strategy.appendStart(locator, this, buffer);
                appendFields(locator, buffer, strategy);
                strategy.appendEnd(locator, this, buffer);
                return buffer;
            }

            public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
                {
                    List<String> theCommitter;
                    // The field is checked directly so printing never creates the list, and an
                    // empty list prints as null.
                    theCommitter =((this.committer!= null)&&(!this.committer.isEmpty()) ?this.getCommitter(): null);
                    strategy.appendField(locator, this, "committer", buffer, theCommitter);
                }
                {
                    List<String> theCommitterGroup;
                    // Same null-or-empty test as committer.
                    theCommitterGroup =((this.committerGroup!= null)&&(!this.committerGroup.isEmpty()) ?this.getCommitterGroup(): null);
                    strategy.appendField(locator, this, "committerGroup", buffer, theCommitterGroup);
                }
                {
                    List<String> theAuthor;
                    // Same null-or-empty test as committer.
                    theAuthor =((this.author!= null)&&(!this.author.isEmpty()) ?this.getAuthor(): null);
                    strategy.appendField(locator, this, "author", buffer, theAuthor);
                }
                {
                    List<String> theAuthorGroup;
                    // Same null-or-empty test as committer.
                    theAuthorGroup =((this.authorGroup!= null)&&(!this.authorGroup.isEmpty()) ?this.getAuthorGroup(): null);
                    strategy.appendField(locator, this, "authorGroup", buffer, theAuthorGroup);
                }
                {
                    String theCommitMessagePattern;
                    theCommitMessagePattern = this.getCommitMessagePattern();
                    strategy.appendField(locator, this, "commitMessagePattern", buffer, theCommitMessagePattern);
                }
                {
                    String theCommitDeltaFilePattern;
                    theCommitDeltaFilePattern = this.getCommitDeltaFilePattern();
                    strategy.appendField(locator, this, "commitDeltaFilePattern", buffer, theCommitDeltaFilePattern);
                }
                return buffer;
            }

            // The static type of this selects the CommitDetailFilter overload.
            public void accept(Visitor aVisitor) {
                aVisitor.visit(this);
            }

        }

        /**
         * <p>
         * Java class for anonymous complex type.
         * 
         * <p>
         * The following schema fragment specifies the expected content
         * contained within this class.
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;attribute name="minLinesInserted" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" />
         *       &lt;attribute name="maxLinesInserted" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" />
         *       &lt;attribute name="minLinesDeleted" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" />
         *       &lt;attribute name="maxLinesDeleted" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" />
         *       &lt;attribute name="minFilesModified" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" />
         *       &lt;attribute name="maxFilesModified" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" />
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class CommitStatsFilter
            implements Visitable, ToString
        {

            /**
             * xs:unsignedInt spans 0 to 4294967295, which is above Integer.MAX_VALUE (2147483647),
             * so these fields are Long rather than Integer. Each is null when its attribute is
             * absent. The setters store any Long as given, negative values included; the
             * unsignedInt range applies to the XML form.
             */
            @XmlAttribute(name = "minLinesInserted")
            @XmlSchemaType(name = "unsignedInt")
            protected Long minLinesInserted;
            @XmlAttribute(name = "maxLinesInserted")
            @XmlSchemaType(name = "unsignedInt")
            protected Long maxLinesInserted;
            @XmlAttribute(name = "minLinesDeleted")
            @XmlSchemaType(name = "unsignedInt")
            protected Long minLinesDeleted;
            @XmlAttribute(name = "maxLinesDeleted")
            @XmlSchemaType(name = "unsignedInt")
            protected Long maxLinesDeleted;
            @XmlAttribute(name = "minFilesModified")
            @XmlSchemaType(name = "unsignedInt")
            protected Long minFilesModified;
            @XmlAttribute(name = "maxFilesModified")
            @XmlSchemaType(name = "unsignedInt")
            protected Long maxFilesModified;

            /**
             * Gets the value of the minLinesInserted property.
             * 
             * @return possible object is {@link Long }
             * 
             */
            public Long getMinLinesInserted() {
                return minLinesInserted;
            }

            /**
             * Sets the value of the minLinesInserted property.
             * 
             * @param value
             *            allowed object is {@link Long }
             * 
             */
            public void setMinLinesInserted(Long value) {
                this.minLinesInserted = value;
            }

            /**
             * Gets the value of the maxLinesInserted property.
             * 
             * @return possible object is {@link Long }
             * 
             */
            public Long getMaxLinesInserted() {
                return maxLinesInserted;
            }

            /**
             * Sets the value of the maxLinesInserted property.
             * 
             * @param value
             *            allowed object is {@link Long }
             * 
             */
            public void setMaxLinesInserted(Long value) {
                this.maxLinesInserted = value;
            }

            /**
             * Gets the value of the minLinesDeleted property.
             * 
             * @return possible object is {@link Long }
             * 
             */
            public Long getMinLinesDeleted() {
                return minLinesDeleted;
            }

            /**
             * Sets the value of the minLinesDeleted property.
             * 
             * @param value
             *            allowed object is {@link Long }
             * 
             */
            public void setMinLinesDeleted(Long value) {
                this.minLinesDeleted = value;
            }

            /**
             * Gets the value of the maxLinesDeleted property.
             * 
             * @return possible object is {@link Long }
             * 
             */
            public Long getMaxLinesDeleted() {
                return maxLinesDeleted;
            }

            /**
             * Sets the value of the maxLinesDeleted property.
             * 
             * @param value
             *            allowed object is {@link Long }
             * 
             */
            public void setMaxLinesDeleted(Long value) {
                this.maxLinesDeleted = value;
            }

            /**
             * Gets the value of the minFilesModified property.
             * 
             * @return possible object is {@link Long }
             * 
             */
            public Long getMinFilesModified() {
                return minFilesModified;
            }

            /**
             * Sets the value of the minFilesModified property.
             * 
             * @param value
             *            allowed object is {@link Long }
             * 
             */
            public void setMinFilesModified(Long value) {
                this.minFilesModified = value;
            }

            /**
             * Gets the value of the maxFilesModified property.
             * 
             * @return possible object is {@link Long }
             * 
             */
            public Long getMaxFilesModified() {
                return maxFilesModified;
            }

            /**
             * Sets the value of the maxFilesModified property.
             * 
             * @param value
             *            allowed object is {@link Long }
             * 
             */
            public void setMaxFilesModified(Long value) {
                this.maxFilesModified = value;
            }

            /**
             * This renders only this filter, starting from a null locator.
             */
            public String toString() {
                final ToStringStrategy strategy = JAXBToStringStrategy.INSTANCE;
                final StringBuilder buffer = new StringBuilder();
                append(null, buffer, strategy);
                return buffer.toString();
            }

            /**
             * Start, fields, end; the caller's buffer is returned.
             */
            public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
                strategy.appendStart(locator, this, buffer);
                appendFields(locator, buffer, strategy);
                strategy.appendEnd(locator, this, buffer);
                return buffer;
            }

            /**
             * Absent bounds are passed as null, so an unset bound and a bound of 0 print
             * differently.
             */
            public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
                {
                    Long theMinLinesInserted;
                    theMinLinesInserted = this.getMinLinesInserted();
                    strategy.appendField(locator, this, "minLinesInserted", buffer, theMinLinesInserted);
                }
                {
                    Long theMaxLinesInserted;
                    theMaxLinesInserted = this.getMaxLinesInserted();
                    strategy.appendField(locator, this, "maxLinesInserted", buffer, theMaxLinesInserted);
                }
                {
                    Long theMinLinesDeleted;
                    theMinLinesDeleted = this.getMinLinesDeleted();
                    strategy.appendField(locator, this, "minLinesDeleted", buffer, theMinLinesDeleted);
                }
                {
                    Long theMaxLinesDeleted;
                    theMaxLinesDeleted = this.getMaxLinesDeleted();
                    strategy.appendField(locator, this, "maxLinesDeleted", buffer, theMaxLinesDeleted);
                }
                {
                    Long theMinFilesModified;
                    theMinFilesModified = this.getMinFilesModified();
                    strategy.appendField(locator, this, "minFilesModified", buffer, theMinFilesModified);
                }
                {
                    Long theMaxFilesModified;
                    theMaxFilesModified = this.getMaxFilesModified();
                    strategy.appendField(locator, this, "maxFilesModified", buffer, theMaxFilesModified);
                }
                return buffer;
            }

            /**
             * The static type of this selects the CommitStatsFilter overload.
             */
            public void accept(Visitor aVisitor) {
                aVisitor.visit(this);
            }

        }

        /**
         * <p>
         * Java class for anonymous complex type.
         * 
         * <p>
         * The following schema fragment specifies the expected content
         * contained within this class.
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;sequence>
         *         &lt;element ref="{}CurrentUser" maxOccurs="unbounded" minOccurs="0"/>
         *         &lt;element ref="{}CurrentUserGroup" maxOccurs="unbounded" minOccurs="0"/>
         *       &lt;/sequence>
         *       &lt;attribute name="ignoreAuthor" type="{http://www.w3.org/2001/XMLSchema}boolean" />
         *       &lt;attribute name="ignoreNonAuthor" type="{http://www.w3.org/2001/XMLSchema}boolean" />
         *       &lt;attribute name="ignoreCommitter" type="{http://www.w3.org/2001/XMLSchema}boolean" />
         *       &lt;attribute name="ignoreNonCommitter" type="{http://www.w3.org/2001/XMLSchema}boolean" />
         *       &lt;attribute name="ignoreOwner" type="{http://www.w3.org/2001/XMLSchema}boolean" />
         *       &lt;attribute name="ignoreNonOwner" type="{http://www.w3.org/2001/XMLSchema}boolean" />
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "currentUser", "currentUserGroup" })
        public static class UserFilter
            implements Visitable, ToString
        {

            // The CurrentUser and CurrentUserGroup strings repeat in document order. The flags are
            // Boolean wrappers, so each one has three states: true, false, or null when absent.
            @XmlElement(name = "CurrentUser")
            protected List<String> currentUser;
            @XmlElement(name = "CurrentUserGroup")
            protected List<String> currentUserGroup;
            // Unboxing a null Boolean in a boolean context throws NullPointerException, so callers
            // need a null test before using these flags as conditions.
            @XmlAttribute(name = "ignoreAuthor")
            protected Boolean ignoreAuthor;
            @XmlAttribute(name = "ignoreNonAuthor")
            protected Boolean ignoreNonAuthor;
            @XmlAttribute(name = "ignoreCommitter")
            protected Boolean ignoreCommitter;
            @XmlAttribute(name = "ignoreNonCommitter")
            protected Boolean ignoreNonCommitter;
            @XmlAttribute(name = "ignoreOwner")
            protected Boolean ignoreOwner;
            @XmlAttribute(name = "ignoreNonOwner")
            protected Boolean ignoreNonOwner;

            /**
             * Gets the value of the currentUser property.
             * 
             * <p>
             * This accessor method returns a reference to the live list, not a
             * snapshot. Therefore any modification you make to the returned
             * list will be present inside the JAXB object. This is why there is
             * not a <CODE>set</CODE> method for the currentUser property.
             * 
             * <p>
             * For example, to add a new item, do as follows:
             * 
             * <pre>
             * getCurrentUser().add(newItem);
             * </pre>
             * 
             * 
             * <p>
             * Objects of the following type(s) are allowed in the list
             * {@link String }
             * 
             * 
             */
            public List<String> getCurrentUser() {
                // The list is created once and stored; this never returns null.
                if (currentUser == null) {
                    currentUser = new ArrayList<String>();
                }
                return this.currentUser;
            }

            /**
             * Gets the value of the currentUserGroup property.
             * 
             * <p>
             * This accessor method returns a reference to the live list, not a
             * snapshot. Therefore any modification you make to the returned
             * list will be present inside the JAXB object. This is why there is
             * not a <CODE>set</CODE> method for the currentUserGroup property.
             * 
             * <p>
             * For example, to add a new item, do as follows:
             * 
             * <pre>
             * getCurrentUserGroup().add(newItem);
             * </pre>
             * 
             * 
             * <p>
             * Objects of the following type(s) are allowed in the list
             * {@link String }
             * 
             * 
             */
            public List<String> getCurrentUserGroup() {
                // The list is created once and stored; this never returns null.
                if (currentUserGroup == null) {
                    currentUserGroup = new ArrayList<String>();
                }
                return this.currentUserGroup;
            }

            /**
             * Gets the value of the ignoreAuthor property.
             * 
             * @return possible object is {@link Boolean }
             * 
             */
            public Boolean isIgnoreAuthor() {
                // This may return null when the attribute was absent.
                return ignoreAuthor;
            }

            /**
             * Sets the value of the ignoreAuthor property.
             * 
             * @param value
             *            allowed object is {@link Boolean }
             * 
             */
            public void setIgnoreAuthor(Boolean value) {
                this.ignoreAuthor = value;
            }

            /**
             * Gets the value of the ignoreNonAuthor property.
             * 
             * @return possible object is {@link Boolean }
             * 
             */
            public Boolean isIgnoreNonAuthor() {
                return ignoreNonAuthor;
            }

            /**
             * Sets the value of the ignoreNonAuthor property.
             * 
             * @param value
             *            allowed object is {@link Boolean }
             * 
             */
            public void setIgnoreNonAuthor(Boolean value) {
                this.ignoreNonAuthor = value;
            }

            /**
             * Gets the value of the ignoreCommitter property.
             * 
             * @return possible object is {@link Boolean }
             * 
             */
            public Boolean isIgnoreCommitter() {
                return ignoreCommitter;
            }

            /**
             * Sets the value of the ignoreCommitter property.
             * 
             * @param value
             *            allowed object is {@link Boolean }
             * 
             */
            public void setIgnoreCommitter(Boolean value) {
                this.ignoreCommitter = value;
            }

            /**
             * Gets the value of the ignoreNonCommitter property.
             * 
             * @return possible object is {@link Boolean }
             * 
             */
            public Boolean isIgnoreNonCommitter() {
                return ignoreNonCommitter;
            }

            /**
             * Sets the value of the ignoreNonCommitter property.
             * 
             * @param value
             *            allowed object is {@link Boolean }
             * 
             */
            public void setIgnoreNonCommitter(Boolean value) {
                this.ignoreNonCommitter = value;
            }

            /**
             * Gets the value of the ignoreOwner property.
             * 
             * @return possible object is {@link Boolean }
             * 
             */
            public Boolean isIgnoreOwner() {
                return ignoreOwner;
            }

            /**
             * Sets the value of the ignoreOwner property.
             * 
             * @param value
             *            allowed object is {@link Boolean }
             * 
             */
            public void setIgnoreOwner(Boolean value) {
                this.ignoreOwner = value;
            }

            /**
             * Gets the value of the ignoreNonOwner property.
             * 
             * @return possible object is {@link Boolean }
             * 
             */
            public Boolean isIgnoreNonOwner() {
                return ignoreNonOwner;
            }

            /**
             * Sets the value of the ignoreNonOwner property.
             * 
             * @param value
             *            allowed object is {@link Boolean }
             * 
             */
            public void setIgnoreNonOwner(Boolean value) {
                this.ignoreNonOwner = value;
            }

            // This renders only this filter, starting from a null locator.
            public String toString() {
                final ToStringStrategy strategy = JAXBToStringStrategy.INSTANCE;
                final StringBuilder buffer = new StringBuilder();
                append(null, buffer, strategy);
                return buffer.toString();
            }

            // Start, fields, end; the caller's buffer is returned.
            public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
                strategy.appendStart(locator, this, buffer);
                appendFields(locator, buffer, strategy);
                strategy.appendEnd(locator, this, buffer);
                return buffer;
            }

            public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
                {
                    List<String> theCurrentUser;
                    // The field is checked directly so printing never creates the list, and an
                    // empty list prints as null.
                    theCurrentUser =((this.currentUser!= null)&&(!this.currentUser.isEmpty()) ?this.getCurrentUser(): null);
                    strategy.appendField(locator, this, "currentUser", buffer, theCurrentUser);
                }
                {
                    List<String> theCurrentUserGroup;
                    // Same null-or-empty test as currentUser.
                    theCurrentUserGroup =((this.currentUserGroup!= null)&&(!this.currentUserGroup.isEmpty()) ?this.getCurrentUserGroup(): null);
                    strategy.appendField(locator, this, "currentUserGroup", buffer, theCurrentUserGroup);
                }
                {
                    Boolean theIgnoreAuthor;
                    theIgnoreAuthor = this.isIgnoreAuthor();
                    strategy.appendField(locator, this, "ignoreAuthor", buffer, theIgnoreAuthor);
                }
                {
                    Boolean theIgnoreNonAuthor;
                    theIgnoreNonAuthor = this.isIgnoreNonAuthor();
                    strategy.appendField(locator, this, "ignoreNonAuthor", buffer, theIgnoreNonAuthor);
                }
                {
                    Boolean theIgnoreCommitter;
                    theIgnoreCommitter = this.isIgnoreCommitter();
                    strategy.appendField(locator, this, "ignoreCommitter", buffer, theIgnoreCommitter);
                }
                {
                    Boolean theIgnoreNonCommitter;
                    theIgnoreNonCommitter = this.isIgnoreNonCommitter();
                    strategy.appendField(locator, this, "ignoreNonCommitter", buffer, theIgnoreNonCommitter);
                }
                {
                    Boolean theIgnoreOwner;
                    theIgnoreOwner = this.isIgnoreOwner();
                    strategy.appendField(locator, this, "ignoreOwner", buffer, theIgnoreOwner);
                }
                {
                    Boolean theIgnoreNonOwner;
                    theIgnoreNonOwner = this.isIgnoreNonOwner();
                    strategy.appendField(locator, this, "ignoreNonOwner", buffer, theIgnoreNonOwner);
                }
                return buffer;
            }

            // The static type of this selects the UserFilter overload.
            public void accept(Visitor aVisitor) {
                aVisitor.visit(this);
            }

        }

        /**
         * <p>
         * Java class for anonymous complex type.
         * 
         * <p>
         * The following schema fragment specifies the expected content
         * contained within this class.
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;all>
         *         &lt;element ref="{}VoteVoterFilter" minOccurs="0"/>
         *         &lt;element ref="{}VoteAuthorFilter" minOccurs="0"/>
         *         &lt;element ref="{}VoteCountingFilter" minOccurs="0"/>
         *         &lt;element ref="{}VoteSummingFilter" minOccurs="0"/>
         *         &lt;element ref="{}VoteRangeFilter" minOccurs="0"/>
         *         &lt;element ref="{}VoteCommitterFilter" minOccurs="0"/>
         *         &lt;element ref="{}VoteOwnerFilter" minOccurs="0"/>
         *       &lt;/all>
         *       &lt;attribute name="votingCategory" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
         *       &lt;attribute name="value" type="{http://www.w3.org/2001/XMLSchema}int" />
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {

        })
        public static class VotingCondition
            implements Visitable, ToString
        {

            // An empty propOrder corresponds to the xs:all group in the schema fragment. Each of
            // the seven filter elements may appear at most once and in any order, so each one is a
            // single reference that stays null when its element is absent.
            @XmlElement(name = "VoteVoterFilter")
            protected GerritWorkflow.SubmitRule.VotingCondition.VoteVoterFilter voteVoterFilter;
            @XmlElement(name = "VoteAuthorFilter")
            protected GerritWorkflow.SubmitRule.VotingCondition.VoteAuthorFilter voteAuthorFilter;
            @XmlElement(name = "VoteCountingFilter")
            protected GerritWorkflow.SubmitRule.VotingCondition.VoteCountingFilter voteCountingFilter;
            @XmlElement(name = "VoteSummingFilter")
            protected GerritWorkflow.SubmitRule.VotingCondition.VoteSummingFilter voteSummingFilter;
            @XmlElement(name = "VoteRangeFilter")
            protected GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter voteRangeFilter;
            @XmlElement(name = "VoteCommitterFilter")
            protected GerritWorkflow.SubmitRule.VotingCondition.VoteCommitterFilter voteCommitterFilter;
            @XmlElement(name = "VoteOwnerFilter")
            protected GerritWorkflow.SubmitRule.VotingCondition.VoteOwnerFilter voteOwnerFilter;
            // The attribute is required by the schema, but the field starts null and the setter
            // accepts null.
            @XmlAttribute(name = "votingCategory", required = true)
            protected String votingCategory;
            // This is a signed xs:int held as Integer, null when absent. Unboxing it without a
            // null test throws NullPointerException.
            @XmlAttribute(name = "value")
            protected Integer value;

            /**
             * Gets the value of the voteVoterFilter property.
             * 
             * @return possible object is
             *         {@link GerritWorkflow.SubmitRule.VotingCondition.VoteVoterFilter }
             * 
             */
            public GerritWorkflow.SubmitRule.VotingCondition.VoteVoterFilter getVoteVoterFilter() {
                return voteVoterFilter;
            }

            /**
             * Sets the value of the voteVoterFilter property.
             * 
             * @param value
             *            allowed object is
             *            {@link GerritWorkflow.SubmitRule.VotingCondition.VoteVoterFilter }
             * 
             */
            public void setVoteVoterFilter(GerritWorkflow.SubmitRule.VotingCondition.VoteVoterFilter value) {
                this.voteVoterFilter = value;
            }

            /**
             * Gets the value of the voteAuthorFilter property.
             * 
             * @return possible object is
             *         {@link GerritWorkflow.SubmitRule.VotingCondition.VoteAuthorFilter }
             * 
             */
            public GerritWorkflow.SubmitRule.VotingCondition.VoteAuthorFilter getVoteAuthorFilter() {
                return voteAuthorFilter;
            }

            /**
             * Sets the value of the voteAuthorFilter property.
             * 
             * @param value
             *            allowed object is
             *            {@link GerritWorkflow.SubmitRule.VotingCondition.VoteAuthorFilter }
             * 
             */
            public void setVoteAuthorFilter(GerritWorkflow.SubmitRule.VotingCondition.VoteAuthorFilter value) {
                this.voteAuthorFilter = value;
            }

            /**
             * Gets the value of the voteCountingFilter property.
             * 
             * @return possible object is
             *         {@link GerritWorkflow.SubmitRule.VotingCondition.VoteCountingFilter }
             * 
             */
            public GerritWorkflow.SubmitRule.VotingCondition.VoteCountingFilter getVoteCountingFilter() {
                return voteCountingFilter;
            }

            /**
             * Sets the value of the voteCountingFilter property.
             * 
             * @param value
             *            allowed object is
             *            {@link GerritWorkflow.SubmitRule.VotingCondition.VoteCountingFilter }
             * 
             */
            public void setVoteCountingFilter(GerritWorkflow.SubmitRule.VotingCondition.VoteCountingFilter value) {
                this.voteCountingFilter = value;
            }

            /**
             * Gets the value of the voteSummingFilter property.
             * 
             * @return possible object is
             *         {@link GerritWorkflow.SubmitRule.VotingCondition.VoteSummingFilter }
             * 
             */
            public GerritWorkflow.SubmitRule.VotingCondition.VoteSummingFilter getVoteSummingFilter() {
                return voteSummingFilter;
            }

            /**
             * Sets the value of the voteSummingFilter property.
             * 
             * @param value
             *            allowed object is
             *            {@link GerritWorkflow.SubmitRule.VotingCondition.VoteSummingFilter }
             * 
             */
            public void setVoteSummingFilter(GerritWorkflow.SubmitRule.VotingCondition.VoteSummingFilter value) {
                this.voteSummingFilter = value;
            }

            /**
             * Gets the value of the voteRangeFilter property.
             * 
             * @return possible object is
             *         {@link GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter }
             * 
             */
            public GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter getVoteRangeFilter() {
                return voteRangeFilter;
            }

            /**
             * Sets the value of the voteRangeFilter property.
             * 
             * @param value
             *            allowed object is
             *            {@link GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter }
             * 
             */
            public void setVoteRangeFilter(GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter value) {
                this.voteRangeFilter = value;
            }

            /**
             * Gets the value of the voteCommitterFilter property.
             * 
             * @return possible object is
             *         {@link GerritWorkflow.SubmitRule.VotingCondition.VoteCommitterFilter }
             * 
             */
            public GerritWorkflow.SubmitRule.VotingCondition.VoteCommitterFilter getVoteCommitterFilter() {
                return voteCommitterFilter;
            }

            /**
             * Sets the value of the voteCommitterFilter property.
             * 
             * @param value
             *            allowed object is
             *            {@link GerritWorkflow.SubmitRule.VotingCondition.VoteCommitterFilter }
             * 
             */
            public void setVoteCommitterFilter(GerritWorkflow.SubmitRule.VotingCondition.VoteCommitterFilter value) {
                this.voteCommitterFilter = value;
            }

            /**
             * Gets the value of the voteOwnerFilter property.
             * 
             * @return possible object is
             *         {@link GerritWorkflow.SubmitRule.VotingCondition.VoteOwnerFilter }
             * 
             */
            public GerritWorkflow.SubmitRule.VotingCondition.VoteOwnerFilter getVoteOwnerFilter() {
                return voteOwnerFilter;
            }

            /**
             * Sets the value of the voteOwnerFilter property.
             * 
             * @param value
             *            allowed object is
             *            {@link GerritWorkflow.SubmitRule.VotingCondition.VoteOwnerFilter }
             * 
             */
            public void setVoteOwnerFilter(GerritWorkflow.SubmitRule.VotingCondition.VoteOwnerFilter value) {
                this.voteOwnerFilter = value;
            }

            /**
             * Gets the value of the votingCategory property.
             * 
             * @return possible object is {@link String }
             * 
             */
            public String getVotingCategory() {
                return votingCategory;
            }

            /**
             * Sets the value of the votingCategory property.
             * 
             * @param value
             *            allowed object is {@link String }
             * 
             */
            public void setVotingCategory(String value) {
                this.votingCategory = value;
            }

            /**
             * Gets the value of the value property.
             * 
             * @return possible object is {@link Integer }
             * 
             */
            public Integer getValue() {
                return value;
            }

            /**
             * Sets the value of the value property.
             * 
             * @param value
             *            allowed object is {@link Integer }
             * 
             */
            public void setValue(Integer value) {
                this.value = value;
            }

            // This renders only this condition, starting from a null locator.
            public String toString() {
                final ToStringStrategy strategy = JAXBToStringStrategy.INSTANCE;
                final StringBuilder buffer = new StringBuilder();
                append(null, buffer, strategy);
                return buffer.toString();
            }

            // Start, fields, end; the caller's buffer is returned.
            public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
                strategy.appendStart(locator, this, buffer);
                appendFields(locator, buffer, strategy);
                strategy.appendEnd(locator, this, buffer);
                return buffer;
            }

            // Fields are appended in declaration order, even though the xs:all group lets the XML
            // list the filters in any order.
            public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
                {
                    GerritWorkflow.SubmitRule.VotingCondition.VoteVoterFilter theVoteVoterFilter;
                    theVoteVoterFilter = this.getVoteVoterFilter();
                    strategy.appendField(locator, this, "voteVoterFilter", buffer, theVoteVoterFilter);
                }
                {
                    GerritWorkflow.SubmitRule.VotingCondition.VoteAuthorFilter theVoteAuthorFilter;
                    theVoteAuthorFilter = this.getVoteAuthorFilter();
                    strategy.appendField(locator, this, "voteAuthorFilter", buffer, theVoteAuthorFilter);
                }
                {
                    GerritWorkflow.SubmitRule.VotingCondition.VoteCountingFilter theVoteCountingFilter;
                    theVoteCountingFilter = this.getVoteCountingFilter();
                    strategy.appendField(locator, this, "voteCountingFilter", buffer, theVoteCountingFilter);
                }
                {
                    GerritWorkflow.SubmitRule.VotingCondition.VoteSummingFilter theVoteSummingFilter;
                    theVoteSummingFilter = this.getVoteSummingFilter();
                    strategy.appendField(locator, this, "voteSummingFilter", buffer, theVoteSummingFilter);
                }
                {
                    GerritWorkflow.SubmitRule.VotingCondition.VoteRangeFilter theVoteRangeFilter;
                    theVoteRangeFilter = this.getVoteRangeFilter();
                    strategy.appendField(locator, this, "voteRangeFilter", buffer, theVoteRangeFilter);
                }
                {
                    GerritWorkflow.SubmitRule.VotingCondition.VoteCommitterFilter theVoteCommitterFilter;
                    theVoteCommitterFilter = this.getVoteCommitterFilter();
                    strategy.appendField(locator, this, "voteCommitterFilter", buffer, theVoteCommitterFilter);
                }
                {
                    GerritWorkflow.SubmitRule.VotingCondition.VoteOwnerFilter theVoteOwnerFilter;
                    theVoteOwnerFilter = this.getVoteOwnerFilter();
                    strategy.appendField(locator, this, "voteOwnerFilter", buffer, theVoteOwnerFilter);
                }
                {
                    String theVotingCategory;
                    theVotingCategory = this.getVotingCategory();
                    strategy.appendField(locator, this, "votingCategory", buffer, theVotingCategory);
                }
                {
                    Integer theValue;
                    theValue = this.getValue();
                    strategy.appendField(locator, this, "value", buffer, theValue);
                }
                return buffer;
            }

            // The static type of this selects the VotingCondition overload.
            public void accept(Visitor aVisitor) {
                aVisitor.visit(this);
            }

            /**
             * <p>
             * Java class for anonymous complex type.
             * 
             * <p>
             * The following schema fragment specifies the expected content
             * contained within this class.
             * 
             * <pre>
             * &lt;complexType>
             *   &lt;complexContent>
             *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
             *       &lt;attribute name="ignoreAuthorVotes" type="{http://www.w3.org/2001/XMLSchema}boolean" />
             *       &lt;attribute name="ignoreNonAuthorVotes" type="{http://www.w3.org/2001/XMLSchema}boolean" />
             *     &lt;/restriction>
             *   &lt;/complexContent>
             * &lt;/complexType>
             * </pre>
             * 
             * 
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class VoteAuthorFilter
                implements Visitable, ToString
            {

                /**
                 * Both flags are three-state Boolean values, null when absent. They are held
                 * independently, so nothing here prevents both from being true.
                 */
                @XmlAttribute(name = "ignoreAuthorVotes")
                protected Boolean ignoreAuthorVotes;
                @XmlAttribute(name = "ignoreNonAuthorVotes")
                protected Boolean ignoreNonAuthorVotes;

                /**
                 * Gets the value of the ignoreAuthorVotes property.
                 * 
                 * @return possible object is {@link Boolean }
                 * 
                 */
                public Boolean isIgnoreAuthorVotes() {
                    // This may return null when the attribute was absent.
                    return ignoreAuthorVotes;
                }

                /**
                 * Sets the value of the ignoreAuthorVotes property.
                 * 
                 * @param value
                 *            allowed object is {@link Boolean }
                 * 
                 */
                public void setIgnoreAuthorVotes(Boolean value) {
                    this.ignoreAuthorVotes = value;
                }

                /**
                 * Gets the value of the ignoreNonAuthorVotes property.
                 * 
                 * @return possible object is {@link Boolean }
                 * 
                 */
                public Boolean isIgnoreNonAuthorVotes() {
                    return ignoreNonAuthorVotes;
                }

                /**
                 * Sets the value of the ignoreNonAuthorVotes property.
                 * 
                 * @param value
                 *            allowed object is {@link Boolean }
                 * 
                 */
                public void setIgnoreNonAuthorVotes(Boolean value) {
                    this.ignoreNonAuthorVotes = value;
                }

                /**
                 * This renders only this filter, starting from a null locator.
                 */
                public String toString() {
                    final ToStringStrategy strategy = JAXBToStringStrategy.INSTANCE;
                    final StringBuilder buffer = new StringBuilder();
                    append(null, buffer, strategy);
                    return buffer.toString();
                }

                /**
                 * Start, fields, end; the caller's buffer is returned.
                 */
                public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
                    strategy.appendStart(locator, this, buffer);
                    appendFields(locator, buffer, strategy);
                    strategy.appendEnd(locator, this, buffer);
                    return buffer;
                }

                public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer,
                                                  ToStringStrategy strategy) {
                    {
                        Boolean theIgnoreAuthorVotes;
                        theIgnoreAuthorVotes = this.isIgnoreAuthorVotes();
                        strategy.appendField(locator, this, "ignoreAuthorVotes", buffer, theIgnoreAuthorVotes);
                    }
                    {
                        Boolean theIgnoreNonAuthorVotes;
                        theIgnoreNonAuthorVotes = this.isIgnoreNonAuthorVotes();
                        strategy.appendField(locator, this, "ignoreNonAuthorVotes", buffer, theIgnoreNonAuthorVotes);
                    }
                    return buffer;
                }

                /**
                 * The static type of this selects the VoteAuthorFilter overload.
                 */
                public void accept(Visitor aVisitor) {
                    aVisitor.visit(this);
                }

            }

            /**
             * <p>
             * Java class for anonymous complex type.
             * 
             * <p>
             * The following schema fragment specifies the expected content
             * contained within this class.
             * 
             * <pre>
             * &lt;complexType>
             *   &lt;complexContent>
             *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
             *       &lt;attribute name="ignoreCommitterVotes" type="{http://www.w3.org/2001/XMLSchema}boolean" />
             *       &lt;attribute name="ignoreNonCommitterVotes" type="{http://www.w3.org/2001/XMLSchema}boolean" />
             *     &lt;/restriction>
             *   &lt;/complexContent>
             * &lt;/complexType>
             * </pre>
             * 
             * 
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class VoteCommitterFilter
                implements Visitable, ToString
            {

                /**
                 * Both flags are three-state Boolean values, null when absent, and are held
                 * independently of each other.
                 */
                @XmlAttribute(name = "ignoreCommitterVotes")
                protected Boolean ignoreCommitterVotes;
                @XmlAttribute(name = "ignoreNonCommitterVotes")
                protected Boolean ignoreNonCommitterVotes;

                /**
                 * Gets the value of the ignoreCommitterVotes property.
                 * 
                 * @return possible object is {@link Boolean }
                 * 
                 */
                public Boolean isIgnoreCommitterVotes() {
                    // This may return null when the attribute was absent.
                    return ignoreCommitterVotes;
                }

                /**
                 * Sets the value of the ignoreCommitterVotes property.
                 * 
                 * @param value
                 *            allowed object is {@link Boolean }
                 * 
                 */
                public void setIgnoreCommitterVotes(Boolean value) {
                    this.ignoreCommitterVotes = value;
                }

                /**
                 * Gets the value of the ignoreNonCommitterVotes property.
                 * 
                 * @return possible object is {@link Boolean }
                 * 
                 */
                public Boolean isIgnoreNonCommitterVotes() {
                    return ignoreNonCommitterVotes;
                }

                /**
                 * Sets the value of the ignoreNonCommitterVotes property.
                 * 
                 * @param value
                 *            allowed object is {@link Boolean }
                 * 
                 */
                public void setIgnoreNonCommitterVotes(Boolean value) {
                    this.ignoreNonCommitterVotes = value;
                }

                /**
                 * This renders only this filter, starting from a null locator.
                 */
                public String toString() {
                    final ToStringStrategy strategy = JAXBToStringStrategy.INSTANCE;
                    final StringBuilder buffer = new StringBuilder();
                    append(null, buffer, strategy);
                    return buffer.toString();
                }

                /**
                 * Start, fields, end; the caller's buffer is returned.
                 */
                public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
                    strategy.appendStart(locator, this, buffer);
                    appendFields(locator, buffer, strategy);
                    strategy.appendEnd(locator, this, buffer);
                    return buffer;
                }

                public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer,
                                                  ToStringStrategy strategy) {
                    {
                        Boolean theIgnoreCommitterVotes;
                        theIgnoreCommitterVotes = this.isIgnoreCommitterVotes();
                        strategy.appendField(locator, this, "ignoreCommitterVotes", buffer, theIgnoreCommitterVotes);
                    }
                    {
                        Boolean theIgnoreNonCommitterVotes;
                        theIgnoreNonCommitterVotes = this.isIgnoreNonCommitterVotes();
                        strategy.appendField(locator, this, "ignoreNonCommitterVotes", buffer,
                            theIgnoreNonCommitterVotes);
                    }
                    return buffer;
                }

                /**
                 * The static type of this selects the VoteCommitterFilter overload.
                 */
                public void accept(Visitor aVisitor) {
                    aVisitor.visit(this);
                }

            }

            /**
             * <p>
             * Java class for anonymous complex type.
             * 
             * <p>
             * The following schema fragment specifies the expected content
             * contained within this class.
             * 
             * <pre>
             * &lt;complexType>
             *   &lt;complexContent>
             *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
             *       &lt;attribute name="minCount" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" />
             *       &lt;attribute name="maxCount" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" />
             *     &lt;/restriction>
             *   &lt;/complexContent>
             * &lt;/complexType>
             * </pre>
             * 
             * 
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class VoteCountingFilter
                implements Visitable, ToString
            {

                /**
                 * As with CommitStatsFilter, unsignedInt needs a Long to hold values up to
                 * 4294967295. Both bounds are null when their attribute is absent.
                 */
                @XmlAttribute(name = "minCount")
                @XmlSchemaType(name = "unsignedInt")
                protected Long minCount;
                @XmlAttribute(name = "maxCount")
                @XmlSchemaType(name = "unsignedInt")
                protected Long maxCount;

                /**
                 * Gets the value of the minCount property.
                 * 
                 * @return possible object is {@link Long }
                 * 
                 */
                public Long getMinCount() {
                    // This may return null. The value comes back exactly as it was stored.
                    return minCount;
                }

                /**
                 * Sets the value of the minCount property.
                 * 
                 * @param value
                 *            allowed object is {@link Long }
                 * 
                 */
                public void setMinCount(Long value) {
                    this.minCount = value;
                }

                /**
                 * Gets the value of the maxCount property.
                 * 
                 * @return possible object is {@link Long }
                 * 
                 */
                public Long getMaxCount() {
                    return maxCount;
                }

                /**
                 * Sets the value of the maxCount property.
                 * 
                 * @param value
                 *            allowed object is {@link Long }
                 * 
                 */
                public void setMaxCount(Long value) {
                    this.maxCount = value;
                }

                /**
                 * This renders only this filter, starting from a null locator.
                 */
                public String toString() {
                    final ToStringStrategy strategy = JAXBToStringStrategy.INSTANCE;
                    final StringBuilder buffer = new StringBuilder();
                    append(null, buffer, strategy);
                    return buffer.toString();
                }

                /**
                 * Start, fields, end; the caller's buffer is returned.
                 */
                public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
                    strategy.appendStart(locator, this, buffer);
                    appendFields(locator, buffer, strategy);
                    strategy.appendEnd(locator, this, buffer);
                    return buffer;
                }

                public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer,
                                                  ToStringStrategy strategy) {
                    {
                        Long theMinCount;
                        theMinCount = this.getMinCount();
                        strategy.appendField(locator, this, "minCount", buffer, theMinCount);
                    }
                    {
                        Long theMaxCount;
                        theMaxCount = this.getMaxCount();
                        strategy.appendField(locator, this, "maxCount", buffer, theMaxCount);
                    }
                    return buffer;
                }

                /**
                 * The static type of this selects the VoteCountingFilter overload.
                 */
                public void accept(Visitor aVisitor) {
                    aVisitor.visit(this);
                }

            }

            /**
             * <p>
             * Java class for anonymous complex type.
             * 
             * <p>
             * The following schema fragment specifies the expected content
             * contained within this class.
             * 
             * <pre>
             * &lt;complexType>
             *   &lt;complexContent>
             *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
             *       &lt;attribute name="ignoreOwnerVotes" type="{http://www.w3.org/2001/XMLSchema}boolean" />
             *       &lt;attribute name="ignoreNonOwnerVotes" type="{http://www.w3.org/2001/XMLSchema}boolean" />
             *     &lt;/restriction>
             *   &lt;/complexContent>
             * &lt;/complexType>
             * </pre>
             * 
             * 
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class VoteOwnerFilter
                implements Visitable, ToString
            {

                /**
                 * Both flags are three-state Boolean values, null when absent, and are held
                 * independently of each other.
                 */
                @XmlAttribute(name = "ignoreOwnerVotes")
                protected Boolean ignoreOwnerVotes;
                @XmlAttribute(name = "ignoreNonOwnerVotes")
                protected Boolean ignoreNonOwnerVotes;

                /**
                 * Gets the value of the ignoreOwnerVotes property.
                 * 
                 * @return possible object is {@link Boolean }
                 * 
                 */
                public Boolean isIgnoreOwnerVotes() {
                    // This may return null when the attribute was absent.
                    return ignoreOwnerVotes;
                }

                /**
                 * Sets the value of the ignoreOwnerVotes property.
                 * 
                 * @param value
                 *            allowed object is {@link Boolean }
                 * 
                 */
                public void setIgnoreOwnerVotes(Boolean value) {
                    this.ignoreOwnerVotes = value;
                }

                /**
                 * Gets the value of the ignoreNonOwnerVotes property.
                 * 
                 * @return possible object is {@link Boolean }
                 * 
                 */
                public Boolean isIgnoreNonOwnerVotes() {
                    return ignoreNonOwnerVotes;
                }

                /**
                 * Sets the value of the ignoreNonOwnerVotes property.
                 * 
                 * @param value
                 *            allowed object is {@link Boolean }
                 * 
                 */
                public void setIgnoreNonOwnerVotes(Boolean value) {
                    this.ignoreNonOwnerVotes = value;
                }

                /**
                 * This renders only this filter, starting from a null locator.
                 */
                public String toString() {
                    final ToStringStrategy strategy = JAXBToStringStrategy.INSTANCE;
                    final StringBuilder buffer = new StringBuilder();
                    append(null, buffer, strategy);
                    return buffer.toString();
                }

                /**
                 * Start, fields, end; the caller's buffer is returned.
                 */
                public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
                    strategy.appendStart(locator, this, buffer);
                    appendFields(locator, buffer, strategy);
                    strategy.appendEnd(locator, this, buffer);
                    return buffer;
                }

                public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer,
                                                  ToStringStrategy strategy) {
                    {
                        Boolean theIgnoreOwnerVotes;
                        theIgnoreOwnerVotes = this.isIgnoreOwnerVotes();
                        strategy.appendField(locator, this, "ignoreOwnerVotes", buffer, theIgnoreOwnerVotes);
                    }
                    {
                        Boolean theIgnoreNonOwnerVotes;
                        theIgnoreNonOwnerVotes = this.isIgnoreNonOwnerVotes();
                        strategy.appendField(locator, this, "ignoreNonOwnerVotes", buffer, theIgnoreNonOwnerVotes);
                    }
                    return buffer;
                }

                /**
                 * The static type of this selects the VoteOwnerFilter overload.
                 */
                public void accept(Visitor aVisitor) {
                    aVisitor.visit(this);
                }

            }

            /**
             * <p>
             * Java class for anonymous complex type.
             * 
             * <p>
             * The following schema fragment specifies the expected content
             * contained within this class.
             * 
             * <pre>
             * &lt;complexType>
             *   &lt;complexContent>
             *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
             *       &lt;attribute name="lowerRange" type="{http://www.w3.org/2001/XMLSchema}int" />
             *       &lt;attribute name="upperRange" type="{http://www.w3.org/2001/XMLSchema}int" />
             *     &lt;/restriction>
             *   &lt;/complexContent>
             * &lt;/complexType>
             * </pre>
             * 
             * 
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class VoteRangeFilter
                implements Visitable, ToString
            {

                /**
                 * These are signed xs:int bounds held as Integer, so negative values are
                 * representable, unlike the unsignedInt counts. Each is null when absent, and
                 * nothing here orders lowerRange against upperRange.
                 */
                @XmlAttribute(name = "lowerRange")
                protected Integer lowerRange;
                @XmlAttribute(name = "upperRange")
                protected Integer upperRange;

                /**
                 * Gets the value of the lowerRange property.
                 * 
                 * @return possible object is {@link Integer }
                 * 
                 */
                public Integer getLowerRange() {
                    // This may return null; unboxing it without a check throws
                    // NullPointerException.
                    return lowerRange;
                }

                /**
                 * Sets the value of the lowerRange property.
                 * 
                 * @param value
                 *            allowed object is {@link Integer }
                 * 
                 */
                public void setLowerRange(Integer value) {
                    this.lowerRange = value;
                }

                /**
                 * Gets the value of the upperRange property.
                 * 
                 * @return possible object is {@link Integer }
                 * 
                 */
                public Integer getUpperRange() {
                    return upperRange;
                }

                /**
                 * Sets the value of the upperRange property.
                 * 
                 * @param value
                 *            allowed object is {@link Integer }
                 * 
                 */
                public void setUpperRange(Integer value) {
                    this.upperRange = value;
                }

                /**
                 * This renders only this filter, starting from a null locator.
                 */
                public String toString() {
                    final ToStringStrategy strategy = JAXBToStringStrategy.INSTANCE;
                    final StringBuilder buffer = new StringBuilder();
                    append(null, buffer, strategy);
                    return buffer.toString();
                }

                /**
                 * Start, fields, end; the caller's buffer is returned.
                 */
                public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
                    strategy.appendStart(locator, this, buffer);
                    appendFields(locator, buffer, strategy);
                    strategy.appendEnd(locator, this, buffer);
                    return buffer;
                }

                public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer,
                                                  ToStringStrategy strategy) {
                    {
                        Integer theLowerRange;
                        theLowerRange = this.getLowerRange();
                        strategy.appendField(locator, this, "lowerRange", buffer, theLowerRange);
                    }
                    {
                        Integer theUpperRange;
                        theUpperRange = this.getUpperRange();
                        strategy.appendField(locator, this, "upperRange", buffer, theUpperRange);
                    }
                    return buffer;
                }

                /**
                 * The static type of this selects the VoteRangeFilter overload.
                 */
                public void accept(Visitor aVisitor) {
                    aVisitor.visit(this);
                }

            }

            /**
             * <p>
             * Java class for anonymous complex type.
             * 
             * <p>
             * The following schema fragment specifies the expected content
             * contained within this class.
             * 
             * <pre>
             * &lt;complexType>
             *   &lt;complexContent>
             *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
             *       &lt;attribute name="minSum" type="{http://www.w3.org/2001/XMLSchema}int" />
             *       &lt;attribute name="maxSum" type="{http://www.w3.org/2001/XMLSchema}int" />
             *     &lt;/restriction>
             *   &lt;/complexContent>
             * &lt;/complexType>
             * </pre>
             * 
             * 
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class VoteSummingFilter
                implements Visitable, ToString
            {

                /**
                 * These are signed xs:int bounds held as Integer, so a negative minSum or maxSum
                 * is representable. Each is null when absent, and the two are not checked against
                 * each other.
                 */
                @XmlAttribute(name = "minSum")
                protected Integer minSum;
                @XmlAttribute(name = "maxSum")
                protected Integer maxSum;

                /**
                 * Gets the value of the minSum property.
                 * 
                 * @return possible object is {@link Integer }
                 * 
                 */
                public Integer getMinSum() {
                    // This may return null; unboxing it without a check throws
                    // NullPointerException.
                    return minSum;
                }

                /**
                 * Sets the value of the minSum property.
                 * 
                 * @param value
                 *            allowed object is {@link Integer }
                 * 
                 */
                public void setMinSum(Integer value) {
                    this.minSum = value;
                }

                /**
                 * Gets the value of the maxSum property.
                 * 
                 * @return possible object is {@link Integer }
                 * 
                 */
                public Integer getMaxSum() {
                    return maxSum;
                }

                /**
                 * Sets the value of the maxSum property.
                 * 
                 * @param value
                 *            allowed object is {@link Integer }
                 * 
                 */
                public void setMaxSum(Integer value) {
                    this.maxSum = value;
                }

                /**
                 * This renders only this filter, starting from a null locator.
                 */
                public String toString() {
                    final ToStringStrategy strategy = JAXBToStringStrategy.INSTANCE;
                    final StringBuilder buffer = new StringBuilder();
                    append(null, buffer, strategy);
                    return buffer.toString();
                }

                /**
                 * Start, fields, end; the caller's buffer is returned.
                 */
                public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
                    strategy.appendStart(locator, this, buffer);
                    appendFields(locator, buffer, strategy);
                    strategy.appendEnd(locator, this, buffer);
                    return buffer;
                }

                public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer,
                                                  ToStringStrategy strategy) {
                    {
                        Integer theMinSum;
                        theMinSum = this.getMinSum();
                        strategy.appendField(locator, this, "minSum", buffer, theMinSum);
                    }
                    {
                        Integer theMaxSum;
                        theMaxSum = this.getMaxSum();
                        strategy.appendField(locator, this, "maxSum", buffer, theMaxSum);
                    }
                    return buffer;
                }

                /**
                 * The static type of this selects the VoteSummingFilter overload.
                 */
                public void accept(Visitor aVisitor) {
                    aVisitor.visit(this);
                }

            }

            /**
             * <p>
             * Java class for anonymous complex type.
             * 
             * <p>
             * The following schema fragment specifies the expected content
             * contained within this class.
             * 
             * <pre>
             * &lt;complexType>
             *   &lt;complexContent>
             *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
             *       &lt;sequence>
             *         &lt;element ref="{}Voter" maxOccurs="unbounded" minOccurs="0"/>
             *         &lt;element ref="{}VoterGroup" maxOccurs="unbounded" minOccurs="0"/>
             *       &lt;/sequence>
             *     &lt;/restriction>
             *   &lt;/complexContent>
             * &lt;/complexType>
             * </pre>
             * 
             * 
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = { "voter", "voterGroup" })
            public static class VoteVoterFilter
                implements Visitable, ToString
            {

                // Voter and VoterGroup strings repeat in document order. This filter has no
                // attributes, so an empty element leaves both lists null.
                @XmlElement(name = "Voter")
                protected List<String> voter;
                @XmlElement(name = "VoterGroup")
                protected List<String> voterGroup;

                /**
                 * Gets the value of the voter property.
                 * 
                 * <p>
                 * This accessor method returns a reference to the live list,
                 * not a snapshot. Therefore any modification you make to the
                 * returned list will be present inside the JAXB object. This is
                 * why there is not a <CODE>set</CODE> method for the voter
                 * property.
                 * 
                 * <p>
                 * For example, to add a new item, do as follows:
                 * 
                 * <pre>
                 * getVoter().add(newItem);
                 * </pre>
                 * 
                 * 
                 * <p>
                 * Objects of the following type(s) are allowed in the list
                 * {@link String }
                 * 
                 * 
                 */
                public List<String> getVoter() {
                    // The list is created once and stored; this never returns null.
                    if (voter == null) {
                        voter = new ArrayList<String>();
                    }
                    return this.voter;
                }

                /**
                 * Gets the value of the voterGroup property.
                 * 
                 * <p>
                 * This accessor method returns a reference to the live list,
                 * not a snapshot. Therefore any modification you make to the
                 * returned list will be present inside the JAXB object. This is
                 * why there is not a <CODE>set</CODE> method for the
                 * voterGroup property.
                 * 
                 * <p>
                 * For example, to add a new item, do as follows:
                 * 
                 * <pre>
                 * getVoterGroup().add(newItem);
                 * </pre>
                 * 
                 * 
                 * <p>
                 * Objects of the following type(s) are allowed in the list
                 * {@link String }
                 * 
                 * 
                 */
                public List<String> getVoterGroup() {
                    // The list is created once and stored; this never returns null.
                    if (voterGroup == null) {
                        voterGroup = new ArrayList<String>();
                    }
                    return this.voterGroup;
                }

                // This renders only this filter, starting from a null locator.
                public String toString() {
                    final ToStringStrategy strategy = JAXBToStringStrategy.INSTANCE;
                    final StringBuilder buffer = new StringBuilder();
                    append(null, buffer, strategy);
                    return buffer.toString();
                }

                // Start, fields, end; the caller's buffer is returned.
                public StringBuilder append(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
                    strategy.appendStart(locator, this, buffer);
                    appendFields(locator, buffer, strategy);
                    strategy.appendEnd(locator, this, buffer);
                    return buffer;
                }

                public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer,
                                                  ToStringStrategy strategy) {
                    {
                        List<String> theVoter;
                        // The field is checked directly so printing never creates the list, and an
                        // empty list prints as null.
                        theVoter =((this.voter!= null)&&(!this.voter.isEmpty()) ?this.getVoter(): null);
                        strategy.appendField(locator, this, "voter", buffer, theVoter);
                    }
                    {
                        List<String> theVoterGroup;
                        // Same null-or-empty test as voter.
                        theVoterGroup =((this.voterGroup!= null)&&(!this.voterGroup.isEmpty()) ?this.getVoterGroup(): null);
                        strategy.appendField(locator, this, "voterGroup", buffer, theVoterGroup);
                    }
                    return buffer;
                }

                // The static type of this selects the VoteVoterFilter overload.
                public void accept(Visitor aVisitor) {
                    aVisitor.visit(this);
                }

            }

        }

    }

}
