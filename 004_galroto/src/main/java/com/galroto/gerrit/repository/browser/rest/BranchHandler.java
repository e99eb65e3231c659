/*
 * Creates and deletes branches of a named repository on behalf of a given user by running the
 * server's branch REST actions inside a request scope obtained from RestRequestManager. Git-side
 * lookups go through GitCallHandler: after a creation it reads the new ref back, and before a
 * deletion it resolves the branch's full name. Both operations build a project resource from a
 * ProjectControl for the user, and that work runs inside the scoped callable.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.GitCallHandler;
import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.repository.browser.model.Branch;
import com.galroto.gerrit.repository.browser.model.Reference;
import com.google.gerrit.extensions.api.projects.BranchInfo;
import com.google.gerrit.extensions.api.projects.BranchInput;
import com.google.gerrit.extensions.restapi.IdString;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.project.BranchResource;
import com.google.gerrit.server.project.BranchesCollection;
import com.google.gerrit.server.project.CreateBranch;
import com.google.gerrit.server.project.DeleteBranch;
import com.google.gerrit.server.project.ProjectControl;
import com.google.inject.Singleton;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

@Singleton
public class BranchHandler {

    private final RestRequestManager manager;
    private final ProjectControl.GenericFactory projectControlFactory;
    private final BranchesCollection branchesCollection;
    private final DeleteBranch deleteBranch;
    private final GitCallHandler gitCallHandler;

    @Inject
    BranchHandler(final RestRequestManager manager,
                  final ProjectControl.GenericFactory projectControlFactory,
                  final BranchesCollection branchesCollection,
                  final DeleteBranch deleteBranch,
                  final GitCallHandler gitCallHandler) {
        this.manager = manager;
        this.projectControlFactory = projectControlFactory;
        this.branchesCollection = branchesCollection;
        this.deleteBranch = deleteBranch;
        this.gitCallHandler = gitCallHandler;
    }

    public Reference create(final String baseUrl, final CurrentUser user, final String repository,
                            final String ref, final String revision) throws AppException {
        // The factory is fetched before entering the scope and captured by the callable, so the
        // scope that creates it comes from the manager, not from the call.
        final CreateBranch.Factory factory = manager.getScopedInstance(CreateBranch.Factory.class);
        try {
            BranchInfo branchInfo = manager.callInScope(user, new Callable<BranchInfo>() {
                @Override
                public BranchInfo call() throws Exception {
                    // The project control is resolved for the calling user, so the create action
                    // is checked against that user's rights on the repository.
                    ProjectControl projectControl = projectControlFactory.controlFor(new Project.NameKey(repository), user);
                    com.google.gerrit.server.project.ProjectResource projectResource =
                            new com.google.gerrit.server.project.ProjectResource(projectControl);
                    // The same ref string is passed both to the factory and to the input.
                    CreateBranch createBranch = factory.create(ref);
                    BranchInput input = new BranchInput();
                    input.ref = ref;
                    input.revision = revision;
                    return createBranch.apply(projectResource, input);
                }
            });
            // Reads the new ref back through the git layer using the ref name the server reported,
            // not the one the caller passed in.
            return gitCallHandler.getRef(baseUrl, repository, branchInfo.ref);
        } catch (Exception e) {
            // Every failure is reported as 404 with the exception message, whether it comes from
            // the permission check, the creation or the read-back.
            throw new AppException(Response.Status.NOT_FOUND.getStatusCode(), "CreateBranchFault", e.getMessage(), null,
                    null);
        }
    }

    /**
     * Unlike create, failures here are not wrapped, so exceptions reach the caller as thrown.
     */
    public void delete(final String baseUrl, final CurrentUser user, final String repository,
                       final String ref) throws Exception {
        // Resolves the branch outside the scope so the server lookup below can use its full name
        // rather than the short ref the caller gave.
        final Branch branch = gitCallHandler.getBranch(baseUrl, repository, ref);
        manager.callInScope(user, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                ProjectControl projectControl = projectControlFactory.controlFor(new Project.NameKey(repository), user);
                com.google.gerrit.server.project.ProjectResource projectResource =
                        new com.google.gerrit.server.project.ProjectResource(projectControl);
                // Parses the full name into a branch resource to obtain the server's BranchInfo,
                // including whether this user may delete it.
                BranchInfo branchInfo =
                        branchesCollection.parse(projectResource, IdString.fromDecoded(branch.getFullname())).getBranchInfo();
                // A missing BranchInfo or a canDelete of null or false both lead to the forbidden
                // branch.
                if (branchInfo != null && Boolean.TRUE.equals(branchInfo.canDelete)) {
                    BranchResource branchResource = new BranchResource(projectControl, branchInfo);
                    deleteBranch.apply(branchResource, null);
                } else {
                    throw new AppException(Response.Status.FORBIDDEN.getStatusCode(), "CannotDeleteBranch",
                            "Cannot delete branch " + ref, null, null);
                }
                // Nothing is returned; the Void callable only exists to run the deletion in scope.
                return null;
            }
        });
    }

}
