/*
 * Visitor whose visit overloads all do nothing, so a subclass overrides only the bean types it
 * needs. It never goes down into child beans by itself; a Traverser such as
 * DepthFirstTraverserImpl reaches those children by calling accept on them.
 */
package com.galroto.gerrit.accessrights;

public class BaseVisitor implements Visitor {

	public void visit(AccessRightsGroup aBean) {
		;
	}

	/**
	 * Java picks the overload from the static type, so a subclass of BasicAccessRight that
	 * inherits accept without overriding it arrives here, not at its own visit overload.
	 */
	public void visit(BasicAccessRight aBean) {
		;
	}

	public void visit(GerritAbandon aBean) {
		;
	}

	public void visit(GerritCodeReview aBean) {
		;
	}

	public void visit(GerritCreateReference aBean) {
		;
	}

	public void visit(GerritDeleteDrafts aBean) {
		;
	}

	public void visit(GerritEditTopicName aBean) {
		;
	}

	public void visit(GerritForgeAuthorIdentity aBean) {
		;
	}

	public void visit(GerritForgeCommitterIdentity aBean) {
		;
	}

	public void visit(GerritForgeServerIdentity aBean) {
		;
	}

	public void visit(GerritOwner aBean) {
		;
	}

	public void visit(GerritPublishDrafts aBean) {
		;
	}

	public void visit(GerritPush aBean) {
		;
	}

	public void visit(GerritPushAnnotatedTag aBean) {
		;
	}

	public void visit(GerritPushMerges aBean) {
		;
	}

	public void visit(GerritPushSignedTag aBean) {
		;
	}

	public void visit(GerritRead aBean) {
		;
	}

	public void visit(GerritRebase aBean) {
		;
	}

	public void visit(GerritRemoveReviewer aBean) {
		;
	}

	public void visit(GerritSubmit aBean) {
		;
	}

	public void visit(GerritVerify aBean) {
		;
	}

	public void visit(GerritViewDrafts aBean) {
		;
	}

	/**
	 * RepoCategory and TeamForgeGerritMapping hold child beans, but these overloads still do
	 * nothing, so a subclass must call a traverser to reach the children.
	 */
	public void visit(RepoCategory aBean) {
		;
	}

	public void visit(TeamForgeGerritMapping aBean) {
		;
	}

}
