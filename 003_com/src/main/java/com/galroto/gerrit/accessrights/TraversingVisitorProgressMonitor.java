package com.galroto.gerrit.accessrights;

/**
 * This is an extension point enabling clients to hook into the progress of a
 * TraversingVisitor. This hook is called for every element that is visited by a
 * TraversingVisitor. After all the children of a container have been visited
 * the traversed method of this progress monitor is called for the container.
 * <p>
 * Setting a TraversingVisitorProgressMonitor on a visitor enables notification
 * of events occurring during visitor execution. Such events can be used for
 * progress reporting for example.
 *
 */
public interface TraversingVisitorProgressMonitor {

    /**
     * This traversingVisitor has traversed all component elements of the
     * specified container.
     *
     * @param container
     *            A visitable container element
     */
    void traversed(Visitable container);

    /**
     * This traversingVisitor has visited the specified element.
     *
     * @param element
     *            A visitable element
     */
    void visited(Visitable element);
}
