package com.galroto.gerrit.accessrights;

/**
 * Objects with potential child elements may support this interface to be
 * visited. Such objects will delegate visiting to their child elements and
 * thereby implement the visitor pattern.
 * <p>
 * Here is an example implementation of the accept method:
 *
 * <pre>
 * public void accept(Visitor visitor) {
 *     visitor.visit(this);
 * }
 * </pre>
 *
 */
public interface Visitable {

    /**
     * Call the visitor with this element.
     *
     * @param visitor
     *            a visitor
     */
    void accept(Visitor visitor);
}
