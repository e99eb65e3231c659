package com.galroto.gerrit.workflow;

import com.galroto.ee.webclient.SoapClient;
import com.galroto.gerrit.workflow.data.ChangeDetail;
import com.galroto.gerrit.workflow.data.CommitDetail;
import com.galroto.gerrit.workflow.data.CommitStats;
import com.galroto.gerrit.workflow.data.UserDetail;
import com.galroto.gerrit.workflow.data.VotingDetails;
import com.galroto.gerrit.workflow.data.dto.ChangeDTO;
import com.galroto.gerrit.workflow.data.dto.PatchListDTO;
import com.galroto.gerrit.workflow.data.dto.PatchSetInfoDTO;
import com.galroto.gerrit.workflow.data.dto.UserDTO;
import com.galroto.gerrit.workflow.data.dto.VoteDTO;
import com.galroto.gerrit.workflow.data.dto.VotesSetDTO;
import com.galroto.gerrit.workflow.model.GerritWorkflow;
import com.galroto.gerrit.workflow.model.SubmitRule;
import com.galroto.gerrit.workflow.model.VotingCondition;
import com.galroto.gerrit.workflow.rest.GerritGroup;
import com.galroto.gerrit.workflow.rest.GerritRestClient;
import com.galroto.gerrit.workflow.rule.RuleResult;
import com.galroto.gerrit.workflow.rule.SubmitRuleConverter;
import com.galroto.gerrit.workflow.xml.GerritWorkflowUnmarshaller;
import com.galroto.teamforge.api.main.UserDO;
import com.galroto.teamforge.api.main.UserGroupList;
import com.galroto.teamforge.api.main.UserGroupRow;
import com.galroto.teamforge.api.rbac.RoleList;
import com.galroto.teamforge.api.rbac.RoleRow;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.gerrit.common.data.AccountInfo;
import com.google.gerrit.common.data.AccountInfoCache;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.client.Patch;
import com.google.gerrit.reviewdb.client.PatchSetApproval;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.mylyn.internal.gerrit.core.client.GerritChange;
import org.w3c.dom.Document;

/***
 * Utility class for processing a workflow for a gerrit change and 
 * retrieving the gerrit groups
 */
public class RuleTester {

  private GerritWorkflow workflow;

  private GerritChange gerritChange;

  private SoapClient soapClient;

  private String projectId;

  private GerritRestClient gerritRestClient;

  private List<String> groupRetrievalErrors;

  /**
   * These caches are static, so they are shared by every RuleTester and keyed by email, or by
   * project and username. Nothing in this class removes entries.
   */
  private static Map<String, String> emailToUserIdMap = new HashMap<String, String>();
  private static Map<String, ImmutableSet<String>> userGroupsMap = new HashMap<String, ImmutableSet<String>>();
  private static Map<String, List<String>> groupRetrievalErrorsByUser = new HashMap<String, List<String>>();
  /**
   * These constants select which rule filter decides whether groups are fetched in getUserGroups.
   */
  private static final int VOTER = 0;
  private static final int AUTHOR = 1;
  private static final int COMMITTER = 2;
  private static final int CURRENT_USER = 3;
  private static final int OWNER = 4;
  
  
  /**
   * Constructor
   * 
   * @param workflow
   * @param gerritChange
   * @param soapClient
   * @param projectId
   * @param gerritRestClient client of the change's Gerrit, for the groups Gerrit counts users in
   */
  public RuleTester(GerritWorkflow workflow, GerritChange gerritChange,
      SoapClient soapClient, String projectId, GerritRestClient gerritRestClient) {
    this.workflow = workflow;
    this.gerritChange = gerritChange;
    this.soapClient = soapClient;
    this.projectId = projectId;
    this.gerritRestClient = gerritRestClient;
  }

  /**
   * Process the workflow and return a list of RuleResult items.
   * 
   * @return list of rule results
   */
  public List<RuleResult> getRuleResults() throws Exception {
    // The error list is reset on every run, and getUserGroups appends to it. Until this method has
    // run the field is null.
    groupRetrievalErrors = new ArrayList<String>();
 
    SubmitRuleConverter converter = getSubmitConverterForChange();

    // convert the workflow object into its jaxb form via xml
    GerritWorkflowUnmarshaller gwu = new GerritWorkflowUnmarshaller();
    String xml = getWorkflowXml();

    // The XML round trip validates the workflow. An absent result means it did not validate, so
    // the XML is included in the exception.
    Optional<com.galroto.gerrit.jaxb.GerritWorkflow> gw = gwu.unmarshal(xml);
    if (!gw.isPresent()) {
      throw new Exception(String.format("Unable to validate xml: \n%s\n", xml));
    }

    // The results are copied into a list so the caller gets a concrete List rather than an
    // Iterable.
    Iterable<RuleResult> results = Engine.processWorkflow(gw.get(), converter);
    List<RuleResult> ruleResults = new ArrayList<RuleResult>();
    for (RuleResult ruleResult : results) {
    	ruleResults.add(ruleResult);
    }
    return ruleResults;

  }

  /**
   * Return any exception/errors that occurred during the processing
   * @return  list of errors
   */
  public List<String> getGroupRetrievalErrors() {
    // An empty list is reported as null, so callers get null both for "no errors" and for "not run
    // yet".
    if (groupRetrievalErrors != null && groupRetrievalErrors.size() == 0) {
      return null;
    }
    return groupRetrievalErrors;
  }

  private SubmitRuleConverter getSubmitConverterForChange() {

    final AccountInfoCache accountInfoCache = gerritChange.getChangeDetail()
        .getAccounts();

    String author = getUserFilter(gerritChange.getChangeDetail()
        .getCurrentPatchSetDetail().getInfo().getAuthor().getEmail(), gerritChange
        .getChangeDetail().getCurrentPatchSetDetail().getInfo().getAuthor()
        .getName(), soapClient);
    String committer = getUserFilter(gerritChange.getChangeDetail()
        .getCurrentPatchSetDetail().getInfo().getCommitter().getEmail(),
        gerritChange.getChangeDetail().getCurrentPatchSetDetail().getInfo()
            .getCommitter().getName(), soapClient);
    Account.Id ownerId = gerritChange.getChangeDetail().getChange().getOwner();

    AccountInfo userInfo = accountInfoCache.get(ownerId);
    String owner = getUserFilter(userInfo.getPreferredEmail(),
        userInfo.getFullName(), soapClient);

    String branch = gerritChange.getChangeDetail().getChange().getDest().get();
    String topic = gerritChange.getChangeDetail().getChange().getTopic();
    String commitMessage = gerritChange.getChangeDetail()
        .getCurrentPatchSetDetail().getInfo().getMessage();

    int linesInserted = 0;
    int linesDeleted = 0;

    final List<Patch> patches = gerritChange.getChangeDetail()
        .getCurrentPatchSetDetail().getPatches();

    List<String> fileList = new ArrayList<String>();
    for (Patch patch : patches) {
      // The virtual commit-message entry is excluded so line counts and the file list cover only
      // real files.
      if (patch.getFileName().equals("/COMMIT_MSG")) {
        continue; // skip the virtual file
      }
      linesInserted += patch.getInsertions();
      linesDeleted += patch.getDeletions();
      fileList.add(patch.getFileName());
    }

    // get the approval details
    List<VoteDTO> voteDTOs = new ArrayList<VoteDTO>();

    final List<PatchSetApproval> approvals = gerritChange.getChangeDetail()
        .getApprovals();

      for (PatchSetApproval patchSetApproval : approvals) {
        // Only votes cast on the current patch set count; older votes are ignored.
        if (!patchSetApproval.getPatchSetId().equals(
            gerritChange.getChangeDetail().getCurrentPatchSet().getId())) {
          continue; // skip if patch sets don't match
        }
        AccountInfo voteUserInfo = accountInfoCache.get(patchSetApproval
            .getAccountId());
        String voter = getUserFilter(voteUserInfo.getPreferredEmail(),
            voteUserInfo.getFullName(), soapClient);
        UserDTO voterDTO = new UserDTO(voter, getUserGroups(voter, VOTER));
  
        String category = null;
        // The two legacy category ids are mapped to their label names. Any other label is passed
        // on unchanged.
        if (patchSetApproval.getLabel().equals("VRIF")) {
          category = "Verified";
        } else if (patchSetApproval.getLabel().equals("CRVW")) {
          category = "Code-Review";
        } else {
          category = patchSetApproval.getLabel();
        }
        if (category != null) {   
        VoteDTO vote = new VoteDTO(voterDTO, patchSetApproval.getValue(),
                category);
        voteDTOs.add(vote);
        }
      }

    // create the UserDTO objects
    UserDTO authorDTO = new UserDTO(author, getUserGroups(author, AUTHOR));
    UserDTO committerDTO = new UserDTO(committer, getUserGroups(committer, COMMITTER));
    // The connection's user id is used directly as the username, without the email/name lookup.
    UserDTO currentUserDTO = new UserDTO(soapClient.getConnection().getUserId(), getUserGroups(soapClient.getConnection().getUserId(), CURRENT_USER));
    UserDTO ownerDTO = new UserDTO(owner, getUserGroups(owner, OWNER));
    
    ImmutableList<String> files = new ImmutableList.Builder<String>().addAll(
        fileList).build();
    PatchListDTO patchSetList = new PatchListDTO.Builder().linesDeleted(
        linesDeleted).linesInserted(linesInserted).files(files).build();
    PatchSetInfoDTO patchSetInfo = new PatchSetInfoDTO.Builder().author(
        authorDTO).committer(committerDTO).message(commitMessage).build();

    // create the converter
    ImmutableSet<VoteDTO> votes = new ImmutableSet.Builder<VoteDTO>().addAll(
        voteDTOs).build();
    VotesSetDTO votesSet = new VotesSetDTO(votes);

    ChangeDTO change = new ChangeDTO.Builder().owner(ownerDTO).branch(branch)
        .topic(topic).build();
    ChangeDetail changeDetail = new ChangeDetail(change);
    CommitDetail commitDetail = new CommitDetail(patchSetInfo, patchSetList);
    CommitStats commitStats = new CommitStats(patchSetList);
    UserDetail userDetail = new UserDetail(currentUserDTO, ownerDTO, patchSetInfo);

    VotingDetails votingDetails = new VotingDetails(patchSetInfo, votesSet, ownerDTO);
    
    return new SubmitRuleConverter(changeDetail, commitDetail, commitStats,
        userDetail, votingDetails);

  }

  private String getWorkflowXml() throws Exception {
    Document document = WorkflowXmlHelper.createWorkflowDocument(workflow);
    return WorkflowXmlHelper.xmlToString(document, true);
  }
 
  /**
   * Returns the user's TeamForge groups and project roles and the groups Gerrit counts the user
   * in, but only when some submit rule filters
   * on groups for this kind of user (groupType); otherwise it returns an empty set and makes no
   * remote call. A groupType outside VOTER..OWNER matches no case, so groups are always fetched
   * for it.
   */
  private ImmutableSet<String> getUserGroups(String username, int groupType ) {

    // Check if we need to retrieve the user groups or roles given the current workflow rules
    boolean skipGroupRetrieval = false;
    switch (groupType) {
    
    case VOTER:
      boolean hasVoterFilters = false;
      submitRuleLoop:
      for (SubmitRule submitRule : workflow.getSubmitRules()) {
        for (VotingCondition votingCondition : submitRule.getVotingConditions()) {
          if (votingCondition.getVoteVoterFilter() != null && votingCondition.getVoteVoterFilter().getVoterGroups() != null && votingCondition.getVoteVoterFilter().getVoterGroups().size() > 0) {
            hasVoterFilters = true;
            break submitRuleLoop;
          }
        }
      }
      if (!hasVoterFilters) {
        skipGroupRetrieval = true;
      }
      break;
      
    case AUTHOR:
      boolean hasAuthorFilters = false;
      for (SubmitRule submitRule : workflow.getSubmitRules()) {
        if (submitRule.getCommitDetailFilter() != null && submitRule.getCommitDetailFilter().getAuthorGroups() != null && submitRule.getCommitDetailFilter().getAuthorGroups().size() > 0) {
          hasAuthorFilters = true;
          break;
        }    
      }
      if (!hasAuthorFilters) {
        skipGroupRetrieval = true;
      }
      break;
      
    case COMMITTER:
      boolean hasCommitterFilters = false;
      for (SubmitRule submitRule : workflow.getSubmitRules()) {
        if (submitRule.getCommitDetailFilter() != null && submitRule.getCommitDetailFilter().getCommitterGroups() != null && submitRule.getCommitDetailFilter().getCommitterGroups().size() > 0) {
          hasCommitterFilters = true;
          break;
        }    
      }
      if (!hasCommitterFilters) {
        skipGroupRetrieval = true;
      }
      break;

    case CURRENT_USER:
      boolean hasUserFilters = false;
      for (SubmitRule submitRule : workflow.getSubmitRules()) {
        if (submitRule.getUserFilter() != null && submitRule.getUserFilter().getCurrentUserGroups() != null && submitRule.getUserFilter().getCurrentUserGroups().size() > 0) {
          hasUserFilters = true;
          break;
        }    
      }
      if (!hasUserFilters) {
        skipGroupRetrieval = true;
      }
      break;
    
    case OWNER:
      boolean hasOwnerFilters = false;
      for (SubmitRule submitRule : workflow.getSubmitRules()) {
        if (submitRule.getChangeDetailFilter() != null && submitRule.getChangeDetailFilter().getChangeOwnerGroups() != null && submitRule.getChangeDetailFilter().getChangeOwnerGroups().size() > 0) {
          hasOwnerFilters = true;
          break;
        }    
      }
      if (!hasOwnerFilters) {
        skipGroupRetrieval = true;
      }
      break;
    }
    
    if (skipGroupRetrieval) {
      // if no rule filters on groups for this kind of user, then don't even
      // go after the user's groups
      ImmutableSet<String> emptyGroups = ImmutableSet.<String>of();
      return emptyGroups;
    } else {
      
      String cacheKey = projectId + "\n" + username;
      ImmutableSet<String> userGroupSet = userGroupsMap.get(cacheKey);
      if (userGroupSet == null) {
        List<String> errors = new ArrayList<String>();
        List<String> userGroups = new ArrayList<String>();

        try {
          UserGroupList userGroupList = soapClient.getConnection()
              .getTeamForgeClient().getUserGroupList(username);
          for (UserGroupRow userGroupRow : userGroupList.getDataRows()) {
            // Groups are tagged "teamforge:<groupId>" and roles "teamforge:<projectId>:<roleId>".
            // A role id r in project p becomes "teamforge:p:r". Rule group values must use the
            // same form to match.
            userGroups.add("teamforge:" + userGroupRow.getId());
         }
        } catch (Exception e) {
          com.galroto.desktop.Activator.handleError(e);
          String error = "Unable to retrieve TeamForge groups for " + username + ": " + e.getMessage();
          groupRetrievalErrors.add(error);
          errors.add(error);
        }

        // This is a separate try, so roles are still fetched when the group lookup fails, and the
        // other way round.
        try {
          RoleList roleList = soapClient.getConnection().getRbacClient()
              .getUserRoleList(projectId, username);
          for (RoleRow role : roleList.getDataRows()) {
            userGroups.add("teamforge:" + projectId + ":" + role.getId());
          }
        } catch (Exception e) {
          com.galroto.desktop.Activator.handleError(e);
          String error = "Unable to retrieve TeamForge roles for " + username + ": " + e.getMessage();
          groupRetrievalErrors.add(error);
          errors.add(error);
        }

        // Gerrit's own view of the user's groups, which the server evaluates the rules with:
        // global:Anonymous-Users, global:Registered-Users, Gerrit groups by UUID and the
        // TeamForge project groups (teamforge:proj_admin:<p>, teamforge:proj_member:<p>).
        try {
          for (GerritGroup gerritGroup : gerritRestClient.getAccountGroups(username)) {
            userGroups.add(gerritGroup.getId());
          }
        } catch (Exception e) {
          com.galroto.desktop.Activator.handleError(e);
          String error = "Unable to retrieve Gerrit groups for " + username + ": " + e.getMessage();
          groupRetrievalErrors.add(error);
          errors.add(error);
        }
        // The error list is stored even when empty, and the group set is cached even after a
        // failure. Later calls then reuse the partial set instead of retrying and only replay the
        // recorded errors.
        groupRetrievalErrorsByUser.put(cacheKey, errors);
        userGroupSet = new ImmutableSet.Builder<String>()
            .addAll(userGroups).build();
        userGroupsMap.put(cacheKey, userGroupSet);
      } else {
        // ensure that any group retrieval errors for this user are reported for the current rule processing
        List<String> userErrors = groupRetrievalErrorsByUser.get(cacheKey);
        if (userErrors != null) {
          for (String userError : userErrors) {
            if (!groupRetrievalErrors.contains(userError)) {
              groupRetrievalErrors.add(userError);
            }
          }
        }
      }

      return userGroupSet;
    }
  }

  /**
   * Get the userId from the given email and full name
   * 
   * @param email
   * @param fullName
   * @param soapClient
   * @return userId retrieved from email, full name, or null
   */
  private String getUserFilter(String email, String fullName,
      SoapClient soapClient) {
    String userFilter = null;
    if (email != null) {
      userFilter = emailToUserIdMap.get(email);
      if (userFilter == null) {
        try {

          // first check by full name to see if it matches
          // in case there's an email alias in gerrit that should map to this
          // user
          if (fullName != null) {
            try {
              UserDO byNameDO = soapClient.getConnection().getTeamForgeClient()
                  .getUserByName(fullName);
              // A full-name match is accepted only when the TeamForge email equals the Gerrit
              // email exactly.
              if (byNameDO != null && byNameDO.getEmail().equals(email)) {
                // This result is not put into emailToUserIdMap, so a user found by name is looked
                // up again on every call.
                userFilter = byNameDO.getUsername();
              }
            } catch (Exception ignore) {
            }
          }

          // if the user doesn't match the full name, then use the email address
          if (userFilter == null) {
            UserDO userDO = soapClient.getConnection().getTeamForgeClient()
                .getUserByEmail(email);
            if (userDO != null) {
              userFilter = userDO.getUsername();
              emailToUserIdMap.put(email, userFilter);
            }
          }

        } catch (RemoteException e) {
          com.galroto.desktop.Activator.handleError(e);
        }
      }
    }
    // This falls back to the full name when no TeamForge user is found, and returns null when both
    // email and name are null.
    if (userFilter == null) {
      userFilter = fullName;
    }
    return userFilter;
  }

}
