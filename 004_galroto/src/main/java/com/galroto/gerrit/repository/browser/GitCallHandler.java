package com.galroto.gerrit.repository.browser;

import com.galroto.gerrit.repository.browser.caches.BranchDivergenceCache;
import com.galroto.gerrit.repository.browser.errorhandling.AppException;
import com.galroto.gerrit.repository.browser.model.Blame;
import com.galroto.gerrit.repository.browser.model.Blob;
import com.galroto.gerrit.repository.browser.model.Branch;
import com.galroto.gerrit.repository.browser.model.BranchDivergence;
import com.galroto.gerrit.repository.browser.model.Branches;
import com.galroto.gerrit.repository.browser.model.Commit;
import com.galroto.gerrit.repository.browser.model.Commits;
import com.galroto.gerrit.repository.browser.model.CommitsWithPath;
import com.galroto.gerrit.repository.browser.model.Contents;
import com.galroto.gerrit.repository.browser.model.Contributor;
import com.galroto.gerrit.repository.browser.model.Contributors;
import com.galroto.gerrit.repository.browser.model.Diff;
import com.galroto.gerrit.repository.browser.model.DiffLine;
import com.galroto.gerrit.repository.browser.model.DiffLines;
import com.galroto.gerrit.repository.browser.model.File;
import com.galroto.gerrit.repository.browser.model.FileContents;
import com.galroto.gerrit.repository.browser.model.FileWithConflicts;
import com.galroto.gerrit.repository.browser.model.Files;
import com.galroto.gerrit.repository.browser.model.GitObject;
import com.galroto.gerrit.repository.browser.model.IntralineDiff;
import com.galroto.gerrit.repository.browser.model.Line;
import com.galroto.gerrit.repository.browser.model.Link;
import com.galroto.gerrit.repository.browser.model.Links;
import com.galroto.gerrit.repository.browser.model.Note;
import com.galroto.gerrit.repository.browser.model.Notes;
import com.galroto.gerrit.repository.browser.model.ParsedPath;
import com.galroto.gerrit.repository.browser.model.Path;
import com.galroto.gerrit.repository.browser.model.PathRename;
import com.galroto.gerrit.repository.browser.model.Reference;
import com.galroto.gerrit.repository.browser.model.References;
import com.galroto.gerrit.repository.browser.model.Repository;
import com.galroto.gerrit.repository.browser.model.Submodule;
import com.galroto.gerrit.repository.browser.model.Tag;
import com.galroto.gerrit.repository.browser.model.TagDetail;
import com.galroto.gerrit.repository.browser.model.Tags;
import com.galroto.gerrit.repository.browser.model.Tree;
import com.galroto.gerrit.repository.browser.rest.ChangeUtilities;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import eu.medsea.mimeutil.MimeType;
import eu.medsea.mimeutil.MimeUtil2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.errors.RevisionSyntaxException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.util.Base64;
import org.eclipse.jgit.util.io.DisabledOutputStream;

/**
 * A class that contains the business logic for calls to the RESTful service.
 */
@Singleton
public class GitCallHandler {

  /**
   * Refspec value indicating that the refspec is to be parsed from the file
   * path. In this case, the file path starts with a refspec path element,
   * followed by a slash, followed by the file path.
   */
  public static final String PARSE_FROM_PATH = "..";

  /**
   * MIME types sent as bare Content-Type values, without a charset, by getRawFileData.
   */
  public static final List<String> IMAGE_FORMATS = new ArrayList<String>();

  static {
    IMAGE_FORMATS.add("image/jpeg");
    IMAGE_FORMATS.add("image/gif");
    IMAGE_FORMATS.add("image/png");
  }

  private final Utilities utilities;

  private final ProjectUtilities projectUtilities;

  private final BranchDivergenceCache divergenceCache;

  /**
   * Initializes this callHandler with values it needs to carry out its job.
   *
   * @param utilities The utilities the call handler needs.
   * @param projectUtilities provides access to project-related utilities.
   * @param divergenceCache caches divergence info
   */
  @Inject
  public GitCallHandler(Utilities utilities, ProjectUtilities projectUtilities,
      BranchDivergenceCache divergenceCache) {
    this.utilities = utilities;
    this.projectUtilities = projectUtilities;
    this.divergenceCache = divergenceCache;
  }

  /**
   * Returns an instance of Repository for a specified git repository.
   *
   * @param baseUrl the base URL used for the request.
   * @param repoKey the repository key.
   * @return Repository object.
   */
  public Repository getRepository(final String baseUrl,
      final String repoKey) throws AppException, IOException {
    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey)) {
      return getRepository(baseUrl, repository);
    }
  }

  /**
   * Returns an object representing the contributors to a repository history.
   *
   * @param repoKey the repository key.
   * @return Contributors object.
   * @throws Exception System exception.
   */
  public Contributors getContributors(final String repoKey) throws Exception {
    final List<Contributor> contributorList = new ArrayList<Contributor>();
    final Map<String, Contributor> contributorMap =
        new HashMap<String, Contributor>();

    // Roll up the commits to find the contributors.
    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey)) {
      // -1 requests the whole history, with no path, refspec or start commit.
      final Iterable<RevCommit> commits =
          utilities.getCommits(repository, null, null, null, null, -1).getCommits();

      for (final RevCommit commit : commits) {
        final PersonIdent author = commit.getAuthorIdent();

        // Skip commits without an author or an author email.
        if (author != null) {
          final String email = author.getEmailAddress();

          if (email != null) {
            Contributor contributor = contributorMap.get(email);

            if (contributor == null) {
              contributor = new Contributor();
              contributor.setName(author.getName());
              contributor.setEmail(email);
              contributorMap.put(email, contributor);
            }

            contributor.incrementContributions();
          }
        }
      }

      final Collection<Contributor> contributors = contributorMap.values();
      contributorList.addAll(contributors);
      // Ordering follows Contributor's natural ordering.
      Collections.sort(contributorList);

      final Contributors contributorsObject = new Contributors();
      contributorsObject.setContributors(contributorList);

      return contributorsObject;
    }
  }

  /**
   * Returns an object representing the branches in a repository.
   *
   * @param baseUrl the base URL used for the request.
   * @param repoKey the repository key.
   * @param defaultBranch the default branch for the repository.
   * @return Branches object.
   * @throws AppException if an error occurs in a git call or JSON object
   * navigation.
   * @throws IOException if an I/O error occurs.
   * @throws GitAPIException if a git API error occurs.
   */
  public Branches getBranches(final String baseUrl, final String repoKey,
      final String defaultBranch) throws AppException, IOException, GitAPIException {
    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey)) {
      List<Branch> branchList = getBranches(baseUrl, repository, repoKey,
          null, true, defaultBranch);

      Branches branches = new Branches();
      branches.setBranches(branchList);

      return branches;
    }
  }

  /**
   * Returns a branch object for the default branch of the specified
   * repository.
   *
   * @param baseUrl the base URL used for the request.
   * @param repoKey the repository key.
   * @return the default Branch.
   */
  public Branch getDefaultBranch(final String baseUrl, final String repoKey)
      throws Exception {
    Branch defaultBranch = null;

    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey)) {

      ObjectId defaultBranchId = utilities.getDefaultBranchId(repository);
      Branches branches = getBranches(baseUrl, repoKey, null);

      // Copy the details of the default branch to the return object.
      for (Branch branch : branches.getBranches()) {
        // The default branch is identified by its head SHA. The first branch in sorted order that
        // shares that SHA is returned, and null is returned if none does.
        if (branch.getSha().equals(defaultBranchId.getName())) {
          defaultBranch = branch;
          break;
        }
      }
    }

    return defaultBranch;
  }

  /**
   * Returns an object representing a branch in a repository.
   *
   * @param baseUrl the base URL used for the request.
   * @param repoKey the repository key.
   * @param branch the branch name.
   * @return the Branch.
   * @throws AppException if an error occurs in a git call or JSON object
   * navigation.
   * @throws IOException if an I/O error occurs.
   * @throws GitAPIException if a git API error occurs.
   */
  public Branch getBranch(final String baseUrl, final String repoKey,
      final String branch) throws AppException, IOException, GitAPIException {
    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey)) {
      List<Branch> branchList = getBranches(baseUrl, repository, repoKey,
          branch, true, null);

      // A missing branch is reported as 404 BranchNotFound. Only the single matched branch gets a
      // self link.
      if (branchList != null && branchList.size() > 0) {
        Branch b = branchList.get(0);

        Links links = new Links();
        links.setSelf(
            new Link(baseUrl + "repos/" + repoKey + "/branches/" +
                b.getName() + "/"));
        b.set_links(links);
      } else {
        throw new AppException(
            Response.Status.NOT_FOUND.getStatusCode(),
            "BranchNotFound", branch + " not found", null, null);
      }
      return branchList.get(0);
    }
  }

  /**
   * Returns an object representing commits in a branch that are
   * not in the destination branch.
   *
   * @param baseUrl the base URL used for the request.
   * @param repoKey the repository key.
   * @param startSha the SHA of the oldest commit in the range.
   * @param destBranch the destination branch for the ending SHA of the range.
   * @return a List of commits.
   * @throws AppException AppException if an error occurs in a git call or
   * JSON object navigation.
   * @throws IOException if an IO error occurs.
   */
  public List<Commit> findCommits(final String baseUrl, final String repoKey,
      final String startSha, final String destBranch)
      throws AppException, IOException {
    List<Commit> commits = new ArrayList<Commit>();
    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey)) {
      List<RevCommit> unmergedCommits =
          utilities.findCommits(repository, startSha, destBranch);
      for (RevCommit revCommit: unmergedCommits) {
        Commit commit = utilities.getCommit(baseUrl, repoKey, revCommit, false);
        commits.add(commit);
      }
      return commits;
    }
  }

  /**
   * Returns an object representing the commits between two branches.
   *
   * @param baseUrl the base URL used for the request.
   * @param repoKey the repository key.
   * @param baseBranch the base branch name.
   * Defaults to the repository's default branch.
   * @param compareBranch the branch to compare with the base branch.
   * @param includeDivergence pass 1 to include the divergence data;
   * 0 to omit divergence data.
   * @param startSha the SHA of the first commit in the list to return.
   * @param limit the number of changes that can be returned.
   * @param defaultCommitListLimit the default commit list limit.
   * @return a Commits object.
   * @throws AppException if an error occurs in a git call or JSON object
   * navigation.
   * @throws IOException if an I/O error occurs.
   */
  public Commits compareBranches(final String baseUrl, final String repoKey,
      final String baseBranch, final String compareBranch,
      final String includeDivergence, final String startSha, final String limit,
      int defaultCommitListLimit) throws Exception {

    Branch base;
    if (baseBranch == null) {
      base = getDefaultBranch(baseUrl, repoKey);
    } else {
      base = getBranch(baseUrl, repoKey, baseBranch);
    }
    StringBuffer url;
    String next = null;
    int commitLimit = defaultCommitListLimit;
    if (limit != null) {
      try {
        commitLimit = Integer.parseInt(limit);
      } catch (Exception ex) {
        throw new AppException(
            Response.Status.BAD_REQUEST.getStatusCode(), "InvalidLimit",
            "Invalid limit: " + limit, ex.getMessage(), null);
      }
    }
    Commits commits = new Commits();

    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey)) {
      Branch compare = getBranch(baseUrl, repoKey, compareBranch);

      // Divergence is included only for the literal "1". Any other value, including null, omits
      // it.
      if ("1".equals(includeDivergence)) {
        BranchDivergence divergence =
            getDivergence(repoKey, base, compare);
        commits.setDivergence(divergence);
      }

      // Copy the requested commits.
      List<Commit> commitList = new ArrayList<Commit>();
      List<RevCommit> unmergedCommits =
          utilities.findCommits(repository, base.getCommit().getSha(),
              compare.getCommit().getSha());

      // count is one-based and is incremented for every included commit. Example: with limit 2,
      // the first two included commits are listed and the third supplies start_sha for the next
      // link.
      int count = 1;
      // Commits are skipped until startSha is seen, and the start commit itself is included. A
      // startSha that never occurs yields an empty list with no next link.
      boolean includeCommit = Strings.isNullOrEmpty(startSha);
      for (RevCommit revCommit: unmergedCommits) {
        if (revCommit.getName().equals(startSha)) {
          includeCommit = true;
        }

        if (!includeCommit) {
          continue;
        }

        Commit commit =
            utilities.getCommit(baseUrl, repoKey, revCommit, false);

        if (commitLimit != -1 && count > commitLimit) {
          if (commitLimit != -1) {
            url = new StringBuffer(
                baseUrl + "repos/" + repoKey +
                "/branches/compare/" + compareBranch + "?" +
                "start_sha" + "=" + commit.getSha() + "&" +
                "limit" + "=" + commitLimit);

            if (!Strings.isNullOrEmpty(baseBranch)) {
              url.append("&base_branch=" + baseBranch);
            }
            if (!Strings.isNullOrEmpty(includeDivergence)) {
              url.append("&include_divergence=" + includeDivergence);
            }
            next = url.toString();
            break;
          }
        }
        else {
          commitList.add(commit);
        }
        count += 1;
      }

      commits.setCommits(commitList);
      if (next != null) {
        Links links = new Links();
        links.setNext(new Link(next));
        commits.set_links(links);
      }
    }

    return commits;
  }

  /**
   * Returns an object that indicates differences between two branches.
   *
   * @param canonicalWebUrl the root url used when pages are rendered.
   * @param baseUrl the base URL used for the request.
   * @param repoKey the repository key.
   * @param baseBranch the branch to use as the base of the comparison; it
   * defaults to the repository's default branch.
   * @param compareBranch the branch to compare against the base branch.
   * @param compareHeads determines whether or not the common ancestor of
   * the two branches is used to determine which files are included in the
   * list.
   * If this param is set to true, the common ancestor is only used for the
   * link to the diff.
   * If this param is set to false (default), the common ancestor is used both
   * to determine which files are included, and for the link to the file diff
   * for each file.
   * @param includeConflicts if true, include file-level conflict indicators
   * and file content with any conflicts indicated in the content
   * @param includeStats if true, include stats for each file (lines
   * added, lines removed, etc.)
   * @param limit the maximum number of files to return.
   * @return a Files object.
   * @throws AppException if an error occurs in a git call or JSON object
   * navigation.
   * @throws IOException if an I/O error occurs.
   */
  public Files compareBranchFiles(String canonicalWebUrl,
      final String baseUrl, final String repoKey, final String baseBranch,
      final String compareBranch, final boolean compareHeads,
      final boolean includeConflicts, final boolean includeStats, Integer limit)
      throws Exception {

    int fileLimit = -1;
    if (limit != null) {
      fileLimit = limit.intValue();
    }

    Branch base;
    if (baseBranch == null) {
      base = getDefaultBranch(baseUrl, repoKey);
    } else {
      base = getBranch(baseUrl, repoKey, baseBranch);
    }
    Files files = new Files();

    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey);
        Git git = new Git(repository);
        RevWalk walk = new RevWalk(repository);
        DiffFormatter diffFormatter = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
      Branch compare = getBranch(baseUrl, repoKey, compareBranch);

      // With compareHeads, no merge base is computed, and the old tree is taken from the head of
      // the base branch instead.
      String commonAncestor =
          compareHeads ? null : getCommonAncestor(repoKey,
              base.getCommit().getSha(), compare.getCommit().getSha());
      List<File> fileList = new ArrayList<File>();

      AbstractTreeIterator oldTreeParser =
          prepareTreeParser(repoKey, base.getFullname(), commonAncestor);
      AbstractTreeIterator newTreeParser =
          prepareTreeParser(repoKey, compare.getFullname(), null);
      diffFormatter.setRepository(repository);

      // Zero context lines are used because only the file list is needed here, not hunk text.
      diffFormatter.setContext(0);
      List<DiffEntry> diff = diffFormatter.scan(oldTreeParser, newTreeParser);
      final String host = new URI(canonicalWebUrl).getHost();

      // Retrieve lists of submodules for the two refspecs.
      // Do this once so that it does not need to be done for each diff.
      ObjectId baseCommit = repository.resolve(base.getCommit().getSha());
      // Submodule maps for both commits are built once, before the loop, and are then looked up by
      // path for each entry.
      Map<String, Submodule> baseSubmoduleMap =
          utilities.getSubmoduleMap(host, repoKey, repository,
              walk.parseCommit(baseCommit).getTree(), projectUtilities);

      ObjectId compareCommit = repository.resolve(compare.getCommit().getSha());
      Map<String, Submodule> compareSubmoduleMap =
          utilities.getSubmoduleMap(host, repoKey, repository,
              walk.parseCommit(compareCommit).getTree(), projectUtilities);

      // If a file limit is specified, include only that many of the
      // diff entries.
      List<DiffEntry> entries = diff;
      // The limit applies only when it is positive and smaller than the number of entries. Zero or
      // a negative value returns all files.
      if (fileLimit > 0 && fileLimit < diff.size()) {
        entries = FluentIterable.from(diff).limit(fileLimit).toList();
      }

      // Copy  files to include.
      for (DiffEntry entry : entries) {
        // The conflict variant is created up front because the conflict pass below casts every
        // file to FileWithConflicts.
        File file = includeConflicts ? new FileWithConflicts() : new File();
        Submodule submodule = null;
        // A deleted file exists only in the base tree, so its name, SHA and submodule lookup come
        // from the old side.
        if (entry.getChangeType().equals(DiffEntry.ChangeType.DELETE)) {
          file.setFilename(entry.getOldPath());
          file.setSha(entry.getOldId().name());
          submodule = baseSubmoduleMap.get(entry.getOldPath());
        } else {
          file.setFilename(entry.getNewPath());
          file.setSha(entry.getNewId().name());
          submodule = compareSubmoduleMap.get(entry.getNewPath());
        }
        if (submodule != null) {
          file.setIsSubmodule(Boolean.TRUE);
          file.setSubmodule(submodule);
        }
        file.setStatusByChangeType(entry.getChangeType());

        // Link to the file diff.
        String refspec2;
        // Without compareHeads, the diff link compares against the merge base. With compareHeads,
        // it compares against the base branch.
        if (compareHeads) {
          refspec2 = base.getFullname();
        } else {
          refspec2 = commonAncestor;
        }

        String diffLink = baseUrl + "repos/" + repoKey + "/contents/diff/" +
            file.getFilename() + "?refspec=" + compare.getFullname() +
            "&refspec_2=" + refspec2;

        file.get_links().setDiff(new Link(diffLink));

        if (includeStats) {
          file.setStats(utilities.getStats(repository, entry));
        }
        fileList.add(file);
      }

      if (includeConflicts) {
        // Indicate which files have conflicts, and include
        // the conflicted content.
        Map<String, String> conflictedFiles =
            ChangeUtilities.getConflictedFiles(repository, compare.getFullname(),
                base.getFullname(), commonAncestor);
        if (conflictedFiles != null) {
          for (File file : fileList) {
            if (conflictedFiles.keySet().contains(file.getFilename())) {
              ((FileWithConflicts)file).setConflicted(true);
              ((FileWithConflicts)file).setConflictContent(
                  conflictedFiles.get(file.getFilename()));
            }
          }
        }
      }

      files.setFiles(fileList);

      // If a limit was placed on the number of files list, indicate the
      // number of files that were not included in the list.
      if (fileList.size() != diff.size()) {
        files.setNotIncludedCount(diff.size() - fileList.size());
      }
    }

    return files;
  }

  private AbstractTreeIterator prepareTreeParser(final String repoKey,
      final String ref, final String sha)
      throws IOException, MissingObjectException,
      IncorrectObjectTypeException, AppException {

    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey);
        RevWalk walk = new RevWalk(repository)) {
      // from the commit we can build the tree which allows us to construct the TreeParser
      RevCommit commit = null;
      // A given SHA takes precedence over the ref name. The ref is looked up only when no SHA is
      // passed.
      if (sha == null) {
        Ref head = repository.findRef(ref);
        commit = walk.parseCommit(head.getObjectId());
      } else {
        commit = walk.parseCommit(repository.resolve(sha));
      }

      RevTree tree = walk.parseTree(commit.getTree().getId());

      CanonicalTreeParser oldTreeParser = new CanonicalTreeParser();
      try (ObjectReader oldReader = repository.newObjectReader()) {
        oldTreeParser.reset(oldReader, tree.getId());
      }
      walk.dispose();

      return oldTreeParser;
    }
  }

  /**
   * Returns a tag object for each tag in the repository.
   *
   * @param baseUrl the base URL used for the request.
   * @param repoKey the repository key.
   * @return a Tags object.
   * @throws AppException if an error occurs in a git call or JSON object
   * navigation.
   * @throws IOException if an I/O error occurs.
   * @throws GitAPIException if a git API error occurs.
   */
  public Tags getTags(final String baseUrl, final String repoKey)
      throws AppException, IOException, GitAPIException {

    List<Tag> tagList = new ArrayList<Tag>();

    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey);
        Git git = new Git(repository)) {
      // Copy the details of the requested tags to the return object.
      List<Ref> refs = git.tagList().call();
      for (Ref ref : refs) {
        Tag tag = getTag(baseUrl, repository, repoKey, ref, false);

        if (tag.getCommit() != null) {
          tag.getCommit().get_links().setSelf(
              new Link(
                  baseUrl + "repos/" + repoKey + "/commits/" +
                  tag.getCommit().getSha() + "/"));
        }
        tagList.add(tag);
      }
      Collections.sort(tagList);

      Tags tags = new Tags();
      tags.setTags(tagList);

      return tags;
    }
  }

  /**
   * Returns an object representing a tag.
   *
   * @param baseUrl the base URL used for the request.
   * @param repoKey the repository key.
   * @param tag the tag name.
   * @return the Tag.
   * @throws AppException if an error occurs in a git call or JSON object
   * navigation.
   * @throws IOException if an I/O error occurs.
   * @throws GitAPIException if a git API error occurs.
   */
  public Tag getTag(final String baseUrl, final String repoKey,
      final String tag) throws AppException, IOException, GitAPIException {

    Tag t = null;

    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey);
        Git git = new Git(repository)) {

      // The tag input may be a shortname or fullname, so check the fullname
      // for all tags and if no match is found, use the first tag whose
      // shortname matches.
      List<Ref> refs = git.tagList().call();
      Tag tMatchedByShortName = null;
      for (Ref ref : refs) {
        Tag c = getTag(baseUrl, repository, repoKey, ref, true);
        // A full-name match ends the search at once. A short-name match is kept only if it is the
        // first one and no full-name match appears.
        if (c.getFullName().equals(tag)) {
          t = c;
          break;
        }
        if (c.getName().equals(tag) && tMatchedByShortName == null) {
          tMatchedByShortName = c;
        }
      }
      if (t == null) {
        t = tMatchedByShortName;
      }

      if (t == null) {
        throw new AppException(
            Response.Status.NOT_FOUND.getStatusCode(),
            "TagNotFound", tag + " not found", null, null);
      } else {
        t.setTagDetail(baseUrl, repoKey);

        if (t.getCommit() != null) {
          t.getCommit().get_links().setSelf(
              new Link(
                  baseUrl + "repos/" + repoKey + "/commits/" +
                  t.getCommit().getSha() + "/"));
        }
      }
      return t;
    }
  }

  /**
   * Returns an object representing a tag, provided its SHA value.
   *
   * @param baseUrl the base URL used for the request.
   * @param repoKey the repository key.
   * @param tagSha the tag's SHA.
   * @return the tag detail.
   * @throws AppException if an error occurs in a git call or JSON object
   * navigation.
   * @throws IOException if an I/O error occurs.
   * @throws GitAPIException if a git API error occurs.
   */
  public TagDetail getTagBySha(final String baseUrl, final String repoKey,
      final String tagSha) throws AppException, IOException, GitAPIException {
    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey);
        Git git = new Git(repository)) {

      Tag t = null;

      List<Ref> refs = git.tagList().call();
      for (Ref ref: refs) {
        Tag c = getTag(baseUrl, repository, repoKey, ref, false);
        // Tags without a RevTag cannot match a tag SHA and are skipped.
        if (c.getRevTag() != null &&
            c.getRevTag().getId().getName().equals(tagSha)) {
          t = c;
          break;
        }
      }
      if (t == null) {
        throw new AppException(
            Response.Status.NOT_FOUND.getStatusCode(),
            "InvalidSha", tagSha + " not found", null, null);
      } else {
        t.setTagDetail(baseUrl, repoKey);
      }
      return t.getTag();
    }
  }

  /**
   * Returns an object containing an array of references.
   *
   * @param baseUrl the base URL used for the request.
   * @param repoKey the repository key.
   * @return the references.
   * @throws AppException if an error occurs in a git call or JSON object
   * navigation.
   * @throws IOException if an I/O error occurs.
   */
  public References getRefs(final String baseUrl,
      final String repoKey) throws AppException, IOException {

    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey)) {
      List<Reference> referenceList = utilities.getAllRefs(repository);

      // Provide additional info to the caller.
      for (Reference reference : referenceList) {
        StringBuffer url = new StringBuffer(baseUrl + "repos/" + repoKey + "/");

        // Self links always contain the "refs/" segment, even for names returned without it.
        if (!reference.getName().startsWith("refs/")) {
          url.append("refs/");
        }
        url.append(reference.getName());
        reference.get_links().setSelf(new Link(url.toString()));

        GitObject gitObject = reference.getObject();
        url = new StringBuffer(baseUrl + "repos/" + repoKey + "/");
        // Object types: 1 commit, 2 tree, 3 blob, 4 tag.
        switch (reference.getReferencedObjectType()) {
          case 1:
            url.append("commits/");
            break;
          case 2:
            url.append("trees/");
            break;
          case 3:
            url.append("blobs/");
            break;
          case 4:
            url.append("tags/");
            break;
          // For any other object type, the object gets no self link.
          default:
            url = null;
        }
        if (url != null) {
          url.append(gitObject.getSha());
          url.append("/");
          gitObject.get_links().setSelf(new Link(url.toString()));
        }
      }

      References references = new References();
      references.setRefs(referenceList);

      return references;
    }
  }

  /**
   * Returns an object representing a specific reference.
   *
   * @param baseUrl the base URL used for the request.
   * @param repoKey the repository key.
   * @param ref the reference path.
   * @return the reference.
   * @throws AppException if an error occurs in a git call or JSON object
   * navigation.
   * @throws IOException if an I/O error occurs.
   */
  public Reference getRef(final String baseUrl, final String repoKey,
      final String ref) throws AppException, IOException {

    Reference reference = null;

    List<Reference> references = getRefs(baseUrl, repoKey).getRefs();
    for (Reference r : references) {
      // A ref matches whether it is given with or without the leading "refs/".
      if (r.getRef().equals("refs/" + ref) || r.getRef().equals(ref)) {
        reference = r;
        break;
      }
    }
    if (reference == null) {
      throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
          "RefNotFound", ref + " not found", null, null);
    }
    return reference;
  }

  /**
   * Returns a list of commits, optionally with paths attached to them.
   *
   * @param canonicalWebUrl the canonical web URL for the Gerrit server
   * @param baseUrl the base URL used for the request.
   * @param repoKey the repository key.
   * @param path the path of the directory or file to retrieve.
   * @param followRenames if the file path is specified and has been renamed,
   * indicate whether or not commits before the rename are returned.
   * @param startSha the sha of the commit to start the list from.
   * @param stopSha sha of a commit: the list ends with this commit
   * @param refspec currently checked out branch, tag or SHA1 in the UI.
   * @param listBranches For each commit listed in the commit
   * log, indicates which branches contain that commit
   * @param limit limit the number of commits to return
   * @param defaultCommitListLimit the default commit list limit.
   * @return a Commits object.
   * @throws Exception System exception.
   */
  public Commits getCommits(String canonicalWebUrl, final String baseUrl,
      final String repoKey, final String path, final String followRenames,
      final String startSha, final String stopSha, final String refspec,
      final String listBranches, final String limit,
      int defaultCommitListLimit) throws Exception {

    StringBuffer url;
    String next = null;
    // One more commit than the page size is requested so that the loop can tell whether a further
    // page exists. -1 means no limit, and is passed through unchanged.
    int commitLimitPlusOne = -1;
    int commitLimit = defaultCommitListLimit;
    if (limit != null) {
      try {
        commitLimit = Integer.parseInt(limit);
      } catch (Exception ex) {
        throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
            "InvalidLimit", "Invalid limit: " + limit, ex.getMessage(), null);
      }
    }
    if (commitLimit != -1) {
      commitLimitPlusOne = commitLimit + 1;
    }

    // If the refspec contains an embedded path (refspec and path),
    // parse them out.
    ParsedPath parsedPath = null;
    String myPath = path;
    String myRefspec = refspec;
    // When the refspec is "..", both refspec and path are taken from the path, and all later steps
    // use the parsed values.
    if (PARSE_FROM_PATH.equals(myRefspec)) {
      parsedPath = getParsedPath(repoKey, myPath);
      myPath = parsedPath.getPath();
      myRefspec = parsedPath.getRefspec();
    }
    List<Commit> commitList = new ArrayList<Commit>();
    Path requestPath = null;

    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey)) {
      // Retrieve a map that associates each commit with the heads that contain it.
      Map<String, List<String>> headCommitMap =
          utilities.getHeadCommitMap(repository);

      CommitsWithPath commitsWithPath = utilities.getCommits(repository,
          myPath, followRenames, startSha, myRefspec,
          commitLimitPlusOne);
      Iterable<RevCommit> logs = commitsWithPath.getCommits();

      int count = 1;
      for (RevCommit revCommit : logs) {
        Commit commit =
            utilities.getCommit(baseUrl, repoKey, revCommit, false);

        // Commits beyond the limit are not returned. Instead their SHA becomes the start_sha of
        // the "next" link, so the next page starts exactly where this one stops.
        if (commitLimit != -1 && count > commitLimit) {
          if (commitLimit != -1) {
            url = new StringBuffer(baseUrl + "repos/" + repoKey + "/commits/?" +
                "start_sha" + "=" + commit.getSha());

            // Add the params that were specified in the original request.
            if (stopSha != null) {
              url.append("&stop_sha=" + stopSha);
            }
            if (myPath != null) {
              // The path reported by getCommits is used rather than the requested one, so the next
              // page continues with the path as it stands at that point in a rename history.
              url.append("&file_path=" + commitsWithPath.getPath());
            }
            if (followRenames != null) {
              url.append("&follow_renames=" + followRenames);
            }
            if (myRefspec != null) {
              url.append("&refspec=" + myRefspec);
            }
            if (listBranches != null) {
              url.append("&list_branches=" + listBranches);
            }
            url.append("&limit=" + commitLimit);

            next = url.toString();
          }
        }
        else {
          if ("1".equals(listBranches)) {
            List<String> branches = utilities.getBranchesContainingCommit(
                repository, baseUrl, repoKey, commit.getSha());
            commit.setBranches(branches);

            List<String> tags = utilities.getTagsContainingCommit(
                repository, baseUrl, repoKey, commit.getSha());
            commit.setTags(tags);
          }

          // For each commit, include a list of the heads that contain
          // the commit.
          commit.setHeads(headCommitMap.get(revCommit.getId().getName()));
          commitList.add(commit);

          // Path details are looked up only once, against the newest listed commit.
          if (myPath != null && count == 1) {
            // Obtain the tree info for path for the first
            // commit in the list. Include its commit info.
            List<Path> pathList = utilities.getFolderOrFileContents(repoKey,
                canonicalWebUrl, baseUrl, myRefspec, repository, myPath,
                revCommit, null, null, true, true, null, projectUtilities);
            if (pathList != null && !pathList.isEmpty()) {
              requestPath = pathList.get(0);
              requestPath.setCommit(revCommit.getId().getName());
            }
          }

          // stopSha is inclusive: the matching commit is added before the loop ends.
          if (commit.getSha().equals(stopSha)) {
            break;
          }
        }
        count += 1;
      }

      Commits commits = new Commits();

      // Attach parsedPath, if it exists.
      commits.setRequestedRefspecAndPath(parsedPath);
      commits.setCommits(commitList);
      commits.setPathRenames(commitsWithPath.getPathRenames());
      if (next != null) {
        Links links = new Links();
        links.setNext(new Link(next));
        commits.set_links(links);
      }
      commits.setPath(requestPath);

      return commits;
    }
  }

  /**
   * Returns a commit object for a commit SHA.
   *
   * @param baseUrl the base URL used for the request.
   * @param repoKey the repository key.
   * @param sha the commit SHA.
   * @return the commit.
   * @throws AppException if an error occurs in a git call or JSON object
   * navigation.
   * @throws IOException if an I/O error occurs.
   * @throws RevisionSyntaxException if a reftype cannot be parsed from a URL.
   * @throws GitAPIException if a git API error occurs.
   */
  public Commit getCommitBySha(final String baseUrl, final String repoKey,
      final String sha) throws AppException, IOException,
      RevisionSyntaxException, GitAPIException {
    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey)) {
      Commit commit = utilities.getCommitBySha(baseUrl, repository, repoKey,
          sha);

      // Attach a list of the heads that contain this commit.
      commit.setHeads(utilities.getHeadCommitMap(repository).get(commit.getSha()));
      return commit;
    }
  }

  /**
   * Returns a commit object containing commit info and optionally, diffs
   * and/or stats.
   *
   * @param canonicalWebUrl the canonical Web URL for the server.
   * @param baseUrl the base URL used for the request.
   * @param repoKey the repository key.
   * @param refspec the reference point to retrieve.
   * @param diffContextLines Cap on the number of lines to show as context
   * for each diff (-1 to show all lines)
   * @param defaultDiffContextLines Default cap on the number of lines to
   * show as context for each diff (-1 to show all lines)
   * @param patches whether or not to show the diffs for the refspec
   * vs. the previous commit. 1=include 0=do not include
   * @param stats whether or not to show the stats for the refspec
   * vs. the previous commit. 1=include 0=do not include
   * @param includeConflicts if true, include indicators of conflicts and
   * conflict content
   * @param conflictedFiles list of files having conflicts
   * @param diffBase the base (old) refspec to use for diffs (only used if
   * patches=1
   * @param limit limit number of changes to return.
   * @return the commit.
   * @throws AppException if an error occurs in a git call or JSON object
   * navigation.
   * @throws IOException if an I/O error occurs.
   * @throws RevisionSyntaxException if a reftype cannot be parsed from a URL.
   * @throws GitAPIException if a git API error occurs.
   * @throws URISyntaxException if a uri syntax error occurs.
   */
  public Commit getCommitByRefSpec(String canonicalWebUrl,
      final String baseUrl, final String repoKey, final String refspec,
      final String diffContextLines, int defaultDiffContextLines,
      final String patches, final String stats,
      final boolean includeConflicts, final List<String> conflictedFiles,
      final String diffBase, final Integer limit) throws
      AppException, IOException,
      RevisionSyntaxException, GitAPIException, URISyntaxException {

    try(org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey)) {

      int dcl = getContextLines(diffContextLines, defaultDiffContextLines);
      boolean includePatches = "1".equals(patches);
      boolean includeStats = "1".equals(stats);
      Commit commit = utilities.getCommitByRefSpec(canonicalWebUrl,
          baseUrl, repository, repoKey, refspec, dcl,
          defaultDiffContextLines,
          includePatches, includeStats, includeConflicts, conflictedFiles,
          projectUtilities, diffBase, limit);

      // Attach a list of the heads that contain this commit.
      commit.setHeads(utilities.getHeadCommitMap(repository).get(commit.getSha()));

      return commit;
    }
  }

  /**
   * Returns a list of notes for a specified commit SHA.
   *
   * @param repoKey the repository key.
   * @param sha the commit SHA.
   * @param notesRef a non-default ref for notes--if null, uses the default
   * (refs/notes/commits)
   * @return a Notes object.
   * @throws Exception system exception exception.
   */
  public Notes getCommitNotes(final String repoKey, final String sha,
      final String notesRef) throws Exception {

    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey);
        RevWalk walk = new RevWalk(repository)) {
      RevCommit revCommit = null;
      try {
        ObjectId refId = repository.resolve(sha);
        // An unresolvable SHA is reported as 404 InvalidSha rather than as a parse failure.
        if (refId == null) {
          throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
              "InvalidSha", sha + " could not be resolved", null, null);
        } else {
          revCommit = walk.parseCommit(refId);
        }
      } finally {
        walk.dispose();
      }
      List<Note> notesList = utilities.getNotes(repository, revCommit,
          notesRef, null);
      Notes notes = new Notes();
      notes.setNotes(notesList);
      return notes;
    }
  }

  /**
   * Returns the diff for a specified refspec: if a second SHA is passed, the
   * diff for the two refspecs is returned. Otherwise, the refspecs is diff'd
   * vs. its previous commit.
   *
   * @param repoKey the repository key.
   * @param refspec the refspec value.
   * @param refspec2 an optional refspec used for diffs
   * @param path the path of the file to diff.
   * @param diffContextLines Cap on the number of lines to show as context
   * for each diff (-1 to show all lines)
   * @param defaultDiffContextLines Default cap on the number of lines to
   * show as context for each diff (-1 to show all lines)
   * @return a Diff object.
   */
  public Diff getCommitDiff(final String repoKey, final String refspec,
      final String refspec2, final String path, final String diffContextLines,
      int defaultDiffContextLines) throws AppException, IOException {
    int dcl = getContextLines(diffContextLines, defaultDiffContextLines);
    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey);
        RevWalk walk = new RevWalk(repository)) {

      ObjectId refId = utilities.resolveRefspec(repository, refspec);
      if (refId == null) {
        throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
            "InvalidRefspec", refspec + " could not be resolved", null, null);
      }

      RevCommit revCommit = walk.parseCommit(refId);
      Diff diff = null;

      if (refspec2 == null) {
        diff = utilities.getCommitDiff(repository, revCommit, path, dcl);
      } else {
        refId = utilities.resolveRefspec(repository, refspec2);
        if (refId == null) {
          throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
              "InvalidRefspec", refspec2 + " could not be resolved", null, null);
        }
        RevCommit revCommit2 = walk.parseCommit(refId);

        // With a second refspec, the second commit is the old side and the first is the new side.
        diff = utilities.getDiff(repository, revCommit2, revCommit,
            path, dcl);
      }
      return diff;
    }
  }

  /**
   * Returns blame info for a file.
   *
   * @param canonicalWebUrl the canonical web URL for the Gerrit server
   * @param baseUrl the base URL used for the request.
   * @param repoKey the repository key.
   * @param refspec1 the branch, tag or SHA1 whose blame infos should be
   * returned
   * @param filePath the path of the file to blame
   * @param firstLine return line infos starting with this line
   * @param lastLine return line infos up to this line
   * @param oldest true if the oldest version should be parsed for dates;
   * false if the newest version should be parsed for dates.
   * @return a Blame object.
   */
  public Blame getBlame(String canonicalWebUrl, final String baseUrl,
      final String repoKey, final String refspec1, final String filePath,
      final String firstLine, final String lastLine, final String oldest)
    throws Exception {
    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey)) {
      String myRefspec1 = refspec1;
      String myFilePath = filePath;

      // Parse the strings that represents line numbers into integers.
      int startLine = -1;
      if (firstLine != null) {
        try {
          startLine = Integer.parseInt(firstLine);
        } catch (Exception ex) {
          throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
              "InvalidNumeric", "Invalid firstLine: " + firstLine,
              ex.getMessage(), null);
        }
      }
      int endLine = -1;
      if (lastLine != null) {
        try {
          endLine = Integer.parseInt(lastLine);
        } catch (Exception ex) {
          throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
              "InvalidNumeric", "Invalid lastLine: " + lastLine,
              ex.getMessage(), null);
        }
      }

      // If no refspec is provided, use the default branch.
      if (myRefspec1 == null) {
        myRefspec1 = getDefaultBranch(baseUrl, repoKey).getName();
      }

      // If the refspec contains an embedded path (refspec and path),
      // parse them out.
      ParsedPath parsedPath = null;
      if (PARSE_FROM_PATH.equals(myRefspec1)) {
        parsedPath = getParsedPath(repoKey, myFilePath);
        myFilePath = parsedPath.getPath();
        myRefspec1 = parsedPath.getRefspec();
        if (myRefspec1 == null) {
          throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
              "InvalidRefspec",
              "Refspec could not be parsed from file path.", null, null);
        }
      }

      Blame blame = utilities.getBlame(repository, repoKey, canonicalWebUrl,
          baseUrl, myRefspec1, myFilePath, startLine, endLine, oldest,
          projectUtilities);

      // Attach parsedPath, if it exists.
      blame.setRequestedRefspecAndPath(parsedPath);

      return blame;
    }
  }

  /**
   * Returns the diff lines for a file.
   *
   * @param canonicalWebUrl the canonical web URL for the Gerrit server
   * @param baseUrl the base URL used for the request.
   * @param repoKey the repository key.
   * @param refspec the refspec value.
   * @param refspec2 an optional refspec used for diffs
   * @param filePath the path of the file to diff.
   * @param diffType type of diff to return.
   * @param context number of lines of context to include or the string "all"
   * if context should be extended back to the beginning of the file.
   * @param defaultDiffContextLines default number of lines of context to
   * include.
   * @return a Response containing a DiffLines object.
   */
  public Response getFileDiff(final String canonicalWebUrl,
      final String baseUrl, final String repoKey, final String refspec,
      final String refspec2, final String filePath, final String diffType,
      final String context, int defaultDiffContextLines) throws Exception {
    String myRefspec = refspec;
    String myFilePath = filePath;

    // If no refspec is provided, use the default branch.
    if (myRefspec == null) {
      myRefspec = getDefaultBranch(baseUrl, repoKey).getName();
    }

    // If the refspec contains an embedded path (refspec and path),
    // parse them out.
    ParsedPath parsedPath = null;
    if (PARSE_FROM_PATH.equals(myRefspec)) {
      parsedPath = getParsedPath(repoKey, myFilePath);
      myFilePath = parsedPath.getPath();
      myRefspec = parsedPath.getRefspec();
      if (myRefspec == null) {
        throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
            "InvalidRefspec",
            "Refspec could not be parsed from file path.", null, null);
      }
    }

    boolean sideBySide = "sidebyside".equals(diffType);

    // Check to see if the path is a Git submodule. If it is, it will be found
    // in the tree associated with the commit. If it is a Git submodule,
    // generate the diff in a special way. Otherwise, continue on to
    // generate its diff using a more normal procedure.
    Response response = null;
    RevCommit revCommit = null;
    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey);
        RevWalk walk = new RevWalk(repository)) {
      ObjectId refId = utilities.resolveRefspec(repository, myRefspec);
      if (refId == null) {
        throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
            "InvalidRefspec", myRefspec + " could not be resolved", null, null);
      }

      revCommit = walk.parseCommit(refId);
      // Submodule paths are answered entirely by getSubmoduleDiff. A null response means the path
      // is not a submodule at this commit.
      response = getSubmoduleDiff(canonicalWebUrl, baseUrl, repoKey,
          repository, walk, revCommit, refId, myRefspec, refspec2,
          myFilePath, sideBySide);
      if (response != null) {
        return response;
      }
    }

    // Retrieve the diffLines for the file on each side of the diff.
    // If the file is not found on one side, ignore the FileNotFound
    // error and diff the contents with empty contents on that side.
    DiffLines diffLines = new DiffLines();
    List<DiffLine> diffLineList = null;

    // blame2 is the new (right) side at myRefspec. A missing file leaves it null, so an added or
    // deleted file can still be diffed against one empty side.
    Blame blame2 = null;
    try {
      blame2 = getBlame(canonicalWebUrl, baseUrl, repoKey, myRefspec,
          myFilePath, null, null, null);
    } catch (AppException appEx) {
      // A null value is ok.
      if (!"FileNotFound".equals(appEx.getCode())) {
        throw appEx;
      }
    }

    // When the new side cannot be encoded, only the MIME type is returned and no diff lines are
    // built.
    if (blame2 != null && blame2.getUnencodableMimeType() != null) {
      diffLines.setUnencodableMimeType(blame2.getUnencodableMimeType());
    } else {
      String myContext = context;
      // "all" expands the context to the line count of the new file, which covers the whole file.
      // If the file is missing on the new side, it becomes 0.
      if ("all".equals(context)) {
        myContext = blame2 == null ? "0" : Integer.toString(blame2.getLines().size());
      }

      // The diff is taken from the commit that blame reports for the file, or from the refspec
      // itself when the file is absent on the new side.
      String commit = blame2 == null ? myRefspec : blame2.getCommit();
      String cRefspec2 = refspec2;
      Blame blame = null;
      if (refspec2 == null) {
        try {
          // With follow-renames on and a limit of 2 starting at the commit, the first SHA that
          // differs from the commit is the previous commit that touched the file. It becomes the
          // old side.
          Commits commits = getCommits(canonicalWebUrl, baseUrl, repoKey,
              myFilePath, "1", commit, null, myRefspec, "0", "2",
              -1);
          for (Commit c : commits.getCommits()) {
            if (!c.getSha().equals(commit)) {
              cRefspec2 = c.getSha();
              break;
            }
          }
        } catch (AppException appEx) {
          // If the file history cannot be found, the old side falls back to the first parent. A
          // root commit has no parent, so the error is rethrown.
          if (revCommit != null && revCommit.getParentCount() > 0 &&
              "FileNotFound".equals(appEx.getCode())) {
            cRefspec2 = revCommit.getParent(0).getName();
          }
          else {
            throw appEx;
          }
        }
      }

      Diff diff = getCommitDiff(repoKey, commit, cRefspec2, myFilePath,
          myContext, defaultDiffContextLines);

      if (cRefspec2 != null) {
        try {
          // The old side is read at the diff's old path, so a renamed file is blamed under its
          // earlier name.
          blame = getBlame(canonicalWebUrl, baseUrl, repoKey, cRefspec2,
              diff.getOldPath(), null, null, null);
        } catch (AppException appEx) {
          if (!"FileNotFound".equals(appEx.getCode())) {
            throw appEx;
          }
        }
      }

      // The file must exist on at least one side. Otherwise the request is a 404 that names both
      // refspecs.
      if (blame2 == null && blame == null) {
        throw new AppException(
            Response.Status.NOT_FOUND.getStatusCode(),
            "FileNotFound", myFilePath + " not found in either " + myRefspec +
                " or " + cRefspec2, null, null);
      }

      // Precedence: a missing old side is treated as an added file, then a missing new side as a
      // deleted file, and only when both sides exist is the patch parsed.
      if (blame == null) {
        diffLineList = getDiffLinesForAddedFile(sideBySide, blame2);
      }

      if (blame2 == null) {
        // If the file was deleted, list only its removed lines.
        diffLineList = getDifflinesForDeletedFile(sideBySide, blame);
      }

      if (diffLineList == null) {
        diffLineList = getDiffLinesForChangedFile(sideBySide, blame2, blame,
            diff);
      }
    }

    diffLines.setRequestedRefspecAndPath(parsedPath);
    diffLines.setDiffLines(diffLineList);

    return Response.status(Response.Status.OK).entity(diffLines).build();
  }

  private Response getSubmoduleDiff(final String canonicalWebUrl,
      final String baseUrl, final String repoKey,
      org.eclipse.jgit.lib.Repository repository, RevWalk walk,
      RevCommit revCommit, ObjectId refId,
      final String refspec, final String refspec2,
      final String filePath, final boolean sideBySide) throws Exception {
    String myRefspec2 = refspec2;
    String myFilePath = filePath;
    // The commit is parsed again here, and revCommit and refId are reused below for the older
    // side.
    revCommit = walk.parseCommit(refId);
    final String host = new URI(canonicalWebUrl).getHost();
    Map<String, Submodule> submoduleMap =
        utilities.getSubmoduleMap(host, repoKey,
            repository, revCommit.getTree(), projectUtilities);
    Submodule submodule = submoduleMap.get(myFilePath);
    if (submodule != null) {
      Response response = getContents(canonicalWebUrl, baseUrl, repoKey,
          myFilePath, refspec, null, null, submoduleMap, false);
      // For a submodule path, getContents returns a single matching path, which is wrapped as
      // FileContents. The cast depends on that.
      FileContents fc = (FileContents)response.getEntity();
      String sha2 = fc.getPath().getSha();
      String sha1 = null;

      // If a refspec2 value was not passed, determine the previous commit
      // containing the file. Extract the SHA of the commit.
      if (myRefspec2 == null) {
        // As in getFileDiff, the first listed commit other than the current one is the previous
        // commit that touched the submodule path.
        Commits commits = getCommits(canonicalWebUrl, baseUrl, repoKey,
            myFilePath, "1", revCommit.getName(), null, refspec, "0", "2", -1);
        for (Commit c : commits.getCommits()) {
          if (!c.getSha().equals(revCommit.getName())) {
            myRefspec2 = c.getSha();
            break;
          }
        }

        // If the file has been renamed between myRefspec2 and refspec,
        // the myFilePath for the sha1 side may be different. Parse the
        // renamed paths for myRefspec2 from getCommits.
        List<PathRename> pathRenames = commits.getPathRenames();
        if (pathRenames != null) {
          for (PathRename pathRename : pathRenames) {
            // If the path was renamed, the older side must be looked up under its old name.
            if (myFilePath.equals(pathRename.getNewPath())) {
              myFilePath = pathRename.getOldPath();
            }
          }
        }
      }

      // Use the previous commit and path (if it was renamed) to get
      // the submodule SHA.
      if (myRefspec2 != null) {
        refId =
            utilities.resolveRefspec(repository, myRefspec2);
        revCommit = walk.parseCommit(refId);
        submoduleMap = utilities.getSubmoduleMap(host, repoKey, repository,
            revCommit.getTree(),
            projectUtilities);
        try {
          response = getContents(canonicalWebUrl, baseUrl, repoKey,
              myFilePath, myRefspec2, null, null, submoduleMap, false);
          fc = (FileContents)response.getEntity();
          sha1 = fc.getPath().getSha();
        } catch (AppException appEx) {
          if (!"FileNotFound".equals(appEx.getCode())) {
            throw appEx;
          }
        }
      }

      DiffLines diffLines =
          getSubmoduleDiff(sha1, sha2, sideBySide);
      return Response.status(Response.Status.OK).entity(diffLines).build();
    }
    return null;
  }

  private List<DiffLine> getDiffLinesForChangedFile(final boolean sideBySide,
      final Blame blameRight, final Blame blameLeft, final Diff diff)
      throws IOException {

    List<DiffLine> diffLineList;
    try (ByteArrayInputStream inputStream =
        new ByteArrayInputStream(diff.getBytes())) {
      BufferedReader bufferedReader =
          new BufferedReader(new InputStreamReader(inputStream));
      boolean processing = false;
      String line = null;
      int left = 0;
      int right = 0;
      int lastLeft = 0;
      int lastRight = 0;
      diffLineList = new ArrayList<DiffLine>();

      while ((line = bufferedReader.readLine()) != null) {
        // Each hunk header resets both line counters. Worked example: for "@@ -12,3 +15,4 @@",
        // plus is the index of '+', and substring(4, plus - 1) yields "12,3", so left = 12. The
        // text between '+' and the space before the closing "@@" is "15,4", so right = 15. A
        // header without a count, such as "@@ -5 +5 @@", still parses, because split(",")[0]
        // returns the whole number.
        if (line.startsWith("@@ -")) {
          int plus = line.indexOf("+");
          int at = line.lastIndexOf("@@");
          left = Integer.parseInt(line.substring(4, plus - 1).split(",")[0]);
          right = Integer.parseInt(line.substring(plus + 1, at - 1).split(",")[0]);
          // A gap row is emitted only when the new hunk skips lines on either side. Example: if
          // the last emitted lines were left 5 and right 7, and the hunk starts at left 12 and
          // right 14, the gap covers left 6..11 and right 8..13.
          if (left > lastLeft + 1 || right > lastRight + 1) {
            // There is a gap between this entry and the prior entry,
            // so output the gap to the report.
            DiffLine diffLine = new DiffLine();
            diffLine.setKind("gap");
            diffLine.setLineNumLeftFirst(lastLeft + 1);
            diffLine.setLineNumLeftLast(left - 1);
            diffLine.setLineNumRightFirst(lastRight + 1);
            diffLine.setLineNumRightLast(right - 1);
            diffLineList.add(diffLine);
          }
          // Lines before the first hunk header, such as the "diff", "index", "---" and "+++"
          // headers, are ignored until this flag is set.
          processing = true;
        }
        else {
          // The text shown comes from the blame line lists rather than from the patch line, so the
          // patch is used only for classification and numbering.
          if (processing && (line.startsWith("+") || line.startsWith("-")
              || line.startsWith(" "))) {
            DiffLine diffLine = new DiffLine();
            if (line.startsWith("-")) {
              diffLine.setLineNumLeft(left);

              // This line exists only on the left, so put it on the left
              // side if a side-by-side diff is being done.
              if (sideBySide) {
                diffLine.setKind("sdiff");
                // Blame line lists are zero-based while hunk line numbers are one-based, hence
                // left - 1. Line 12 of the old file is element 11.
                diffLine.setTextLeft(blameLeft.getLines().get(left - 1).getLine());
              } else {
                diffLine.setKind("udiff-remove");
                diffLine.setText(blameLeft.getLines().get(left - 1).getLine());
              }
              lastLeft = left;
              left += 1;
            } else if (line.startsWith("+")) {
              diffLine.setLineNumRight(right);

              // This line exists only on the right, so put it on the right
              // side if a side-by-side diff is being done.
              if (sideBySide) {
                diffLine.setKind("sdiff");
                diffLine.setTextRight(blameRight.getLines().get(right - 1).getLine());
              } else {
                diffLine.setKind("udiff-add");
                diffLine.setText(blameRight.getLines().get(right - 1).getLine());
              }
              lastRight = right;
              right += 1;
            } else {
              diffLine.setKind("context");
              diffLine.setLineNumLeft(left);
              diffLine.setLineNumRight(right);
              // Context lines are identical on both sides, so the right-hand (new) blame supplies
              // the text.
              diffLine.setText(blameRight.getLines().get(right - 1).getLine());
              lastLeft = left;
              lastRight = right;
              left += 1;
              right += 1;
            }
            diffLineList.add(diffLine);
          }
        }
      }
      // After the last hunk, a final gap row covers any lines up to the end of each file. Example:
      // if the last emitted lines were left 40 and right 42, in files of 50 and 52 lines, the gap
      // is left 41..50 and right 43..52.
      if (blameLeft != null && (lastLeft < blameLeft.getLines().size() ||
          lastRight < blameRight.getLines().size())) {
        // There is a gap between the last line and the end of the file,
        // so output the gap to the report.
        DiffLine diffLine = new DiffLine();
        diffLine.setKind("gap");
        diffLine.setLineNumLeftFirst(lastLeft + 1);
        diffLine.setLineNumLeftLast(blameLeft.getLines().size());
        diffLine.setLineNumRightFirst(lastRight + 1);
        diffLine.setLineNumRightLast(blameRight.getLines().size());
        diffLineList.add(diffLine);
      }

      // The raw rows are regrouped so that runs of removed lines followed by added lines can be
      // paired and given intra-line markup.
      diffLineList = getDiffLines(diffLineList, sideBySide);
    }
    return diffLineList;
  }

  private List<DiffLine> getDiffLinesForAddedFile(
      final boolean sideBySide, final Blame blame) {
    List<DiffLine> diffLineList;
    diffLineList = new ArrayList<DiffLine>();
    for (Line line : blame.getLines()) {
      DiffLine diffLine = new DiffLine();
      diffLine.setLineNumRight(line.getLineNum());
      if (sideBySide) {
        diffLine.setKind("sdiff");
        diffLine.setTextRight(line.getLine());
      } else {
        diffLine.setKind("udiff-add");
        diffLine.setText(line.getLine());
      }
      diffLineList.add(diffLine);
    }
    return diffLineList;
  }

  private List<DiffLine> getDifflinesForDeletedFile(
      final boolean sideBySide, final Blame blame2) {
    List<DiffLine> diffLineList;
    diffLineList = new ArrayList<DiffLine>();
    for (Line line : blame2.getLines()) {
      DiffLine diffLine = new DiffLine();
      diffLine.setLineNumLeft(line.getLineNum());

      // This line exists only on the left, so put it on the left
      // side if a side-by-side diff is being done.
      if (sideBySide) {
        diffLine.setKind("sdiff");
        diffLine.setTextLeft(line.getLine());
      } else {
        diffLine.setKind("udiff-remove");
        diffLine.setText(line.getLine());
      }
      diffLineList.add(diffLine);
    }
    return diffLineList;
  }

  private DiffLines getSubmoduleDiff(final String sha1, final String sha2,
      boolean sideBySide) {
    // A submodule is rendered as a one-line file whose only line is the commit SHA, so both sides
    // use line number 1.
    Integer one = 1;
    DiffLines diffLines = new DiffLines();
    List<DiffLine> diffLineList = new ArrayList<DiffLine>();
    // A row is produced when the submodule commit differs, or when either side is missing. Equal
    // SHAs give an empty diff list.
    if (sha1 == null || sha2 == null || !sha2.equals(sha1)) {
      if (sideBySide) {
        DiffLine diffLine = new DiffLine();
        diffLine.setKind("sdiff");
        diffLine.setLineNumRight(one);
        diffLine.setTextRight(sha2);
        if (sha1 != null) {
          diffLine.setLineNumLeft(one);
          diffLine.setTextLeft(sha1);
        }
        diffLineList.add(diffLine);
      } else {
        if (sha1 != null) {
          DiffLine diffLine = new DiffLine();
          diffLine.setKind("udiff-remove");
          diffLine.setLineNumLeft(one);
          diffLine.setText(sha1);
          diffLineList.add(diffLine);
        }
        DiffLine diffLine = new DiffLine();
        diffLine.setKind("udiff-add");
        diffLine.setLineNumRight(one);
        diffLine.setText(sha2);
        diffLineList.add(diffLine);
      }
    }
    diffLines.setDiffLines(diffLineList);

    return diffLines;
  }

  /*
   * The list of DiffLines this method is passed consists of DiffLines that
   * are either context lines, add lines (lines that exist in the right
   * file but not the left), delete lines (lines that exist in the left
   * file but not the right), and gap lines (a range of lines in one or
   * more files that includes at least one line that was skipped).
   *
   * The list is separated into sections with each section consisting of a
   * consecutive block of delete lines followed by a consecutive block of
   * add lines. The delete and add lines are then compared, and associated
   * together, where possible with intra-line markup applied showing which
   * characters were matched and which were not matched.
   *
   * If the diff is a side-by-side diff (sideBySide is true), the section
   * of diffLines are further processed so that they are aligned one line
   * with one line.
   */
  private List<DiffLine> getDiffLines(final List<DiffLine> diffLineList,
      final boolean sideBySide) {
    List<DiffLine> diffLines = new ArrayList<DiffLine>();
    DiffMatchPatch dmp = new DiffMatchPatch();
    // In diff-match-patch, a timeout of 0 means no time limit, so every line pair is diffed
    // completely.
    dmp.diffTimeout = 0;
    List<DiffLine> removeList = new ArrayList<DiffLine>();
    List<DiffLine> addList = new ArrayList<DiffLine>();

    for (DiffLine diffLine : diffLineList) {
      // A row joins the remove block only while no add rows have been collected. In side-by-side
      // mode, a removed row is an "sdiff" row with no right line number.
      if (addList.size() == 0 &&
          (diffLine.getKind().equals("udiff-remove") ||
          (diffLine.getKind().equals("sdiff") &&
              diffLine.getLineNumRight() == null))) {
        removeList.add(diffLine);
      }
      else if (removeList.size() > 0 &&
          (diffLine.getKind().equals("udiff-add") ||
              (diffLine.getKind().equals("sdiff") &&
                  diffLine.getLineNumLeft() == null))) {
        addList.add(diffLine);
      }
      else {
        // Any other row (context, gap, or an unpaired add) closes the current remove/add section.
        // The section is flushed before the row itself so that output order is kept.
        if (removeList.size() > 0 || addList.size() > 0) {
          for (DiffLine consolidatedDiffLine :
              getConsolidatedDiffLines(removeList, addList, sideBySide, dmp)) {
            diffLines.add(consolidatedDiffLine);
          }
        }
        diffLines.add(diffLine);
        // The lists are cleared rather than replaced, because getConsolidatedDiffLines copies the
        // rows into its own result list.
        removeList.clear();
        addList.clear();
      }
    }
    // A section still open when the input ends must be flushed here, otherwise trailing changed
    // lines would be lost.
    if (removeList.size() > 0 || addList.size() > 0) {
      for (DiffLine diffLine :
          getConsolidatedDiffLines(removeList, addList, sideBySide, dmp)) {
        diffLines.add(diffLine);
      }
    }
    return diffLines;
  }

  private List<DiffLine> getConsolidatedDiffLines(final List<DiffLine> removeList,
      final List<DiffLine> addList, final boolean sideBySide,
      DiffMatchPatch dmp) {
    List<DiffLine> consolidatedLines = new ArrayList<DiffLine>();
    // If there is only one line in each block, attempt to combine the
    // lines and mark them with intra-line differences.
    if (removeList.size() == 1 && addList.size() == 1) {
      DiffLine removeLine = removeList.get(0);
      DiffLine addLine = addList.get(0);
      String removeText;
      String addText;
      if (sideBySide) {
        removeText = removeLine.getTextLeft();
        addText = addLine.getTextRight();
      }
      else {
        removeText = removeLine.getText();
        addText = addLine.getText();
      }

      // Diffing old against new puts matched and inserted text on the right side. Deleted text is
      // only counted, and the left side is built by a second, reversed diff.
      LinkedList<DiffMatchPatch.Diff> difference =
          dmp.diffMain(removeText, addText, false);
      List<IntralineDiff> idiffLeftList = new ArrayList<IntralineDiff>();
      List<IntralineDiff> idiffRightList = new ArrayList<IntralineDiff>();
      int equalTotal = 0;
      int deleteTotal = 0;
      for (DiffMatchPatch.Diff diff : difference) {
        if (diff.operation.equals(DiffMatchPatch.Operation.EQUAL)) {
          equalTotal += diff.text.length();
          IntralineDiff idiff = new IntralineDiff();
          idiff.setKind("match");
          idiff.setText(diff.text);
          idiffRightList.add(idiff);
        }
        else if (diff.operation.equals(DiffMatchPatch.Operation.DELETE)) {
          deleteTotal += diff.text.length();
        }
        else if (diff.operation.equals(DiffMatchPatch.Operation.INSERT)) {
          IntralineDiff idiff = new IntralineDiff();
          idiff.setKind("change");
          idiff.setText(diff.text);
          idiffRightList.add(idiff);
        }
      }
      // If the equalTotal is large enough to make it worth combining the
      // lines, create a combined line and any required intra-line objects.
      if (equalTotal >= deleteTotal && addText.length() > difference.size() * 5) {
        // Diffing new against old turns the deleted characters into INSERT operations, so the
        // left-hand list gets "change" runs for exactly the text that was removed.
        difference = dmp.diffMain(addText, removeText, false);
        for (DiffMatchPatch.Diff diff : difference) {
          if (diff.operation.equals(DiffMatchPatch.Operation.EQUAL)) {
            IntralineDiff idiff = new IntralineDiff();
            idiff.setKind("match");
            idiff.setText(diff.text);
            idiffLeftList.add(idiff);
          }
          else if (diff.operation.equals(DiffMatchPatch.Operation.INSERT)) {
            IntralineDiff idiff = new IntralineDiff();
            idiff.setKind("change");
            idiff.setText(diff.text);
            idiffLeftList.add(idiff);
          }
        }
        if (sideBySide) {
          DiffLine consolidatedLine = new DiffLine();
          consolidatedLine.setIdiffLeft(idiffLeftList);
          consolidatedLine.setIdiffRight(idiffRightList);
          consolidatedLine.setKind("sdiff");
          consolidatedLine.setLineNumLeft(removeLine.getLineNumLeft());
          consolidatedLine.setLineNumRight(addLine.getLineNumRight());
          consolidatedLines.add(consolidatedLine);
        }
        else {
          // In unified mode the plain text is cleared so that only the intra-line segments
          // describe each of the two rows.
          removeLine.setText(null);
          removeLine.setIdiff(idiffLeftList);
          consolidatedLines.add(removeLine);
          addLine.setText(null);
          addLine.setIdiff(idiffRightList);
          consolidatedLines.add(addLine);
        }
        // An early return skips the fallback pairing below for a pair that was merged.
        return consolidatedLines;
      }
    }

    // Either there are two or more lines in at least one block, or the two
    // lines could not be combined, so do not add intra-line diff info.
    int blockLength = 0;
    // In side-by-side mode, removed and added rows are paired index by index up to the shorter
    // block. Example: 3 removes and 1 add give 1 paired row, followed by 2 left-only rows.
    if (sideBySide) {
      blockLength =
          removeList.size() > addList.size() ? addList.size() : removeList.size();
      if (blockLength > 0) {
        for (int i = 0; i < blockLength; i += 1) {
          DiffLine removeLine = removeList.get(i);
          DiffLine addLine = addList.get(i);
          DiffLine consolidatedLine = new DiffLine();
          consolidatedLine.setKind("sdiff");
          consolidatedLine.setLineNumLeft(removeLine.getLineNumLeft());
          consolidatedLine.setLineNumRight(addLine.getLineNumRight());
          consolidatedLine.setTextLeft(removeLine.getTextLeft());
          consolidatedLine.setTextRight(addLine.getTextRight());
          consolidatedLines.add(consolidatedLine);
        }
      }
    }
    // In unified mode blockLength stays 0, so all remove rows are emitted first and then all add
    // rows, in their original order.
    if (removeList.size() > blockLength) {
      for (int i = blockLength; i < removeList.size(); i += 1) {
        consolidatedLines.add(removeList.get(i));
      }
    }
    if (addList.size() > blockLength) {
      for (int i = blockLength; i < addList.size(); i += 1) {
        consolidatedLines.add(addList.get(i));
      }
    }
    return consolidatedLines;
  }

  /**
   * Returns the contents for the directories and files at the root of the
   * repository.
   *
   * @param canonicalWebUrl the canonical web URL for the Gerrit server
   * @param baseUrl the base URL used for the request.
   * @param repoKey the repository key.
   * @param ref the reference path.
   * @param collapseEmptyDirectories specifies if a directory chain will be
   * condensed into a directory with a multiple element name.
   * @param submoduleMap a map of a path to a directory to a submodule value.
   * @param omitLastCommit true if the result should not include the last
   * commit.
   * @return a Contents object listing the files and directories at the root
   * of the repository.
   * @throws Exception system exception.
   */
  public Contents getRootContents(String canonicalWebUrl, final String baseUrl,
      final String repoKey, final String ref,
      final String collapseEmptyDirectories,
      final Map<String, Submodule> submoduleMap,
      final boolean omitLastCommit)
      throws Exception {
    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey)) {
      String myRefspec = ref;

      // If no refspec is provided, use the default branch.
      if (myRefspec == null) {
        myRefspec = utilities.getDefaultBranchId(repository).getName();
      }
      RevCommit commit =
          utilities.getCommitFromRefSpec(repository, myRefspec);
      List<Path> paths =
          utilities.getFolderOrFileContents(repoKey, canonicalWebUrl, baseUrl,
              myRefspec, repository, null, commit,
              collapseEmptyDirectories, null, submoduleMap,
              projectUtilities);

      Contents contents = new Contents();
      List<String> commits = new ArrayList<String>();
      // An empty path asks for the last commit that touched the repository root.
      RevCommit itemCommit = utilities.getLastCommit(repository, "", myRefspec);
      if (itemCommit != null) {
        contents.setCommit(itemCommit.getName());
        contents.addCommit(utilities.getCommit(baseUrl, repoKey,
                itemCommit, false));
        commits.add(itemCommit.getName());
      }
      contents.setPaths(paths);
      for (Path path : paths) {
        if (!omitLastCommit) {
          getLastCommitForPath(baseUrl, repoKey, repository, myRefspec,
              contents, commits, path);
        }
      }
      return contents;
    }
  }

  /**
   * Returns the contents of a file or a list of directory contents for
   * a directory contained with a repository.
   *
   * @param canonicalWebUrl the canonical web URL for the Gerrit server
   * @param baseUrl the base URL used for the request.
   * @param repoKey the repository key.
   * @param filePath the path to a directory or file whose contents are to be
   * retrieved.
   * @param ref the reference path.
   * @param collapseEmptyDirectories specifies if a directory chain will be
   * condensed into a directory with a multiple element name.
   * @param utf8Only if true, only return file data if its encoding can be
   * converted to UTF-8. If it cannot be, use base64 encoding.
   * @param submoduleMap a map of a path to a directory to a submodule value.
   * @param omitLastCommit true if the result should not include the last
   * commit.
   * @return a Response containing a FileContents object for a file or a
   * Contents object listing the files and directories of a directory.
   * @throws Exception system exception.
   */
  public Response getContents(String canonicalWebUrl, final String baseUrl,
      final String repoKey, final String filePath, final String ref,
      final String collapseEmptyDirectories, final String utf8Only,
      final Map<String, Submodule> submoduleMap, final boolean omitLastCommit)
      throws Exception {
    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey)) {
      String myFilePath = filePath;
      String myRefspec = ref;

      // If no refspec is provided, use the default branch.
      if (myRefspec == null) {
        myRefspec = utilities.getDefaultBranchId(repository).getName();
      }

      // If the refspec contains an embedded path (refspec and path),
      // parse them out.
      ParsedPath parsedPath = null;
      if (PARSE_FROM_PATH.equals(myRefspec)) {
        parsedPath = getParsedPath(repoKey, myFilePath);
        myFilePath = parsedPath.getPath();
        myRefspec = parsedPath.getRefspec();
        if (myRefspec == null) {
          throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
              "InvalidRefspec",
              "Refspec could not be parsed from file path.", null, null);
        }
      }
      RevCommit commit =
          utilities.getCommitFromRefSpec(repository, myRefspec);
      List<Path> paths =
          utilities.getFolderOrFileContents(repoKey, canonicalWebUrl, baseUrl,
              myRefspec, repository, myFilePath, commit,
              collapseEmptyDirectories, utf8Only, submoduleMap, projectUtilities);
      Contents contents = new Contents();
      List<String> commits = new ArrayList<String>();

      if (!omitLastCommit) {
        RevCommit itemCommit = utilities.getLastCommit(repository, myFilePath, myRefspec);
        if (itemCommit != null) {
          contents.setCommit(itemCommit.getName());
          contents.addCommit(utilities.getCommit(baseUrl, repoKey,
              itemCommit, false));
          commits.add(itemCommit.getName());
        }
      }

      contents.setPaths(paths);

      // A single result whose path equals the requested path means a file was requested, so
      // FileContents is returned instead of a listing.
      if (paths.size() == 1 && paths.get(0).getPath().equals(myFilePath)) {
        FileContents fileContents = new FileContents();
        fileContents.setPath(paths.get(0));
        RevCommit revCommit = utilities.getLastCommit(repository, paths.get(0).getPath(), myRefspec);
        if (revCommit != null) {
          Commit lastCommit = new Commit(revCommit, baseUrl, repoKey, false, utilities);
          fileContents.setCommit(lastCommit);
        }
        fileContents.setRequestedRefspecAndPath(parsedPath);
        return Response.status(Response.Status.OK).entity(fileContents).build();
      }

      for (Path path : paths) {
        if (!omitLastCommit) {
          getLastCommitForPath(baseUrl, repoKey, repository, myRefspec,
              contents, commits, path);
        }

        // If the path was deeper and collapsed, rewrite the path name values
        // by removing the portion shared by the original path.
        if (myFilePath != null && "1".equals(collapseEmptyDirectories)) {
          // With collapsed directories, the requested prefix and its slash are removed. Example:
          // for a request of "src", "src/main/java" becomes "main/java".
          path.setRelativePath(path.getPath().substring(myFilePath.length() + 1));
        }

    }

    // Attach parsedPath, if it exists.
    contents.setRequestedRefspecAndPath(parsedPath);

    return Response.status(Response.Status.OK).entity(contents).build();

    }
  }

  /**
   * Returns a blob object.
   *
   * @param baseUrl the base URL used for the request.
   * @param repoKey the repository key.
   * @param sha SHA of the blob object.
   * @return a blob object.
   * @throws AppException if an error occurs in a git call or JSON object
   * navigation.
   * @throws IOException if an I/O error occurs.
   */
  public Blob getBlob(final String baseUrl, final String repoKey,
      final String sha) throws AppException, IOException {

    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey)) {

      byte[] contents = utilities.getBlobBySha(repository, sha);
      Blob blob = new Blob();
      blob.setSha(sha);
      blob.get_links().setSelf(
          new Link(baseUrl + "repos/" + repoKey + "/blobs/" + sha + "/"));


      blob.setSize(contents.length);
      blob.setEncoding(utilities.getEncoding(contents, (String[])null));
      // Content in a non-UTF-8 encoding is converted by decoding it with the detected charset. Any
      // failure here falls back to base64.
      if (!"UTF-8".equals(blob.getEncoding())) {
        String utf8Encoded = null;
        try {
          String nonUtf8Encoded =
              new String(contents, Charset.forName(blob.getEncoding()));
          utf8Encoded = new String(nonUtf8Encoded.getBytes(Charset.forName("UTF-8")));
        } catch (Exception ex) {
          // Ignore.
        }

        // If the blob could not be encoded as UTF-8, instead of sending
        // the contents, send the contents in base64 encoding.
        if (utf8Encoded == null) {
          blob.setData(Base64.encodeBytes(contents));
          blob.setTransferEncoding("base64");
        } else {
          blob.setData(utf8Encoded);
        }
      } else {
        blob.setData(utilities.decodeString(contents, (String[]) null));
      }

      return blob;
    }
  }

  /**
   * Returns a tree object.
   *
   * @param baseUrl the base URL used for the request.
   * @param repoKey repo key.
   * @param sha SHA of the tree object.
   * @param recursive specifies if the return value should cascade down each
   * subdirectory level or just return the top level.
   * @return a tree object.
   * @throws AppException if an error occurs in a git call or JSON object
   * navigation.
   * @throws IOException if an I/O error occurs.
   */
  public Tree getTree(final String baseUrl, final String repoKey,
      final String sha, final String recursive) throws AppException,
      IOException {
    // recursive must be absent, "0" or "1". Only "1" enables recursion.
    if (recursive != null && !recursive.equals("0") && !recursive.equals("1")) {
      throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
          "InvalidBoolean",
          "recursive parameter must be 0 (non-recursive) or 1 (recursive).", null, null);
    }

    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey)) {

      return utilities.getTreeBySha(baseUrl, repository, repoKey, sha,
          "1".equals(recursive));
    }
  }

  /**
   * Returns raw file data for file content or a blob object.
   *
   * @param baseUrl the base URL used for the request.
   * @param repoKey the repository key.
   * @param refspec the branch, tag or SHA1 from which to retrieve the raw
   * file data
   * @param filePath the path from which to retrieve the raw file data
   * @param download 1 if the file should be downloaded (if specified, it
   * forces the content disposition to 'attachment'; 0 does not.
   * @return a Response object.
   * @throws Exception if an error occurs.
   */
  public Response getRawFileData(final String baseUrl, final String repoKey,
      final String refspec, final String filePath, final String download)
      throws Exception {

    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey)) {
      String myRefspec = refspec;
      String myFilePath = filePath;

      // If no refspec is provided, use the default branch.
      if (myRefspec == null) {
        myRefspec = getDefaultBranch(baseUrl, repoKey).getName();
      }

      // If the refspec contains an embedded path (refspec and path),
      // parse them out.
      if (PARSE_FROM_PATH.equals(myRefspec)) {
        ParsedPath parsedPath = getParsedPath(repoKey, myFilePath);
        myFilePath = parsedPath.getPath();
        myRefspec = parsedPath.getRefspec();
        if (myRefspec == null) {
          throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
              "InvalidRefspec",
              "Refspec could not be parsed from file path.", null, null);
        }
      }
      // Get the data.
      byte[] content = utilities.getRawFileData(repository, myRefspec, myFilePath);

      // If the data could not be found, return a resource not found response.
      if (content == null) {
        return Response.status(Response.Status.NOT_FOUND).entity("Could not find "
            + myFilePath).build();
      }

      // Put the data on the response stream along with best guess for its
      // content type and the contents are returned.
      Response.ResponseBuilder builder = Response.ok(new ByteArrayInputStream(content));

      // Set the response headers
      builder.header("Content-Length", content.length);
      if ("1".equals(download)) {
        builder.header("Content-Disposition", "attachment");
        builder.header("Content-Type", "application/octet-stream");
      }

      MimeType mimeType = utilities.getMimeType(myFilePath, content);
      String mime = null;
      // The unknown MIME type is treated the same as no type, and such data is sent as a binary
      // attachment.
      if (mimeType != null && !mimeType.equals(MimeUtil2.UNKNOWN_MIME_TYPE)) {
        mime = mimeType.toString();
      }
      if (mime != null) {
        // The listed image types are sent with their bare type and no charset.
        if (IMAGE_FORMATS.contains(mime)) {
          builder.header("Content-Type", mime);
        } else {
          String encoding = utilities.getEncoding(content, (String[])null);
          // Text whose encoding cannot be detected is sent as a binary attachment rather than with
          // a guessed charset.
          if (encoding == null) {
            builder.header("Content-Disposition", "attachment");
            builder.header("Content-Type", "application/octet-stream");
          } else {
            builder.header("Content-Type", mime + ";charset=" + encoding);
          }
        }
      } else {
        builder.header("Content-Disposition", "attachment");
        builder.header("Content-Type", "application/octet-stream");
      }
      return builder.build();
    }
  }

  /**
   * Returns the SHA of the merge base commit between two refs (tags, branches,
   * or SHA1).
   *
   * @param repoKey repository key.
   * @param sha1 first ref.
   * @param sha2 second ref.
   * @return mergeBase SHA, or null.
   * @throws AppException if an error occurs in a git call or JSON object
   * navigation.
   * @throws IOException if an I/O error occurs.
   */
  public String getCommonAncestor(final String repoKey,
      final String sha1, final String sha2) throws AppException, IOException {
    String mergeBase = null;

    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey);
        RevWalk walk = new RevWalk(repository)) {
        ObjectId id1 = repository.resolve(sha1);
        // Unresolvable inputs are reported as 404 before any walk starts.
        if (id1 == null) {
          throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
              "InvalidSha", sha1 + " could not be resolved", null, null);
        }
        ObjectId id2 = repository.resolve(sha2);
        if (id2 == null) {
          throw new AppException(Response.Status.NOT_FOUND.getStatusCode(),
              "InvalidSha", sha2 + " could not be resolved", null, null);
        }

        RevCommit commit1 = walk.parseCommit(id1);
        RevCommit commit2 = walk.parseCommit(id2);

        // The first commit produced by a merge-base walk is the common ancestor. Unrelated
        // histories produce none, and the result stays null.
        walk.setRevFilter(RevFilter.MERGE_BASE);
        walk.markStart(commit1);
        walk.markStart(commit2);
        Iterator<RevCommit> iterator = walk.iterator();
        if (iterator.hasNext()) {
          RevCommit revCommit = iterator.next();
          mergeBase = revCommit.getId().getName();
        }
    }

    return mergeBase;
  }

  // ---------------------------------------------------------------------
  // Methods used to fill in portions of result objects.

  private Repository getRepository(final String baseUrl,
      final org.eclipse.jgit.lib.Repository repository) {
    Repository repositoryObject = new Repository(repository);
    Links links = new Links();
    links.setSelf(
        new Link(baseUrl + "repos/" + repositoryObject.getName() + "/"));
    links.setCommits(new Link(baseUrl + "repos/" + repositoryObject.getName() +
        "/commits-by-refspec{/sha}"));
    links.setBlobs(new Link(baseUrl + "repos/" + repositoryObject.getName() +
        "/blobs{/sha}"));
    links.setBranches(
        new Link(baseUrl + "repos/" + repositoryObject.getName() +
        "/branches{/branch}"));
    links.setTags(new Link(baseUrl + "repos/" + repositoryObject.getName() +
        "/tags/"));
    links.setTrees(new Link(baseUrl + "repos/" + repositoryObject.getName() +
        "/trees{/sha}"));

    links.setGitCommits(new Link(baseUrl + "repos/" +
        repositoryObject.getName() + "/commits{/sha}"));
    links.setGitRefs(new Link(baseUrl + "repos/" + repositoryObject.getName() +
        "/refs{/sha}"));
    links.setGitTags(new Link(baseUrl + "repos/" + repositoryObject.getName() +
        "/tag-by-sha{/sha}"));

    repositoryObject.set_links(links);

    return repositoryObject;
  }

  private List<Branch> getBranches(final String baseUrl,
      final org.eclipse.jgit.lib.Repository repository,
      final String repoKey,
      final String name, final boolean fullCommit,
      final String defaultBranch)
      throws GitAPIException, AppException, IOException {

    List<Branch> branchList = new ArrayList<Branch>();

    // Copy the details of the requested branches to the return object.
    try (Git git = new Git(repository)) {
      List<Ref> refs = git.branchList().call();
      Branch bMatchedByShortName = null;
      for (Ref ref : refs) {
        Branch b =
            getBranch(baseUrl, repository, repoKey, ref, fullCommit, defaultBranch);
        // With no name, every branch is returned. With a name, an exact full-name match wins at
        // once, and a short-name match is kept only as a fallback.
        if (name == null) {
          branchList.add(b);
        } else {
          if (name.equals(b.getFullname())) {
            branchList.add(b);
            break;
          } else {
            if (name.equals(b.getName())) {
              // Only the first branch whose short name matches is kept.
              if (bMatchedByShortName == null) {
                bMatchedByShortName = b;
              }
            }
          }
        }
      }
      // The short-name fallback is used only when no full-name match was found.
      if (name != null && branchList.size() == 0 &&
          bMatchedByShortName != null) {
        branchList.add(bMatchedByShortName);
      }
      Collections.sort(branchList);
      return branchList;
    }
  }

  private Branch getBranch(final String baseUrl,
      final org.eclipse.jgit.lib.Repository repository,
      final String repoKey, Ref ref,
      final boolean fullCommit, final String defaultBranch)
      throws AppException, IOException, GitAPIException {

    Branch branch =
        new Branch(repository, ref, baseUrl, repoKey, fullCommit, utilities);
    branch.setSha(ref.getObjectId().getName());
    branch.get_links().setSelf(new Link(baseUrl + "repos/" + repoKey +
        "/branches/" + branch.getName() + "/"));

    branch.getCommit().get_links().setSelf(
        new Link(
            baseUrl + "repos/" + repoKey + "/commits/" +
                branch.getCommit().getSha() + "/"));

    // Each branch is compared with the default branch when one is given. The default branch is
    // looked up again for every branch.
    if (defaultBranch != null) {
      Branch dft = getBranch(baseUrl, repoKey, defaultBranch);

      if (dft != null) {
        BranchDivergence branchDivergence =
            getDivergence(repoKey, dft, branch);

        if (branchDivergence != null) {
          branch.setDivergence(branchDivergence);
        }
      }
    }

    return branch;
  }

  private BranchDivergence getDivergence(String repository, Branch baseBranch,
      Branch compareToBranch)
      throws RevisionSyntaxException {
    BranchDivergence branchDivergence = null;

    // A branch compared with itself gets no divergence, and the cache is not consulted.
    if (!baseBranch.getName().equals(compareToBranch.getName())) {
      branchDivergence = divergenceCache.getBranchDivergence(
          repository, baseBranch, compareToBranch);
    }
    return branchDivergence;
  }

  private Tag getTag(final String baseUrl,
      final org.eclipse.jgit.lib.Repository repository,
      final String repoKey, Ref ref,
      final boolean fullCommit) {
    Tag tag = new Tag(repository, ref, baseUrl, repoKey, fullCommit, utilities);
    tag.get_links().setSelf(new Link(baseUrl + "repos/" + repoKey +
        "/tags/" + tag.getName() + "/"));
    return tag;
  }

  private int getContextLines(final String diffContextLines,
      int defaultDiffContextLines) throws AppException {
    int dcl = -1;
    // An explicit value always wins. Otherwise the default is used, and when both are absent the
    // result is -1.
    if (diffContextLines != null) {
      try {
        dcl = Integer.parseInt(diffContextLines);
      } catch (Exception ex) {
        throw new AppException(Response.Status.BAD_REQUEST.getStatusCode(),
            "InvalidNumeric", "Invalid diff_context_lines: " + diffContextLines,
            ex.getMessage(), null);
      }
    } else if (defaultDiffContextLines != -1) {
      dcl = defaultDiffContextLines;
    }
    return dcl;
  }

  private ParsedPath getParsedPath(final String repoKey, final String path)
      throws AppException, IOException {
    // A refspec can only be parsed out of a non-empty path, so an absent or empty path is a bad
    // request.
    if (path == null || path.length() == 0) {
      throw new AppException(
          Response.Status.BAD_REQUEST.getStatusCode(),
          "InvalidRefspec",
          "Refspec and path could not be parsed because file_path was not passed.", null, null);
    }
    try (org.eclipse.jgit.lib.Repository repository =
        utilities.getRepository(repoKey)) {
      ParsedPath parsedPath = new ParsedPath();
      // Path prefixes are tried from shortest to longest, and the first one that resolves becomes
      // the refspec. Example: for "feature/x/src/a.c", if "feature" does not resolve and
      // "feature/x" does, the refspec is "feature/x" and the path is "src/a.c". A shorter
      // resolvable name therefore takes precedence over a longer one.
      String[] segments = path.split("/");
      StringBuffer sb = new StringBuffer();
      boolean refFound = false;
      for (String segment : segments) {
        if (sb.length() > 0) {
          sb.append("/");
        }
        sb.append(segment);
        try {
          ObjectId objectId = repository.resolve(sb.toString());
          if (objectId != null) {
            refFound = true;
            break;
          }
        } catch (Exception ex) {
          // Ignore this. It just means we haven't yet found the refspec in
          // the path.
        }
      }

      if (refFound) {
        parsedPath.setRefspec(sb.toString());
        // The path is left unset when nothing follows the refspec (either the input is the refspec
        // alone or it ends in a slash). The +1 skips the separating slash.
        if (path.length() > parsedPath.getRefspec().length() + 1) {
          parsedPath.setPath(path.substring(parsedPath.getRefspec().length() + 1));
        }
      } else {
        // When no prefix resolves, the refspec stays null. Callers that need a refspec reject the
        // request with InvalidRefspec.
        parsedPath.setPath(path);
      }
      return parsedPath;
    }
  }

  private void getLastCommitForPath(final String baseUrl,
      final String repoKey, final org.eclipse.jgit.lib.Repository repository,
      final String refspec, final Contents contents, final List<String> commits, final Path path) throws Exception {
    RevCommit revCommit = utilities.getLastCommit(repository, path.getPath(), refspec);
    if (revCommit != null) {
      path.setCommit(revCommit.getId().getName());
    }
    // Each distinct commit is added to contents only once, even when several paths share it.
    if (path.getCommit() != null && !commits.contains(path.getCommit())) {
      Commit lastCommit =
          utilities.getCommit(baseUrl, repoKey, revCommit, false);
      contents.addCommit(lastCommit);
      commits.add(path.getCommit());
    }
  }
}
