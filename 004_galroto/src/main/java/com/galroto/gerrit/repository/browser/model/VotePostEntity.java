/*
 * Holds one vote as a category name and a short value, and serves as the base that Vote extends.
 */
package com.galroto.gerrit.repository.browser.model;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { "category", "value" })
public class VotePostEntity
{
    private String category;

    // A short, so the value must fit in -32768 to 32767, and it is 0 when never set.
    private short value;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public short getValue() {
        return value;
    }

    public void setValue(short value) {
        this.value = value;
    }

}
