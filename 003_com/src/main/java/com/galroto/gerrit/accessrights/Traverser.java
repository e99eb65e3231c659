package com.galroto.gerrit.accessrights;

/**
 * There is one overload per node type, the same set as in Visitor. The overload is chosen at
 * compile time from the argument's static type, so a caller holding only a Visitable must go
 * through accept to reach the right method. A new node type needs a method here, in Visitor and in
 * ObjectFactory together, or every implementation of these interfaces stops compiling or never
 * sees the new type. Implementations decide which child fields of each composite are passed on to
 * the visitor.
 */
public interface Traverser
{


    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(AccessRightsGroup composite, Visitor aVisitor);

    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(BasicAccessRight composite, Visitor aVisitor);

    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(GerritAbandon composite, Visitor aVisitor);

    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(GerritCodeReview composite, Visitor aVisitor);

    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(GerritCreateReference composite, Visitor aVisitor);

    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(GerritDeleteDrafts composite, Visitor aVisitor);

    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(GerritEditTopicName composite, Visitor aVisitor);

    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(GerritForgeAuthorIdentity composite, Visitor aVisitor);

    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(GerritForgeCommitterIdentity composite, Visitor aVisitor);

    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(GerritForgeServerIdentity composite, Visitor aVisitor);

    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(GerritOwner composite, Visitor aVisitor);

    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(GerritPublishDrafts composite, Visitor aVisitor);

    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(GerritPush composite, Visitor aVisitor);

    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(GerritPushAnnotatedTag composite, Visitor aVisitor);

    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(GerritPushMerges composite, Visitor aVisitor);

    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(GerritPushSignedTag composite, Visitor aVisitor);

    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(GerritRead composite, Visitor aVisitor);

    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(GerritRebase composite, Visitor aVisitor);

    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(GerritRemoveReviewer composite, Visitor aVisitor);

    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(GerritSubmit composite, Visitor aVisitor);

    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(GerritVerify composite, Visitor aVisitor);

    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(GerritViewDrafts composite, Visitor aVisitor);

    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(RepoCategory composite, Visitor aVisitor);

    /**
     * Traverse the component elements of a composite object.
     */
    void traverse(TeamForgeGerritMapping composite, Visitor aVisitor);

}
