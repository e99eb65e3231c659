package com.galroto.gerrit.accessrights;

/**
 * Implementing classes of this class contain generic methods that will be
 * executed on all/some TF artifacts passed into the nodes. Used during
 * traversal ands generation of the tree structures.
 * <p>
 * An example of a Visitor is shown below. The example counts all elements in
 * the tree structure.
 *
 * <pre>
 * public static class Count implements Visitor {
 *
 *     private int count = 0;
 *
 *     public void visit(TeamForgeGerritMapping obj) {
 *         count++;
 *     }
 *
 *     public void visit(RepoCategory obj) {
 *         count++;
 *     }
 *
 *     public void visit(AccessRightsGroup obj) {
 *         count++;
 *     }
 *
 *     public void visit(GerritRead obj) {
 *         count++;
 *     }
 *
 *     public void visit(BasicAccessRight obj) {
 *         count++;
 *     }
 *
 *     public void visit(GerritOwner obj) {
 *         count++;
 *     }
 *
 *     public void visit(GerritViewDrafts obj) {
 *         count++;
 *     }
 *
 *     ...
 *
 *     public int getCount() {
 *         return count;
 *     }
 * }
 * </pre>
 *
 */
public interface Visitor {

    /**
     * Visit an element of type GerritAbandon.
     *
     * @param element
     *            an element of type GerritAbandon
     */
    void visit(GerritAbandon element);

    /**
     * Visit an element of type GerritCodeReview.
     *
     * @param element
     *            an element of type GerritCodeReview
     */
    void visit(GerritCodeReview element);

    /**
     * Visit an element of type GerritCreateReference.
     *
     * @param element
     *            an element of type GerritCreateReference
     */
    void visit(GerritCreateReference element);

    /**
     * Visit an element of type GerritDeleteDrafts.
     *
     * @param element
     *            an element of type GerritDeleteDrafts
     */
    void visit(GerritDeleteDrafts element);

    /**
     * Visit an element of type GerritEditTopicName.
     *
     * @param element
     *            an element of type GerritEditTopicName
     */
    void visit(GerritEditTopicName element);

    /**
     * Visit an element of type GerritForgeAuthorIdentity.
     *
     * @param element
     *            an element of type GerritForgeAuthorIdentity
     */
    void visit(GerritForgeAuthorIdentity element);

    /**
     * Visit an element of type GerritForgeCommitterIdentity.
     *
     * @param element
     *            an element of type GerritForgeCommitterIdentity
     */
    void visit(GerritForgeCommitterIdentity element);

    /**
     * Visit an element of type GerritForgeServerIdentity.
     *
     * @param element
     *            an element of type GerritForgeServerIdentity
     */
    void visit(GerritForgeServerIdentity element);

    /**
     * Visit an element of type GerritOwner.
     *
     * @param element
     *            an element of type GerritOwner
     */
    void visit(GerritOwner element);

    /**
     * Visit an element of type GerritPublishDrafts.
     *
     * @param element
     *            an element of type GerritPublishDrafts
     */
    void visit(GerritPublishDrafts element);

    /**
     * Visit an element of type GerritPush.
     *
     * @param element
     *            an element of type GerritPush
     */
    void visit(GerritPush element);

    /**
     * Visit an element of type GerritPushAnnotatedTag.
     *
     * @param element
     *            an element of type GerritPushAnnotatedTag
     */
    void visit(GerritPushAnnotatedTag element);

    /**
     * Visit an element of type GerritPushMerges.
     *
     * @param element
     *            an element of type GerritPushMerges
     */
    void visit(GerritPushMerges element);

    /**
     * Visit an element of type GerritPushSignedTag.
     *
     * @param element
     *            an element of type GerritPushSignedTag
     */
    void visit(GerritPushSignedTag element);

    /**
     * Visit an element of type GerritRead.
     *
     * @param element
     *            an element of type GerritRead
     */
    void visit(GerritRead element);

    /**
     * Visit an element of type GerritRebase.
     *
     * @param element
     *            an element of type GerritRebase
     */
    void visit(GerritRebase element);

    /**
     * Visit an element of type GerritRemoveReviewer.
     *
     * @param element
     *            an element of type GerritRemoveReviewer
     */
    void visit(GerritRemoveReviewer element);

    /**
     * Visit an element of type GerritSubmit.
     *
     * @param element
     *            an element of type GerritSubmit
     */
    void visit(GerritSubmit element);

    /**
     * Visit an element of type GerritVerify.
     *
     * @param element
     *            an element of type GerritVerify
     */
    void visit(GerritVerify element);

    /**
     * Visit an element of type GerritViewDrafts.
     *
     * @param element
     *            an element of type GerritViewDrafts
     */
    void visit(GerritViewDrafts element);

    /**
     * Visit an element of type RepoCategory.
     *
     * @param element
     *            an element of type RepoCategory
     */
    void visit(RepoCategory element);

    /**
     * Visit an element of type TeamForgeGerritMapping.
     *
     * @param element
     *            an element of type TeamForgeGerritMapping
     */
    void visit(TeamForgeGerritMapping element);

    /**
     * Visit an element of type AccessRightsGroup.
     *
     * @param element
     *            an element of type AccessRightsGroup
     */
    void visit(AccessRightsGroup element);

    /**
     * Visit an element of type BasicAccessRight.
     *
     * @param element
     *            an element of type BasicAccessRight
     */
    void visit(BasicAccessRight element);

}
