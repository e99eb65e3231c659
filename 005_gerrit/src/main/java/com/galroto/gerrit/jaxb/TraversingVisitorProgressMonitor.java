/*
 * Receives visited and traversed notifications, each given the Visitable concerned.
 */
package com.galroto.gerrit.jaxb;

public interface TraversingVisitorProgressMonitor {


    public void visited(Visitable aObject);

    public void traversed(Visitable aObject);

}
