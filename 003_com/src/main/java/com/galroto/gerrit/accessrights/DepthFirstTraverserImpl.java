/*
 * Walks the mapping tree one level per call: from a TeamForgeGerritMapping to each RepoCategory,
 * from a RepoCategory to its role children, and from an AccessRightsGroup to each access right. It
 * calls accept on the children, not traverse, so the walk goes further only if the visitor calls
 * traverse again. Access rights are leaves, so their traverse methods do nothing.
 */
package com.galroto.gerrit.accessrights;

public class DepthFirstTraverserImpl implements Traverser {

	public void traverse(AccessRightsGroup aBean, Visitor aVisitor) {
		// The getter replaces a null list with a new empty one, so a group with no rights gives
		// zero visits rather than a NullPointerException, and the group's field is set as a side
		// effect.
		for(BasicAccessRight bean:aBean.getGerritCodeReviewOrGerritVerifyOrGerritSubmit()){
			bean.accept(aVisitor);
		}
	}

	/**
	 * Leaf beans hold only attributes and no child beans, so there is nothing to walk.
	 */
	public void traverse(BasicAccessRight aBean, Visitor aVisitor) {
		;
	}

	public void traverse(GerritAbandon aBean, Visitor aVisitor) {
		;
	}

	public void traverse(GerritCodeReview aBean, Visitor aVisitor) {
		;
	}

	public void traverse(GerritCreateReference aBean, Visitor aVisitor) {
		;
	}

	public void traverse(GerritDeleteDrafts aBean, Visitor aVisitor) {
		;
	}

	public void traverse(GerritEditTopicName aBean, Visitor aVisitor) {
		;
	}

	public void traverse(GerritForgeAuthorIdentity aBean, Visitor aVisitor) {
		;
	}

	public void traverse(GerritForgeCommitterIdentity aBean, Visitor aVisitor) {
		;
	}

	public void traverse(GerritForgeServerIdentity aBean, Visitor aVisitor) {
		;
	}

	public void traverse(GerritOwner aBean, Visitor aVisitor) {
		;
	}

	public void traverse(GerritPublishDrafts aBean, Visitor aVisitor) {
		;
	}

	public void traverse(GerritPush aBean, Visitor aVisitor) {
		;
	}

	public void traverse(GerritPushAnnotatedTag aBean, Visitor aVisitor) {
		;
	}

	public void traverse(GerritPushMerges aBean, Visitor aVisitor) {
		;
	}

	public void traverse(GerritPushSignedTag aBean, Visitor aVisitor) {
		;
	}

	public void traverse(GerritRead aBean, Visitor aVisitor) {
		;
	}

	public void traverse(GerritRebase aBean, Visitor aVisitor) {
		;
	}

	public void traverse(GerritRemoveReviewer aBean, Visitor aVisitor) {
		;
	}

	public void traverse(GerritSubmit aBean, Visitor aVisitor) {
		;
	}

	public void traverse(GerritVerify aBean, Visitor aVisitor) {
		;
	}

	public void traverse(GerritViewDrafts aBean, Visitor aVisitor) {
		;
	}

	public void traverse(RepoCategory aBean, Visitor aVisitor) {
		// Children are visited in a fixed order: ScmAdmin, ScmDeleteView, ScmCommitView,
		// ScmViewOnly, ScmNone. Any child that is null is skipped, so a category with none set
		// gives no visits.
		if(aBean.getScmAdmin()!=null) {
			aBean.getScmAdmin().accept(aVisitor);
		}
		if(aBean.getScmDeleteView()!=null) {
			aBean.getScmDeleteView().accept(aVisitor);
		}
		if(aBean.getScmCommitView()!=null) {
			aBean.getScmCommitView().accept(aVisitor);
		}
		if(aBean.getScmViewOnly()!=null) {
			aBean.getScmViewOnly().accept(aVisitor);
		}
		if(aBean.getScmNone()!=null) {
			aBean.getScmNone().accept(aVisitor);
		}
	}

	public void traverse(TeamForgeGerritMapping aBean, Visitor aVisitor) {
		// Categories are visited in list order, each through its own accept.
		for(RepoCategory bean:aBean.getRepoCategory()){
			bean.accept(aVisitor);
		}
	}

}
