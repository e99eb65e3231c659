/*
 * Binds a GerritVerify element whose two required int attributes, lowerRange and upperRange, give
 * the range this right covers, alongside the fields inherited from BasicAccessRight. The fields
 * are bound directly. appendFields adds both bounds to the inherited toString output, and accept
 * dispatches to a Visitor.
 */
package com.galroto.gerrit.accessrights;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.jvnet.jaxb2_commons.lang.ToStringStrategy;
import org.jvnet.jaxb2_commons.locator.ObjectLocator;

/**
 * <p>Java class for the GerritVerify element.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;element name="GerritVerify" type="{}rangeAccessRight"/>
 * &lt;complexType name="rangeAccessRight">
 *   &lt;complexContent>
 *     &lt;extension base="{}basicAccessRight">
 *       &lt;attribute name="lowerRange" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="upperRange" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "GerritVerify")
public class GerritVerify
        extends BasicAccessRight {

    /**
     * A primitive int, so an absent attribute leaves 0 rather than null. Callers cannot tell a
     * missing bound from an explicit 0.
     */
    @XmlAttribute(name = "lowerRange", required = true)
    protected int lowerRange;
    @XmlAttribute(name = "upperRange", required = true)
    protected int upperRange;

    public int getLowerRange() {
        return lowerRange;
    }

    public void setLowerRange(int value) {
        this.lowerRange = value;
    }

    public int getUpperRange() {
        return upperRange;
    }

    /**
     * Neither setter compares the two bounds, so they may be set in either order.
     */
    public void setUpperRange(int value) {
        this.upperRange = value;
    }

    /**
     * Keeps the schema's order: inherited fields, then lowerRange, then upperRange. The ints go
     * through the strategy's int overload without boxing.
     */
    public StringBuilder appendFields(ObjectLocator locator, StringBuilder buffer, ToStringStrategy strategy) {
        super.appendFields(locator, buffer, strategy);
        {
            int theLowerRange;
            theLowerRange = this.getLowerRange();
            strategy.appendField(locator, this, "lowerRange", buffer, theLowerRange);
        }
        {
            int theUpperRange;
            theUpperRange = this.getUpperRange();
            strategy.appendField(locator, this, "upperRange", buffer, theUpperRange);
        }
        return buffer;
    }

    public void accept(Visitor aVisitor) {
        aVisitor.visit(this);
    }

}
