/*
 * Marks a workflow bean that hands itself to a Visitor through accept.
 */
package com.galroto.gerrit.jaxb;

public interface Visitable {


    public void accept(Visitor aVisitor);

}
