/*
 * Serves a JAX-RS REST API for one Gerrit server's Git repositories: repository settings, the
 * rules.pl file and quality gate, branches, rewrites, tags, refs, commits, notes, diffs, blame,
 * directory contents, blobs, trees and raw file bytes. Each endpoint method reads path and query
 * parameters, turns a few flag strings into booleans, and hands the call to one of six injected
 * handlers. Most calls go to GitCallHandler, together with the derived baseUrl and sometimes the
 * canonical web URL. The only state is a set of final fields set once in the constructor. The two
 * branch-reading endpoints can add pull requests to their result afterwards, through the private
 * setPullRequests helpers.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.GitCallHandler;
import com.galroto.gerrit.repository.browser.annotations.DefaultCommitListLimit;
import com.galroto.gerrit.repository.browser.annotations.DefaultDiffContextLines;
import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.repository.browser.model.Blame;
import com.galroto.gerrit.repository.browser.model.Blob;
import com.galroto.gerrit.repository.browser.model.Branch;
import com.galroto.gerrit.repository.browser.model.Branches;
import com.galroto.gerrit.repository.browser.model.Change;
import com.galroto.gerrit.repository.browser.model.Changes;
import com.galroto.gerrit.repository.browser.model.Commit;
import com.galroto.gerrit.repository.browser.model.Commits;
import com.galroto.gerrit.repository.browser.model.Contents;
import com.galroto.gerrit.repository.browser.model.Contributors;
import com.galroto.gerrit.repository.browser.model.CreateBranch;
import com.galroto.gerrit.repository.browser.model.Diff;
import com.galroto.gerrit.repository.browser.model.DiffLines;
import com.galroto.gerrit.repository.browser.model.Files;
import com.galroto.gerrit.repository.browser.model.Notes;
import com.galroto.gerrit.repository.browser.model.QualityGateInfo;
import com.galroto.gerrit.repository.browser.model.QualityGateName;
import com.galroto.gerrit.repository.browser.model.Reference;
import com.galroto.gerrit.repository.browser.model.References;
import com.galroto.gerrit.repository.browser.model.Repository;
import com.galroto.gerrit.repository.browser.model.Rewrites;
import com.galroto.gerrit.repository.browser.model.Tag;
import com.galroto.gerrit.repository.browser.model.TagDetail;
import com.galroto.gerrit.repository.browser.model.Tags;
import com.galroto.gerrit.repository.browser.model.Tree;
import com.google.common.base.Strings;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.inject.Inject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.RevisionSyntaxException;

@Api(value = "Repository", produces = "application/json", consumes = "application/json")
@Path("/2/repos/")
public class RepositoryResource {

    public static final String PATH = "/2/repos/";
    public static final String PARAM_REPO_KEY = "repo_key";
    public static final String PARAM_BRANCH_NAME = "branch_name";
    public static final String PARAM_TAG_NAME = "tag_name";
    public static final String PARAM_TAG_SHA = "tag_sha";
    public static final String PARAM_SHA = "sha";
    public static final String PARAM_REFSPEC = "refspec";
    public static final String PARAM_FILE_PATH = "file_path";
    public static final String PARAM_BASE_BRANCH = "base_branch";
    public static final String PARAM_COMPARE_BRANCH = "compare_branch";
    public static final String PARAM_MODE = "mode";
    /**
     * Only an exact, case-sensitive match of the mode query value against this constant turns on
     * head-to-head comparison in compareBranchFiles. Any other value, including a missing one,
     * selects the other mode.
     */
    public static final String MODE_COMPARE_HEADS = "compareHeads";
    public static final String PARAM_REFSPEC_2 = "refspec_2";
    public static final String PARAM_DIFF_TYPE = "diff_type";
    public static final String PARAM_INCLUDE_DIVERGENCE = "include_divergence";
    public static final String PARAM_DEFAULT_BRANCH = "default_branch";
    public static final String PARAM_COLLAPSE_EMPTY_DIRS = "collapse_empty_dirs";
    public static final String PARAM_OMIT_LAST_COMMIT = "omit_last_commit";
    public static final String PARAM_UTF8_ONLY = "utf8_only";
    public static final String PARAM_FOLLOW_RENAMES = "follow_renames";
    public static final String PARAM_REF = "ref";
    public static final String PARAM_REF_NAME = "ref_name";
    public static final String PARAM_START_SHA = "start_sha";
    public static final String PARAM_STOP_SHA = "stop_sha";
    public static final String PARAM_LIMIT = "limit";
    /**
     * The constant's name and its wire value differ. Clients send "context", not
     * "diff_context_lines". getCommitByRefSpec, getCommitDiff and getFileDiff all read this key as
     * a String and pass it on together with defaultDiffContextLines.
     */
    public static final String PARAM_DIFF_CONTEXT_LINES = "context";
    /**
     * Unlike the other keys, these two blame line-range names are camelCase, and query keys are
     * matched exactly. A client sending "first_line" is not read, and that bound is passed to the
     * handler as null.
     */
    public static final String PARAM_FIRST_LINE = "firstLine";
    public static final String PARAM_LAST_LINE = "lastLine";
    public static final String PARAM_OLDEST = "oldest";
    public static final String PARAM_RECURSIVE = "recursive";
    public static final String PARAM_LIST_BRANCHES = "list_branches";
    public static final String PARAM_PATCHES = "patches";
    public static final String PARAM_STATS = "stats";
    public static final String PARAM_INCLUDE_CONFLICTS = "include_conflicts";
    public static final String PARAM_INCLUDE_PULL_REQUESTS = "include_pull_requests";
    public static final String PARAM_NOTES_REF = "notes_ref";

    /**
     * Every template starts with {repo_key} and no regex. JAX-RS then matches that variable with
     * its default pattern, one path segment with no slash, so a repository key cannot contain "/".
     * The other templates are built the same way, as compile-time constant concatenations, because
     * annotation values must be constant expressions.
     */
    public static final String PATH_GET_REPOSITORY =
            "{" + PARAM_REPO_KEY + "}/";
    public static final String PATH_GET_REPOSITORY_PARAMS =
            "{" + PARAM_REPO_KEY + "}/params/";
    public static final String PATH_GET_RULES_PL_FILE =
            "{" + PARAM_REPO_KEY + "}/rules.pl";
    public static final String PATH_GET_QUALITY_GATE =
            "{" + PARAM_REPO_KEY + "}/qualityGate";
    public static final String PATH_GET_DEFAULT_BRANCH =
            "{" + PARAM_REPO_KEY + "}/branch/default/";
    /**
     * The ":.+" suffix lets file_path match one or more characters across slashes, so nested paths
     * arrive whole. This template overlaps PATH_GET_CONTENTS. JAX-RS prefers the template with
     * more literal characters, so a request under "contents/diff/" is routed here, and a file
     * whose path begins with "diff/" cannot be fetched through getContents.
     */
    public static final String PATH_GET_FILE_DIFF =
            "{" + PARAM_REPO_KEY + "}/contents/diff/{" + PARAM_FILE_PATH + ":.+}";
    public static final String PATH_GET_BRANCHES =
            "{" + PARAM_REPO_KEY + "}/branches/";
    public static final String PATH_GET_REWRITES =
            "{" + PARAM_REPO_KEY + "}/rewrites/";
    public static final String PATH_DELETE_REWRITE =
            "{" + PARAM_REPO_KEY + "}/rewrites/{" + PARAM_BRANCH_NAME + ":.+}";
    /**
     * Compare shares the "branches/" prefix with PATH_GET_BRANCH. The longer literal
     * "branches/compare/" wins the JAX-RS match, so a branch whose name starts with "compare/" is
     * routed to compareBranches. The same holds for "compare-files/" and
     * PATH_COMPARE_BRANCH_FILES.
     */
    public static final String PATH_COMPARE_BRANCHES =
            "{" + PARAM_REPO_KEY + "}/branches/compare/{" +
                    PARAM_COMPARE_BRANCH + ":.+}";
    public static final String PATH_COMPARE_BRANCH_FILES =
            "{" + PARAM_REPO_KEY + "}/branches/compare-files/{" +
                    PARAM_COMPARE_BRANCH + ":.+}";
    public static final String PATH_GET_BRANCH =
            "{" + PARAM_REPO_KEY + "}/branches/{" + PARAM_BRANCH_NAME + ":.+}";
    public static final String PATH_GET_TAGS =
            "{" + PARAM_REPO_KEY + "}/tags/";
    public static final String PATH_GET_TAG =
            "{" + PARAM_REPO_KEY + "}/tags/{" + PARAM_TAG_NAME + ":.+}";
    /**
     * tag_sha and sha have no regex, so each is a single segment, followed by a trailing slash in
     * the template. Tag lookup by name uses a separate prefix, so a name with slashes never
     * competes with lookup by SHA.
     */
    public static final String PATH_GET_TAG_BY_SHA =
            "{" + PARAM_REPO_KEY + "}/tag-by-sha/{" + PARAM_TAG_SHA + "}/";
    public static final String PATH_GET_COMMITS =
            "{" + PARAM_REPO_KEY + "}/commits/";
    public static final String PATH_GET_COMMIT_BY_SHA =
            "{" + PARAM_REPO_KEY + "}/commits/{" + PARAM_SHA + "}/";
    public static final String PATH_GET_COMMIT_NOTES =
            "{" + PARAM_REPO_KEY + "}/commit-notes/{" + PARAM_SHA + "}/";
    /**
     * This template and PATH_GET_COMMIT_DIFF share the "commits-by-refspec/" prefix. The diff
     * template has more literal characters, so JAX-RS sends any refspec beginning with "diff/" to
     * getCommitDiff rather than getCommitByRefSpec.
     */
    public static final String PATH_GET_COMMIT_BY_REFSPEC =
            "{" + PARAM_REPO_KEY + "}/commits-by-refspec/{" +
                    PARAM_REFSPEC + ":.+}";
    public static final String PATH_GET_COMMIT_DIFF =
            "{" + PARAM_REPO_KEY + "}/commits-by-refspec/diff/{" +
                    PARAM_REFSPEC + ":.+}";
    public static final String PATH_GET_REFS =
            "{" + PARAM_REPO_KEY + "}/refs/";
    public static final String PATH_GET_REF =
            "{" + PARAM_REPO_KEY + "}/refs/{" + PARAM_REF_NAME + ":.+}";
    /**
     * The raw and download templates differ only in their literal prefix, and their methods differ
     * only in the last flag they pass to getRawFileData. Keep both prefixes distinct or the two
     * routes would clash.
     */
    public static final String PATH_GET_RAW_FILE_DATA =
            "{" + PARAM_REPO_KEY + "}/raw/{" + PARAM_FILE_PATH + ":.+}";
    public static final String PATH_DOWNLOAD_FILE =
            "{" + PARAM_REPO_KEY + "}/download/{" + PARAM_FILE_PATH + ":.+}";
    public static final String PATH_GET_CONTRIBUTORS =
            "{" + PARAM_REPO_KEY + "}/contributors/";
    public static final String PATH_GET_BLAME =
            "{" + PARAM_REPO_KEY + "}/contents/blame/{" + PARAM_FILE_PATH + ":.+}";
    /**
     * The contents template needs at least one character after "contents/", because of ".+". A
     * request for the bare "contents/" therefore goes to getRootContents instead. The blame and
     * diff templates overlap it the same way as described above.
     */
    public static final String PATH_GET_ROOT_CONTENTS =
            "{" + PARAM_REPO_KEY + "}/contents/";
    public static final String PATH_GET_CONTENTS =
            "{" + PARAM_REPO_KEY + "}/contents/{" + PARAM_FILE_PATH + ":.+}";
    public static final String PATH_GET_BLOB =
            "{" + PARAM_REPO_KEY + "}/blobs/{" + PARAM_SHA + "}/";
    public static final String PATH_GET_TREE =
            "{" + PARAM_REPO_KEY + "}/trees/{" + PARAM_SHA + "}/";

    private static final String REPOSITORY_PARAM_TEXT = "Repository";
    private static final String BRANCH_NAME_PARAM_TEXT = "Branch name";
    private static final String
            INCLUDE_PULL_REQUESTS_PARAM_TEXT = "Include pull requests";
    private static final String COMPARE_BRANCH_PARAM_TEXT = "Compare branch";
    private static final String BASE_BRANCH_PARAM_TEXT = "Base branch";
    private static final String COMMIT_LIMIT_PARAM_TEXT =
            "Maximum number of commits to return";
    private static final String FILE_LIMIT_PARAM_TEXT =
            "Maximum number of files to return " +
                    "(if the limit causes some files to not be returned, the response " +
                    "will include a notIncludedCount)";
    private static final String START_SHA_PARAM_TEXT =
            "SHA of the first commit to include in the response";
    private static final String COMMIT_SHA_PARAM_TEXT = "Commit SHA";
    private static final String FILE_PATH_PARAM_TEXT = "File path";
    private static final String COLLAPSE_EMPTY_DIRECTORIES_PARAM_TEXT =
            "Collapse empty directories " +
                "(If collapse_empty_dirs=1, empty directories will be collapsed)";
    private static final String OMIT_LAST_COMMIT_PARAM_TEXT =
            "Omit last commit information " +
                    "(if omit_last_commit=true, then last commit information is not included)";
    private static final String CONTENT_REFSPEC_PARAM_TEXT =
            "Refspec for which to get content (if not specified, default branch is used)";

    private static final String INVALID_REPOSITORY =
            "Invalid repository.";
    private static final String INVALID_PAYLOAD =
            "Invalid payload.";
    private static final String UNABLE_TO_WRITE_TO_META_CONFIG =
            "Unable to write to ref/meta/config.";
    private static final String BRANCH_NOT_FOUND =
            "Branch not found.";
    private static final String TAG_NOT_FOUND =
            "Tag not found.";
    private static final String NOT_AUTHORIZED =
            "Not authorized.";
    private static final String COMMIT_SHA_NOT_FOUND =
            "Commit SHA not found.";
    private static final String NON_NUMERIC_CONTEXT =
            "Non-numeric context.";
    private static final String FILE_OR_REFSPEC_NOT_FOUND =
            "File or refspec not found.";
    /**
     * Used as the Swagger notes text on both contents endpoints. It matches the primitive
     * omitLastCommit parameter, which JAX-RS sets to false when the query key is absent, so the
     * expensive path is the default.
     */
    private static final String OMIT_LAST_COMMIT_WARNING =
            "WARNING: Specifying omit_last_commit=false (or omitting this " +
                    "parameter) may have performance implications.";

    /**
     * canonicalWebUrl is kept as injected and passed to handler calls that take it, such as commit
     * listing, blame, file diff, contents and branch file comparison. baseUrl is derived from it
     * once and passed to almost every handler call.
     */
    private final String canonicalWebUrl;
    private final String baseUrl;
    /**
     * Both defaults come from annotated injection bindings. They are stored unboxed and passed to
     * the handlers next to the raw request strings, so the handler decides when the default
     * replaces a missing value.
     */
    private final int defaultCommitListLimit;
    private final int defaultDiffContextLines;
    /**
     * callHandler serves almost every Git read. tfHandler handles repository parameters. The other
     * four handlers cover rewrites, branch creation and deletion, changes, and rules.pl and
     * quality gates. All six are final and set only here.
     */
    private final GitCallHandler callHandler;
    private final TeamForgeCallHandler tfHandler;
    private final RewritesHandler rewritesHandler;
    private final BranchHandler branchHandler;
    private final ChangeHandler changeHandler;
    private final QualityGateHandler qualityGateHandler;

    /**
     * Guice calls this constructor and supplies the qualified URL and limit values. The Integer
     * parameters are unboxed when assigned to int fields, so a null binding would throw
     * NullPointerException during construction rather than at request time.
     */
    @Inject
    public RepositoryResource(@CanonicalWebUrl String canonicalWebUrl,
                              @DefaultCommitListLimit Integer defaultCommitListLimit,
                              @DefaultDiffContextLines Integer defaultDiffContextLines,
                              GitCallHandler callHandler,
                              RewritesHandler rewritesHandler,
                              BranchHandler branchHandler,
                              TeamForgeCallHandler teamForgeCallHandler,
                              ChangeHandler changeHandler,
                              QualityGateHandler qualityGateHandler) {
        this.callHandler = callHandler;
        this.rewritesHandler = rewritesHandler;
        this.branchHandler = branchHandler;
        this.tfHandler = teamForgeCallHandler;
        this.changeHandler = changeHandler;
        this.qualityGateHandler = qualityGateHandler;
        this.canonicalWebUrl = canonicalWebUrl;
        // String.replace swaps every "/gerrit/" in the canonical URL for "/git/api/", and then
        // "2/" is appended. A URL ending "/gerrit/" becomes one ending "/git/api/2/". If the URL
        // has no "/gerrit/", it is kept unchanged: one ending "/review/" becomes one ending
        // "/review/2/".
        this.baseUrl = new StringBuilder(
                canonicalWebUrl.replace(
                        "/gerrit/", "/git/api/"))
                .append("2")
                .append("/")
                .toString();
        this.defaultCommitListLimit = defaultCommitListLimit;
        this.defaultDiffContextLines = defaultDiffContextLines;
    }

    /**
     * Endpoint methods read the base URL through this getter rather than the field. Both getters
     * return values fixed at construction.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    public String getCanonicalWebUrl() {
        return canonicalWebUrl;
    }

    /**
     * Reads repository metadata through callHandler, which receives the base URL along with the
     * key. The Produces list lets a client ask for JSON or "application/x-javascript", and JAX-RS
     * picks the type from the request's Accept header.
     */
    @GET
    @ApiOperation(
            value = "Gets repository data",
            nickname = "getRepository",
            response = Repository.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY)
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_REPOSITORY)
    public Repository getRepository(@ApiParam(
            value = REPOSITORY_PARAM_TEXT, required = true)
                                    @PathParam(PARAM_REPO_KEY) String repoKey)
            throws AppException, IOException {
        return callHandler.getRepository(getBaseUrl(), repoKey);
    }

    /**
     * Reads repository parameters as a map from each name to a collection of values. This call
     * goes to tfHandler, not callHandler, and no base URL is passed.
     */
    @GET
    @ApiOperation(
            value = "Gets repository parameters",
            nickname = "getRepositoryParameters",
            response = Map.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY)
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_REPOSITORY_PARAMS)
    public Map<String, Collection<String>> getRepositoryParameters(
            @ApiParam(value = REPOSITORY_PARAM_TEXT, required = true)
            @PathParam(PARAM_REPO_KEY) String repoKey) throws AppException {
        return tfHandler.getRepositoryParameters(repoKey);
    }

    /**
     * Accepts a JSON body bound to a multi-valued map and forwards it with the current user, so
     * permission checks take place in tfHandler. The method returns void, so a successful call
     * ends without a response body.
     */
    @POST
    @ApiOperation(
            value = "Sets repository parameters",
            nickname = "setRepositoryParameters")
    @ApiResponses(
            value = {
                    @ApiResponse(code = 400, message = INVALID_PAYLOAD),
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY)
            })
    @Consumes({
            MediaType.APPLICATION_JSON})
    @Path(PATH_GET_REPOSITORY_PARAMS)
    public void setRepositoryParameters(
            @Context CurrentUser user,
            @ApiParam(value = REPOSITORY_PARAM_TEXT, required = true)
            @PathParam(PARAM_REPO_KEY) String repoKey,
            @ApiParam(value = "Repository parameters", required = true)
            Map<String, Collection<String>> params) throws AppException {
        tfHandler.setRepositoryParameters(user, repoKey, params);
    }

    /**
     * Returns the rules.pl text of the repository as one String from qualityGateHandler. Only the
     * repository key is passed, so no user is involved in reading.
     */
    @GET
    @ApiOperation(
            value = "Gets rules.pl content",
            nickname = "getRulesPl",
            response = String.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY)
            })
    @Produces({
            MediaType.APPLICATION_XML})
    @Path(PATH_GET_RULES_PL_FILE)
    public String getRulesPl(@ApiParam(
            value = REPOSITORY_PARAM_TEXT, required = true)
                             @PathParam(PARAM_REPO_KEY) String repoKey)
            throws AppException {
        return qualityGateHandler.getRulesPl(repoKey);
    }

    /**
     * The request body is bound directly to the rulesPl String. The user is passed so
     * qualityGateHandler can check rights before writing. The 500 documented here refers to
     * writing the project's meta config ref.
     */
    @POST
    @ApiOperation(
            value = "Sets rules.pl content",
            nickname = "setRulesPl")
    @ApiResponses(
            value = {
                    @ApiResponse(code = 400, message = INVALID_PAYLOAD),
                    @ApiResponse(code = 403,
                            message = INVALID_REPOSITORY + " " + NOT_AUTHORIZED),
                    @ApiResponse(code = 500,
                            message = UNABLE_TO_WRITE_TO_META_CONFIG)
            })
    @Consumes({
            MediaType.APPLICATION_XML})
    @Path(PATH_GET_RULES_PL_FILE)
    public void setRulesPl(
            @Context CurrentUser user,
            @ApiParam(value = REPOSITORY_PARAM_TEXT, required = true)
            @PathParam(PARAM_REPO_KEY) String repoKey,
            @ApiParam(value = "rules.pl content", required = true)
            String rulesPl) throws AppException {
        qualityGateHandler.setRulesPl(user, repoKey, rulesPl);
    }

    /**
     * Deletion reuses the setter with a null body. The DELETE route therefore relies on
     * qualityGateHandler.setRulesPl treating null content as removing the file.
     */
    @DELETE
    @ApiOperation(
            value = "Deletes rules.pl file",
            nickname = "deleteRulesPl")
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403,
                            message = INVALID_REPOSITORY + " " + NOT_AUTHORIZED),
                    @ApiResponse(code = 500,
                            message = UNABLE_TO_WRITE_TO_META_CONFIG)
            })
    @Path(PATH_GET_RULES_PL_FILE)
    public void deleteRulesPl(
            @Context CurrentUser user,
            @ApiParam(value = REPOSITORY_PARAM_TEXT, required = true)
            @PathParam(PARAM_REPO_KEY) String repoKey)
            throws Exception {
        qualityGateHandler.setRulesPl(user, repoKey, null);
    }

    /**
     * Returns the repository's quality gate from qualityGateHandler. Like the other quality-gate
     * calls, only the repository key is passed, without a base URL.
     */
    @GET
    @ApiOperation(
            value = "Gets quality gate for repository",
            nickname = "getQualityGate",
            response = QualityGateInfo.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY)
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_QUALITY_GATE)
    public QualityGateInfo getQualityGate(@ApiParam(
            value = REPOSITORY_PARAM_TEXT, required = true)
                                          @PathParam(PARAM_REPO_KEY) String repoKey)
            throws Exception {
        return qualityGateHandler.getQualityGate(repoKey);
    }

    /**
     * The JSON body is bound to QualityGateName, and only its name is handed on. The body must
     * therefore be present for getName to be called, and the handler receives just the string.
     */
    @POST
    @ApiOperation(
            value = "Sets quality gate for repository",
            nickname = "setQualityGate")
    @ApiResponses(
            value = {
                    @ApiResponse(code = 400, message = INVALID_PAYLOAD),
                    @ApiResponse(code = 403,
                            message = INVALID_REPOSITORY + " " + NOT_AUTHORIZED)
            })
    @Path(PATH_GET_QUALITY_GATE)
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    public void setQualityGate(
            @Context CurrentUser user,
            @ApiParam(value = REPOSITORY_PARAM_TEXT, required = true)
            @PathParam(PARAM_REPO_KEY) String repoKey,
            @ApiParam(value = "Quality gate", required = true)
            QualityGateName ruleName)
            throws Exception {
        qualityGateHandler.setQualityGate(user, repoKey, ruleName.getName());
    }

    @DELETE
    @ApiOperation(
            value = "Deletes quality gate for repository",
            nickname = "deleteQualityGate")
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403,
                            message = INVALID_REPOSITORY + " " + NOT_AUTHORIZED)
            })
    @Path(PATH_GET_QUALITY_GATE)
    public void deleteQualityGate(
            @Context CurrentUser user,
            @ApiParam(value = REPOSITORY_PARAM_TEXT, required = true)
            @PathParam(PARAM_REPO_KEY) String repoKey)
            throws Exception {
        qualityGateHandler.setRulesPl(user, repoKey, null);
    }

    /**
     * Contributor lookup passes only the repository key, without a base URL, so any URLs in the
     * result are built inside callHandler.
     */
    @GET
    @ApiOperation(
            value = "Gets repository contributor list",
            nickname = "getContributors",
            response = Contributors.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY)
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_CONTRIBUTORS)
    public Contributors getContributors(@ApiParam(
            value = REPOSITORY_PARAM_TEXT, required = true)
                                        @PathParam(PARAM_REPO_KEY) String repoKey)
            throws Exception {
        return callHandler.getContributors(repoKey);
    }

    /**
     * Lists branches and can add pull requests to them. defaultBranch stays null when absent and
     * goes to the handler unchanged. pullRequests is a boxed Boolean, and the Swagger defaultValue
     * is documentation only, so a missing parameter arrives as null.
     */
    @GET
    @ApiOperation(
            value = "Gets branch list",
            nickname = "getBranches",
            notes = "If a 'default_branch' is given, response will include " +
                    "divergence statistics between each branch and the default branch." +
                    "\n\nIf include_pull_requests=true, response will " +
                    "include all pull requests for each branch",
            response = Branches.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY),
                    @ApiResponse(code = 404, message = BRANCH_NOT_FOUND)
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_BRANCHES)
    public Branches getBranches(
            @Context CurrentUser user,
            @ApiParam(
                    value = REPOSITORY_PARAM_TEXT, required = true)
            @PathParam(PARAM_REPO_KEY) String repoKey,
            @ApiParam(
                    value = "Default branch", required = false)
            @QueryParam(PARAM_DEFAULT_BRANCH) String defaultBranch,
            @ApiParam(
                    value = INCLUDE_PULL_REQUESTS_PARAM_TEXT,
                    required = false,
                    defaultValue = "false")
            @QueryParam(PARAM_INCLUDE_PULL_REQUESTS) Boolean pullRequests)
            throws Exception {
        final Branches branches =
                callHandler.getBranches(getBaseUrl(), repoKey, defaultBranch);
        // Boolean.TRUE.equals treats both null and false as "no", so pull requests are fetched
        // only for an explicit true. When they are fetched, setPullRequests makes one change query
        // per branch, so the cost grows with the number of branches.
        if (Boolean.TRUE.equals(pullRequests)) {
            setPullRequests(user, repoKey, branches);
        }
        return branches;
    }

    /**
     * Rewrites are read for the requesting user. rewritesHandler also gets callHandler as a
     * collaborator, so Git access for this call goes through that same handler instance.
     */
    @GET
    @ApiOperation(
            value = "Gets branch rewrite list",
            nickname = "getRewrites",
            response = Rewrites.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY)
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_REWRITES)
    public Rewrites getRewrites(@Context CurrentUser user,
                                @ApiParam(
                                        value = REPOSITORY_PARAM_TEXT, required = true)
                                @PathParam(PARAM_REPO_KEY) String repoKey)
            throws Exception {
        return rewritesHandler.getRewritesForUser(
                user, getBaseUrl(), repoKey, callHandler);
    }

    /**
     * The branch_name regex lets full ref names with slashes through, such as a name under
     * refs/rewrite/. The Swagger text says only such refs may be deleted, and rewritesHandler
     * enforces this with the user and callHandler it is given.
     */
    @DELETE
    @ApiOperation(
            value = "Deletes branch rewrite",
            nickname = "deleteRewrite")
    @ApiResponses(
            value = {
                    @ApiResponse(code = 400,
                            message = "Invalid branch_name (can only delete refs from refs/rewrite/ and refs/delete/)"),
                    @ApiResponse(code = 403,
                            message = INVALID_REPOSITORY + " " + NOT_AUTHORIZED),
                    @ApiResponse(code = 404, message = BRANCH_NOT_FOUND)
            })
    @Path(PATH_DELETE_REWRITE)
    public void deleteRewrite(
            @Context CurrentUser user,
            @ApiParam(
                    value = REPOSITORY_PARAM_TEXT, required = true)
            @PathParam(PARAM_REPO_KEY) String repoKey,
            @ApiParam(value = BRANCH_NAME_PARAM_TEXT, required = true)
            @PathParam(PARAM_BRANCH_NAME) String branchName)
            throws Exception {
        rewritesHandler.permanentlyDelete(
                user, getBaseUrl(), repoKey, branchName, callHandler);
    }

    /**
     * Returns the repository's default branch from callHandler. getCommitDiff, getBlame,
     * getFileDiff and the content endpoints fall back to this branch when no refspec is given,
     * according to their parameter texts.
     */
    @GET
    @ApiOperation(
            value = "Gets default branch for repository",
            nickname = "getDefaultBranch",
            response = Branch.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY)
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_DEFAULT_BRANCH)
    public Branch getDefaultBranch(
            @ApiParam(
                    value = REPOSITORY_PARAM_TEXT, required = true)
            @PathParam(PARAM_REPO_KEY) String repoKey)
            throws Exception {
        return callHandler.getDefaultBranch(getBaseUrl(), repoKey);
    }

    /**
     * Loads one branch, then adds pull requests only when include_pull_requests is exactly true,
     * just as getBranches does. For a single branch that means one change query.
     */
    @GET
    @ApiOperation(
            value = "Gets branch detail",
            nickname = "getBranch",
            notes = "If include_pull_requests=true, response will include all pull requests for branch.",
            response = Branch.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY),
                    @ApiResponse(code = 404, message = BRANCH_NOT_FOUND)
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_BRANCH)
    public Branch getBranch(
            @Context CurrentUser user,
            @ApiParam(
                    value = REPOSITORY_PARAM_TEXT, required = true)
            @PathParam(PARAM_REPO_KEY) String repoKey,
            @ApiParam(value = BRANCH_NAME_PARAM_TEXT, required = true)
            @PathParam(PARAM_BRANCH_NAME) String branchName,
            @ApiParam(
                    value = INCLUDE_PULL_REQUESTS_PARAM_TEXT,
                    required = false,
                    defaultValue = "false")
            @QueryParam(PARAM_INCLUDE_PULL_REQUESTS) Boolean pullRequests)
            throws Exception {
        final Branch branch = callHandler.getBranch(getBaseUrl(), repoKey, branchName);
        if (Boolean.TRUE.equals(pullRequests)) {
            setPullRequests(user, repoKey, branch);
        }
        return branch;
    }

    /**
     * POST on the branch route creates the branch named in the path from the revision in the JSON
     * body. Validation takes place here, before branchHandler is called.
     */
    @POST
    @ApiOperation(
            value = "Creates a branch",
            nickname = "createBranch",
            response = Reference.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 400, message = INVALID_PAYLOAD),
                    @ApiResponse(code = 403,
                            message = INVALID_REPOSITORY + " " + NOT_AUTHORIZED),
                    @ApiResponse(code = 404,
                            message = BRANCH_NOT_FOUND + " Revision not found. " +
                            "Branch already exists (TODO:  Change this to 400).")
            })
    @Consumes({
            MediaType.APPLICATION_JSON})
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_BRANCH)
    public Reference createBranch(
            @Context CurrentUser user,
            @ApiParam(
                    value = REPOSITORY_PARAM_TEXT, required = true)
            @PathParam(PARAM_REPO_KEY) String repoKey,
            @ApiParam(value = BRANCH_NAME_PARAM_TEXT, required = true)
            @PathParam(PARAM_BRANCH_NAME) String branchName,
            @ApiParam(value = "Create branch from revision", required = true)
            CreateBranch branch)
            throws AppException {
        // A missing body and an empty revision both fail. Strings.isNullOrEmpty treats "" like
        // null, but a blank string such as " " passes and reaches branchHandler. The failure is an
        // AppException carrying status 400.
        if((branch == null) || Strings.isNullOrEmpty(branch.getRevision())){
            throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
                    null, "Branch revision cannot be null or empty.", null, null);
        }
        return branchHandler.create(getBaseUrl(), user, repoKey, branchName, branch.getRevision());
    }

    @DELETE
    @ApiOperation(
            value = "Deletes a branch",
            nickname = "deleteBranch")
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403,
                            message = INVALID_REPOSITORY + " " + NOT_AUTHORIZED),
                    @ApiResponse(code = 404, message = BRANCH_NOT_FOUND)
            })
    @Path(PATH_GET_BRANCH)
    public void deleteBranch(
            @Context CurrentUser user,
            @ApiParam(
                    value = REPOSITORY_PARAM_TEXT, required = true)
            @PathParam(PARAM_REPO_KEY) String repoKey,
            @ApiParam(value = BRANCH_NAME_PARAM_TEXT, required = true)
            @PathParam(PARAM_BRANCH_NAME) String branchName)
            throws Exception {
        branchHandler.delete(branchName, user, repoKey, branchName);
    }

    /**
     * Lists commits that are in compare_branch but not in base_branch. includeDivergence, startSha
     * and limit stay raw strings, possibly null, and the parsing and the fallback to
     * defaultCommitListLimit happen in callHandler.
     */
    @GET
    @ApiOperation(
            value = "Compares branches",
            nickname = "compareBranches",
            notes = "Get a consolidated list of commits that are in one " +
                    "branch (compare_branch) but not another (base_branch).",
            response = Commits.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY),
                    @ApiResponse(code = 404,
                            message = "Compare branch or base branch not found.")
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_COMPARE_BRANCHES)
    public Commits compareBranches(@ApiParam(
            value = REPOSITORY_PARAM_TEXT, required = true)
                                   @PathParam(PARAM_REPO_KEY) String repoKey,
                                   @ApiParam(
                                           value = COMPARE_BRANCH_PARAM_TEXT, required = true)
                                   @PathParam(PARAM_COMPARE_BRANCH) String compareBranch,
                                   @ApiParam(
                                           value = BASE_BRANCH_PARAM_TEXT, required = false)
                                   @QueryParam(PARAM_BASE_BRANCH) String baseBranch,
                                   @ApiParam(
                                           value = "Include divergence " +
                                                   "(if include_divergence=1, ahead/behind commit " +
                                                   "counts are included)",
                                           required = false,
                                           allowableValues = "0, 1",
                                           defaultValue = "0")
                                   @QueryParam(PARAM_INCLUDE_DIVERGENCE) String includeDivergence,
                                   @ApiParam(
                                           value = START_SHA_PARAM_TEXT, required = false)
                                   @QueryParam(PARAM_START_SHA) String startSha,
                                   @ApiParam(
                                           value = COMMIT_LIMIT_PARAM_TEXT, required = false)
                                   @QueryParam(PARAM_LIMIT) String limit)
            throws Exception {
        return callHandler.compareBranches(
                getBaseUrl(), repoKey, baseBranch, compareBranch,
                includeDivergence, startSha, limit, defaultCommitListLimit);
    }

    /**
     * Compares files between two branches. The query values are reduced to booleans before the
     * call, and limit is a boxed Integer. A non-numeric limit fails JAX-RS conversion before this
     * method runs, which the JAX-RS rules answer with 404.
     */
    @GET
    @ApiOperation(
            value = "Compares branch files",
            nickname = "compareBranchFiles",
            response = Files.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY),
                    @ApiResponse(code = 404,
                            message = "Compare branch or base branch not found.")
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_COMPARE_BRANCH_FILES)
    public Files compareBranchFiles(@ApiParam(
            value = REPOSITORY_PARAM_TEXT, required = true)
                                    @PathParam(PARAM_REPO_KEY) String repoKey,
                                    @ApiParam(
                                            value = COMPARE_BRANCH_PARAM_TEXT, required = true)
                                    @PathParam(PARAM_COMPARE_BRANCH) String compareBranch,
                                    @ApiParam(
                                            value = BASE_BRANCH_PARAM_TEXT, required = false)
                                    @QueryParam(PARAM_BASE_BRANCH) String baseBranch,
                                    @ApiParam(
                                            value = "Mode (if mode=compareHeads, branch " +
                                                    "heads are compared, otherwise branch is compared " +
                                                    "to common ancestor)",
                                            allowableValues = MODE_COMPARE_HEADS,
                                            required = false)
                                    @QueryParam(PARAM_MODE) String mode,
                                    @ApiParam(
                                            value = "Include addition/deletion stats (1=true)",
                                            required = false,
                                            allowableValues = "0, 1",
                                            defaultValue = "0")
                                    @QueryParam(PARAM_STATS) String includeStats,
                                    @ApiParam(
                                            value = "Include conflicts " +
                                                    "(if true, conflict information is included in response)",
                                            required = false,
                                            defaultValue = "false")
                                    @QueryParam(PARAM_INCLUDE_CONFLICTS) Boolean includeConflicts,
                                    @ApiParam(
                                            value = FILE_LIMIT_PARAM_TEXT,
                                            required = false)
                                    @QueryParam(PARAM_LIMIT) Integer limit)
            throws Exception {
        // Each flag is read from a constant or fixed receiver, so a null parameter yields false,
        // not an exception. For example, stats=1 gives true, while stats=true, stats=0 and an
        // absent stats all give false. A null limit is passed on as null.
        return callHandler.compareBranchFiles(
                canonicalWebUrl, getBaseUrl(), repoKey,
                baseBranch, compareBranch,
                MODE_COMPARE_HEADS.equals(mode),
                Boolean.TRUE.equals(includeConflicts),
                "1".equals(includeStats),
                limit);
    }

    /**
     * Tag list and tag lookups pass the base URL and declare GitAPIException, which the JGit tag
     * calls inside callHandler may raise.
     */
    @GET
    @ApiOperation(
            value = "Gets tag list",
            nickname = "getTags",
            response = Tags.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY)
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_TAGS)
    public Tags getTags(
            @ApiParam(
                    value = REPOSITORY_PARAM_TEXT, required = true)
            @PathParam(PARAM_REPO_KEY) String repoKey)
            throws AppException, IOException, GitAPIException {
        return callHandler.getTags(getBaseUrl(), repoKey);
    }

    @GET
    @ApiOperation(
            value = "Gets tag by name",
            nickname = "getTag",
            response = Tag.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY),
                    @ApiResponse(code = 404, message = TAG_NOT_FOUND)
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_TAG)
    public Tag getTag(@ApiParam(
            value = REPOSITORY_PARAM_TEXT, required = true)
                      @PathParam(PARAM_REPO_KEY) String repoKey,
                      @ApiParam(
                              value = "Tag name", required = true)
                      @PathParam(PARAM_TAG_NAME) String tagName)
            throws AppException, IOException, GitAPIException {
        return callHandler.getTag(getBaseUrl(), repoKey, tagName);
    }

    /**
     * Looks up a tag object by its SHA rather than by name. The SHA comes from a single path
     * segment, so it cannot contain a slash.
     */
    @GET
    @ApiOperation(
            value = "Gets tag detail by SHA",
            nickname = "getTagBySha",
            response = TagDetail.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY),
                    @ApiResponse(code = 404, message = TAG_NOT_FOUND)
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_TAG_BY_SHA)
    public TagDetail getTagBySha(
            @ApiParam(
                    value = REPOSITORY_PARAM_TEXT, required = true)
            @PathParam(PARAM_REPO_KEY) String repoKey,
            @ApiParam(
                    value = "Tag SHA", required = true)
            @PathParam(PARAM_TAG_SHA) String tagSha)
            throws AppException, IOException, GitAPIException {
        return callHandler.getTagBySha(getBaseUrl(), repoKey, tagSha);
    }

    /**
     * Lists refs. getRef then takes a full ref name whose slashes are allowed by the ":.+"
     * template.
     */
    @GET
    @ApiOperation(
            value = "Gets ref list",
            nickname = "getRefs",
            response = References.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY)
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_REFS)
    public References getRefs(
            @ApiParam(
                    value = REPOSITORY_PARAM_TEXT, required = true)
            @PathParam(PARAM_REPO_KEY) String repoKey)
            throws AppException, IOException {
        return callHandler.getRefs(getBaseUrl(), repoKey);
    }

    @GET
    @ApiOperation(
            value = "Gets ref detail",
            nickname = "getRef",
            response = Reference.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY),
                    @ApiResponse(code = 404, message = "Ref not found.")
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_REF)
    public Reference getRef(@ApiParam(
            value = REPOSITORY_PARAM_TEXT, required = true)
                            @PathParam(PARAM_REPO_KEY) String repoKey,
                            @ApiParam(
                                    value = "Ref name", required = true)
                            @PathParam(PARAM_REF_NAME) String refName)
            throws AppException, IOException {
        return callHandler.getRef(getBaseUrl(), repoKey, refName);
    }

    /**
     * All filters arrive as raw strings and go to callHandler along with defaultCommitListLimit.
     * The parameter texts say follow_renames only matters when file_path is set. The handler does
     * the parsing, so a missing limit comes through as null.
     */
    @GET
    @ApiOperation(
            value = "Gets commit list",
            nickname = "getCommits",
            response = Commits.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY),
                    @ApiResponse(code = 404, message = FILE_OR_REFSPEC_NOT_FOUND)
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_COMMITS)
    public Commits getCommits(@ApiParam(
            value = REPOSITORY_PARAM_TEXT, required = true)
                              @PathParam(PARAM_REPO_KEY) String repoKey,
                              @ApiParam(
                                      value = FILE_PATH_PARAM_TEXT, required = false)
                              @QueryParam(PARAM_FILE_PATH) String path,
                              @ApiParam(
                                      value = "Follow renames (If follow_renames=1, the rev " +
                                              "walk will follow renames. Parameter is ignored if " +
                                              "file_path is not specified.)",
                                      required = false,
                                      allowableValues = "0, 1",
                                      defaultValue = "0")
                              @QueryParam(PARAM_FOLLOW_RENAMES) String followRenames,
                              @ApiParam(
                                      value = START_SHA_PARAM_TEXT, required = false)
                              @QueryParam(PARAM_START_SHA) String startSha,
                              @ApiParam(
                                      value = "SHA of the last commit to include in the " +
                                              "response",
                                      required = false)
                              @QueryParam(PARAM_STOP_SHA) String stopSha,
                              @ApiParam(
                                      value = "Branch name, tag name or commit SHA at " +
                                              "which to start the rev walk",
                                      required = false)
                              @QueryParam(PARAM_REFSPEC) String refspec,
                              @ApiParam(
                                      value = "List branches (If list_branches=1, each " +
                                              "commit in the response will include the list of " +
                                              "branches in which it is found.)",
                                      required = false,
                                      allowableValues = "0, 1",
                                      defaultValue = "0")
                              @QueryParam(PARAM_LIST_BRANCHES) String listBranches,
                              @ApiParam(
                                      value = COMMIT_LIMIT_PARAM_TEXT, required = false)
                              @QueryParam(PARAM_LIMIT) String limit)
            throws Exception {
        return callHandler.getCommits(canonicalWebUrl, getBaseUrl(),
                repoKey, path, followRenames, startSha, stopSha, refspec,
                listBranches, limit, defaultCommitListLimit);
    }

    /**
     * Reads one commit by SHA. RevisionSyntaxException is a JGit exception for a revision string
     * that cannot be parsed, and it is declared here so it can propagate from the handler.
     */
    @GET
    @ApiOperation(
            value = "Gets commit by SHA",
            nickname = "getCommitBySha",
            response = Commit.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY),
                    @ApiResponse(code = 404, message = COMMIT_SHA_NOT_FOUND)
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_COMMIT_BY_SHA)
    public Commit getCommitBySha(@ApiParam(
            value = REPOSITORY_PARAM_TEXT, required = true)
                                 @PathParam(PARAM_REPO_KEY) String repoKey,
                                 @ApiParam(
                                         value = COMMIT_SHA_PARAM_TEXT, required = true)
                                 @PathParam(PARAM_SHA) String sha)
            throws AppException, IOException,
            RevisionSyntaxException, GitAPIException {
        return callHandler.getCommitBySha(getBaseUrl(), repoKey, sha);
    }

    /**
     * Unlike getCommits, limit here is a boxed Integer, so a non-numeric limit fails JAX-RS
     * conversion and yields 404, the case the Swagger text lists. The context value stays a string
     * for the handler to check.
     */
    @GET
    @ApiOperation(
            value = "Gets commit detail by refspec",
            nickname = "getCommitByRefSpec",
            response = Commit.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 400, message = NON_NUMERIC_CONTEXT),
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY),
                    @ApiResponse(code = 404,
                            message = COMMIT_SHA_NOT_FOUND + " Non-numeric limit " +
                            "(TODO: Change this to a 400)")
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_COMMIT_BY_REFSPEC)
    public Commit getCommitByRefSpec(@ApiParam(
            value = REPOSITORY_PARAM_TEXT, required = true)
                                     @PathParam(PARAM_REPO_KEY) String repoKey,
                                     @ApiParam(
                                             value = "Branch name, tag name or commit SHA",
                                             required = true)
                                     @PathParam(PARAM_REFSPEC) String refspec,
                                     @ApiParam(
                                             value = "Number of context lines to include for " +
                                                     "file diffs (ignored if 'patches' parameter not '1')",
                                             required = false)
                                     @QueryParam(PARAM_DIFF_CONTEXT_LINES) String diffContextLines,
                                     @ApiParam(
                                             value = "Include patches (If patches=1, " +
                                                     "file diffs will be included in the response)",
                                             required = false,
                                             allowableValues = "0, 1",
                                             defaultValue = "0")
                                     @QueryParam(PARAM_PATCHES) String patches,
                                     @ApiParam(
                                             value = "Include stats (If stats=1, the " +
                                                     "response will include stats indicating the total " +
                                                     "number of added and deleted lines for each file " +
                                                     "and for the entire commit)",
                                             required = false,
                                             allowableValues = "0, 1",
                                             defaultValue = "0")
                                     @QueryParam(PARAM_STATS) String stats,
                                     @ApiParam(
                                             value = FILE_LIMIT_PARAM_TEXT,
                                             required = false)
                                     @QueryParam(PARAM_LIMIT) Integer limit)
            throws AppException, IOException, RevisionSyntaxException,
            GitAPIException, URISyntaxException {
        // The defaultDiffContextLines field is passed next to the raw context value. The last four
        // arguments, false, null, null and the limit, are fixed or passed through by this
        // endpoint, not read from the request.
        return callHandler.getCommitByRefSpec(
                canonicalWebUrl, getBaseUrl(), repoKey, refspec, diffContextLines,
                defaultDiffContextLines, patches, stats, false, null, null, limit);
    }

    /**
     * notesRef is null when the query key is absent. The Swagger defaultValue does not fill it in,
     * so choosing the notes ref for a null value is left to callHandler.getCommitNotes.
     */
    @GET
    @ApiOperation(
            value = "Gets commit note list",
            nickname = "getCommitNotes",
            response = Notes.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY),
                    @ApiResponse(code = 404, message = COMMIT_SHA_NOT_FOUND)
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_COMMIT_NOTES)
    public Notes getCommitNotes(@ApiParam(
            value = REPOSITORY_PARAM_TEXT, required = true)
                                @PathParam(PARAM_REPO_KEY) String repoKey,
                                @ApiParam(
                                        value = COMMIT_SHA_PARAM_TEXT, required = true)
                                @PathParam(PARAM_SHA) String sha,
                                @ApiParam(
                                        value = "Ref from which to read notes",
                                        required = false,
                                        defaultValue = "refs/notes/commits")
                                @QueryParam(PARAM_NOTES_REF) String notesRef)
            throws Exception {
        return callHandler.getCommitNotes(repoKey, sha, notesRef);
    }

    /**
     * Returns a text/plain diff rather than a JSON model. A missing refspec_2 is passed as null,
     * and the parameter text says the comparison is then against the default branch.
     */
    @GET
    @ApiOperation(
            value = "Gets commit diff",
            nickname = "getCommitDiff",
            response = ByteArrayInputStream.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 400, message = NON_NUMERIC_CONTEXT),
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY),
                    @ApiResponse(code = 404,
                            message = "Refspec or refspec_2 not found.")
            })
    @Produces({
            MediaType.TEXT_PLAIN})
    @Path(PATH_GET_COMMIT_DIFF)
    public Response getCommitDiff(@ApiParam(
            value = REPOSITORY_PARAM_TEXT, required = true)
                                  @PathParam(PARAM_REPO_KEY) String repoKey,
                                  @ApiParam(
                                          value = "Branch name, tag name or commit SHA",
                                          required = true)
                                  @PathParam(PARAM_REFSPEC) String refspec,
                                  @ApiParam(
                                          value = "Refspec to compare against (if not " +
                                                  "specified, compare will be against the default " +
                                                  "branch)",
                                          required = false)
                                  @QueryParam(PARAM_REFSPEC_2) String refspec_2,
                                  @ApiParam(
                                          value = "File path (limit the diff to a " +
                                                  "single file)",
                                          required = false)
                                  @QueryParam(PARAM_FILE_PATH) String path,
                                  @ApiParam(
                                          value = "Number of context lines to include",
                                          required = false)
                                  @QueryParam(PARAM_DIFF_CONTEXT_LINES) String diffContextLines)
            throws AppException, IOException {
        Diff diff = callHandler.getCommitDiff(repoKey, refspec, refspec_2, path,
                diffContextLines, defaultDiffContextLines);
        // The diff bytes are wrapped in a stream so JAX-RS writes them as the body of a 200
        // response. Only the body is set, and the text/plain media type comes from the @Produces
        // annotation.
        Response.ResponseBuilder builder =
                Response.ok(new ByteArrayInputStream(diff.getBytes()));
        return builder.build();
    }

    @GET
    @ApiOperation(
            value = "Gets blame",
            nickname = "getBlame",
            response = Blame.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 400, message = "Non-numeric first or last line."),
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY),
                    @ApiResponse(code = 404,
                            message = "File, refspec or oldest SHA not found.")
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_BLAME)
    public Blame getBlame(@ApiParam(
            value = REPOSITORY_PARAM_TEXT, required = true)
                          @PathParam(PARAM_REPO_KEY) String repoKey,
                          @ApiParam(
                                  value = FILE_PATH_PARAM_TEXT, required = true)
                          @PathParam(PARAM_FILE_PATH) String filePath,
                          @ApiParam(
                                  value = "Refspec for which to get blame (if not " +
                                          "specified, the default branch is used)",
                                  required = false)
                          @QueryParam(PARAM_REFSPEC) String refspec,
                          @ApiParam(
                                  value = "First line of the file for which to get blame",
                                  required = false,
                                  defaultValue = "1")
                          @QueryParam(PARAM_FIRST_LINE) String firstLine,
                          @ApiParam(
                                  value = "Last line of the file for which " +
                                          "to get blame (default is the last line in the file)",
                                  required = false)
                          @QueryParam(PARAM_LAST_LINE) String lastLine,
                          @ApiParam(
                                  value = " SHA of the oldest commit that you care " +
                                          "about (earlier changes will be ignored)",
                                  required = false)
                          @QueryParam(PARAM_OLDEST) String oldest)
            throws Exception {
        return callHandler.getBlame(canonicalWebUrl, getBaseUrl(), repoKey,
                refspec, filePath, firstLine, lastLine, oldest);
    }

    /**
     * The type of diff is picked from diffType, and the texts say only "sidebyside" gives the
     * side-by-side form. This endpoint returns a Response built by callHandler, so status and
     * entity are set there.
     */
    @GET
    @ApiOperation(
            value = "Gets file diff",
            nickname = "getFileDiff",
            response = DiffLines.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 400, message = NON_NUMERIC_CONTEXT),
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY),
                    @ApiResponse(code = 404,
                            message = "File, refspec or refspec_2 not found.")
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_FILE_DIFF)
    public Response getFileDiff(@ApiParam(
            value = REPOSITORY_PARAM_TEXT, required = true)
                                @PathParam(PARAM_REPO_KEY) String repoKey,
                                @ApiParam(
                                        value = FILE_PATH_PARAM_TEXT, required = true)
                                @PathParam(PARAM_FILE_PATH) String filePath,
                                @ApiParam(
                                        value = "Refspec for the new version of the " +
                                                "file (if not specified, the default branch is used)",
                                        required = false)
                                @QueryParam(PARAM_REFSPEC) String refspec,
                                @ApiParam(
                                        value = "Refspec for the old version of the file " +
                                                "(if not specified, the previous commit of the file, " +
                                                "relative to refspec parameter, is used)",
                                        required = false)
                                @QueryParam(PARAM_REFSPEC_2) String refspec2,
                                @ApiParam(
                                        value = "Type of diff ('sidebyside' for a side" +
                                        "-by-side diff, any other value for a consolidated diff",
                                        allowableValues = "sidebyside",
                                        required = false)
                                @QueryParam(PARAM_DIFF_TYPE) String diffType,
                                @ApiParam(
                                        value = "Number of lines of context to include (if " +
                                                "omitted, this will be determined based on server configuration)",
                                        required = false)
                                @QueryParam(PARAM_DIFF_CONTEXT_LINES) String diffContextLines)
            throws Exception {
        return callHandler.getFileDiff(
                canonicalWebUrl, getBaseUrl(), repoKey, refspec, refspec2, filePath,
                diffType, diffContextLines, defaultDiffContextLines);
    }

    /**
     * Lists the top level of the tree. The collapse flag stays a string, while omitLastCommit is a
     * primitive that defaults to false, so each entry's last commit is computed unless the client
     * opts out.
     */
    @GET
    @ApiOperation(
            value = "Gets repository root content list",
            nickname = "getRootContents",
            notes = OMIT_LAST_COMMIT_WARNING,
            response = Contents.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY),
                    @ApiResponse(code = 404, message = "Refspec not found.")
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_ROOT_CONTENTS)
    public Contents getRootContents(@ApiParam(
            value = REPOSITORY_PARAM_TEXT, required = true)
                                    @PathParam(PARAM_REPO_KEY) String repoKey,
                                    @ApiParam(
                                            value = CONTENT_REFSPEC_PARAM_TEXT,
                                            required = false)
                                    @QueryParam(PARAM_REFSPEC) String ref,
                                    @ApiParam(
                                            value = COLLAPSE_EMPTY_DIRECTORIES_PARAM_TEXT,
                                            required = false,
                                            allowableValues = "0, 1",
                                            defaultValue = "0")
                                    @QueryParam(PARAM_COLLAPSE_EMPTY_DIRS) String collapseEmptyDirectories,
                                    @ApiParam(
                                            value = OMIT_LAST_COMMIT_PARAM_TEXT,
                                            required = false,
                                            defaultValue = "false")
                                    @QueryParam(PARAM_OMIT_LAST_COMMIT) boolean omitLastCommit)
            throws Exception {
        // The null argument is passed by this endpoint in the slot that comes before
        // omitLastCommit. getContents passes null in the same place, so both content routes call
        // the handler the same way.
        return callHandler.getRootContents(
                canonicalWebUrl, getBaseUrl(), repoKey,
                ref, collapseEmptyDirectories, null, omitLastCommit);
    }

    /**
     * Serves a file or directory under file_path. utf8Only is documented as applying only to
     * files. The method returns the Response built by callHandler, not a Contents entity, so the
     * handler controls status and headers.
     */
    @GET
    @ApiOperation(
            value = "Gets file or folder content",
            nickname = "getContents",
            notes = OMIT_LAST_COMMIT_WARNING,
            response = Contents.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY),
                    @ApiResponse(code = 404, message = FILE_OR_REFSPEC_NOT_FOUND)
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_CONTENTS)
    public Response getContents(@ApiParam(
            value = REPOSITORY_PARAM_TEXT, required = true)
                                @PathParam(PARAM_REPO_KEY) String repoKey,
                                @ApiParam(
                                        value = "Directory or file from which to get content",
                                        required = true)
                                @PathParam(PARAM_FILE_PATH) String filePath,
                                @ApiParam(
                                        value = CONTENT_REFSPEC_PARAM_TEXT,
                                        required = false)
                                @QueryParam(PARAM_REFSPEC) String ref,
                                @ApiParam(
                                        value = COLLAPSE_EMPTY_DIRECTORIES_PARAM_TEXT,
                                        required = false,
                                        allowableValues = "0, 1",
                                        defaultValue = "0")
                                @QueryParam(PARAM_COLLAPSE_EMPTY_DIRS) String collapseEmptyDirectories,
                                @ApiParam(
                                        value = OMIT_LAST_COMMIT_PARAM_TEXT,
                                        required = false,
                                        defaultValue = "false")
                                @QueryParam(PARAM_OMIT_LAST_COMMIT) boolean omitLastCommit,
                                @ApiParam(
                                        value = "If utf8only=1, file content is only " +
                                                "included for UTF8 compatible files (ignored if the " +
                                                "requested path is a directory)",
                                        required = false,
                                        allowableValues = "0, 1",
                                        defaultValue = "0")
                                @QueryParam(PARAM_UTF8_ONLY) String utf8Only)
            throws Exception {
        return callHandler.getContents(
                canonicalWebUrl, getBaseUrl(), repoKey,
                filePath, ref, collapseEmptyDirectories, utf8Only,
                null, omitLastCommit);
    }

    /**
     * Looks up a blob by SHA alone, with no path or refspec. The SHA must fit in one path segment.
     */
    @GET
    @ApiOperation(
            value = "Gets blob by SHA",
            nickname = "getBlob",
            response = Blob.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY),
                    @ApiResponse(code = 404, message = "Blob SHA not found.")
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_BLOB)
    public Blob getBlob(@ApiParam(
            value = REPOSITORY_PARAM_TEXT, required = true)
                        @PathParam(PARAM_REPO_KEY) String repoKey,
                        @ApiParam(
                                value = "Blob SHA", required = true)
                        @PathParam(PARAM_SHA) String sha)
            throws AppException, IOException {
        return callHandler.getBlob(getBaseUrl(), repoKey, sha);
    }

    /**
     * recursive stays a raw string, and the parameter text says only "1" means recursive, so
     * callHandler interprets it. Tree lookup, like blob lookup, needs no refspec.
     */
    @GET
    @ApiOperation(
            value = "Gets tree by SHA",
            nickname = "getTree",
            response = Tree.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY),
                    @ApiResponse(code = 404, message = "Tree SHA not found.")
            })
    @Produces({
            MediaType.APPLICATION_JSON,
            "application/x-javascript"})
    @Path(PATH_GET_TREE)
    public Tree getTree(@ApiParam(
            value = REPOSITORY_PARAM_TEXT, required = true)
                        @PathParam(PARAM_REPO_KEY) String repoKey,
                        @ApiParam(
                                value = "Tree SHA", required = true)
                        @PathParam(PARAM_SHA) String sha,
                        @ApiParam(
                                value = "If recursive=1, tree is retrieved recursively",
                                required = false,
                                allowableValues = "0, 1",
                                defaultValue = "0")
                        @QueryParam(PARAM_RECURSIVE) String recursive)
            throws AppException, IOException {
        return callHandler.getTree(getBaseUrl(), repoKey, sha, recursive);
    }

    @GET
    @ApiOperation(
            value = "Gets raw file data",
            nickname = "getRawFileData",
            response = ByteArrayInputStream.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY),
                    @ApiResponse(code = 404, message = FILE_OR_REFSPEC_NOT_FOUND)
            })
    @Path(PATH_GET_RAW_FILE_DATA)
    public Response getRawFileData(@ApiParam(
            value = REPOSITORY_PARAM_TEXT, required = true)
                                   @PathParam(PARAM_REPO_KEY) String repoKey,
                                   @ApiParam(
                                           value = FILE_PATH_PARAM_TEXT, required = true)
                                   @PathParam(PARAM_FILE_PATH) String filePath,
                                   @ApiParam(
                                           value = "Refspec from which to get file content " +
                                                   "(if not specified, the default branch is used)",
                                           required = false)
                                   @QueryParam(PARAM_REFSPEC) String refspec)
            throws Exception {
        // Calls the same handler as downloadFile. The only difference between the two routes is
        // this final string, "0" here and "1" in downloadFile.
        return callHandler.getRawFileData(
                getBaseUrl(), repoKey, refspec, filePath, "0");
    }

    @GET
    @ApiOperation(
            value = "Downloads file",
            nickname = "downloadFile",
            response = ByteArrayInputStream.class)
    @ApiResponses(
            value = {
                    @ApiResponse(code = 403, message = INVALID_REPOSITORY),
                    @ApiResponse(code = 404, message = FILE_OR_REFSPEC_NOT_FOUND)
            })
    @Path(PATH_DOWNLOAD_FILE)
    public Response downloadFile(@ApiParam(
            value = REPOSITORY_PARAM_TEXT, required = true)
                                 @PathParam(PARAM_REPO_KEY) String repoKey,
                                 @ApiParam(
                                         value = FILE_PATH_PARAM_TEXT, required = true)
                                 @PathParam(PARAM_FILE_PATH) String filePath,
                                 @ApiParam(
                                         value = "Refspec from which to download file " +
                                                 "(if not specified, the default branch is used)",
                                         required = false)
                                 @QueryParam(PARAM_REFSPEC) String refspec)
            throws Exception {
        return callHandler.getRawFileData(
                getBaseUrl(), repoKey, refspec, filePath, "1");
    }

    /**
     * Applies the single-branch overload to every branch in the list, in order, changing each
     * Branch object in place. Any exception from one branch stops the loop and the request.
     */
    private void setPullRequests(CurrentUser user, String repoKey, Branches branches)
            throws Exception {
        for (Branch branch : branches.getBranches()) {
            setPullRequests(user, repoKey, branch);
        }
    }

    /**
     * Asks changeHandler for the changes of this branch, matched by its full ref name, and
     * attaches the ones selected below. The result is written into the branch object itself, which
     * the caller then returns.
     */
    private void setPullRequests(CurrentUser user, String repoKey, Branch branch)
            throws Exception {
        // Most filter arguments are null. The non-null ones are the base URL, the user, the
        // repository key, "all", the branch's full name, "1" and false, all passed exactly as
        // written here.
        final Changes changes = changeHandler.getChangesForUser(
                getBaseUrl(), user, null, null, repoKey, null,
                "all", branch.getFullname(), null, "1",
                null, null, null, false);
        if (!changes.getChanges().isEmpty()) {
            // closed pull requests are only included when their source branch matches this branch's SHA
            List<Change> includedChanges = new ArrayList<>();
            for (Change change : changes.getChanges()) {
                // For example, with branch SHA X and changes A (open), B (closed, source X) and C
                // (closed, source Y), A and B are kept and C is dropped.
                if (change.isOpen() ||
                        change.getShas().getChangeSetSourceBranch().equals(branch.getSha())) {
                    includedChanges.add(change);
                }
            }
            // setPullRequests runs only when at least one change was kept, so a branch with none
            // keeps whatever pull-request value it already had instead of getting an empty list.
            if (!includedChanges.isEmpty()) {
                branch.setPullRequests(includedChanges);
            }
        }
    }
}
