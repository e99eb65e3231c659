/*
 * Builds the data that submit rules are checked against for one change and bundles it in a single
 * SubmitRuleConverter. Gerrit server objects (patch list, patch set info, change, current user and
 * votes) are wrapped in DTOs. Those DTOs feed the change, commit, stats, user and voting detail
 * objects. The converter is created once in the constructor and then reused. An unmarshaller for
 * workflow XML is handed out separately, and its result together with the converter matches the
 * arguments of Engine.processWorkflow.
 */
package com.galroto.gerrit.workflow;

import com.galroto.gerrit.workflow.data.ChangeDetail;
import com.galroto.gerrit.workflow.data.CommitDetail;
import com.galroto.gerrit.workflow.data.CommitStats;
import com.galroto.gerrit.workflow.data.UserDetail;
import com.galroto.gerrit.workflow.data.VotingDetails;
import com.galroto.gerrit.workflow.data.dto.GerritChangeDTO;
import com.galroto.gerrit.workflow.data.dto.GerritPatchListDTO;
import com.galroto.gerrit.workflow.data.dto.GerritPatchSetInfoDTO;
import com.galroto.gerrit.workflow.data.dto.GerritVotesSetDTO;
import com.galroto.gerrit.workflow.data.dto.PatchListDTO;
import com.galroto.gerrit.workflow.data.dto.PatchSetInfoDTO;
import com.galroto.gerrit.workflow.data.dto.UserDTO;
import com.galroto.gerrit.workflow.data.dto.VotesSetDTO;
import com.galroto.gerrit.workflow.rule.SubmitRuleConverter;
import com.galroto.gerrit.workflow.xml.GerritWorkflowUnmarshaller;
import com.google.gerrit.reviewdb.client.Change;
import com.google.gerrit.reviewdb.client.PatchSetInfo;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.patch.PatchList;
import com.google.gerrit.server.project.ChangeControl;
import com.google.gerrit.server.query.change.ChangeData;
import com.google.inject.Provider;

public class Workflow {
    private final SubmitRuleConverter submitRuleConverter;

    public Workflow(PatchList patchList, PatchSetInfo patchSetInfo, ChangeControl changeControl,
            ChangeData changeData, Provider<ReviewDb> reviewDbProvider, IdentifiedUser.GenericFactory userFactory) {
        Change change = changeControl.getChange();
        // patchSetInfoDTO and patchListDTO are built once and shared by the commit, stats, user
        // and voting details below.
        PatchSetInfoDTO patchSetInfoDTO = new GerritPatchSetInfoDTO(patchSetInfo, userFactory);
        PatchListDTO patchListDTO = new GerritPatchListDTO(patchList);
        GerritChangeDTO changeDetailDTO = new GerritChangeDTO(change, userFactory);
        ChangeDetail changeDetail = new ChangeDetail(changeDetailDTO);
        CommitDetail commitDetail = new CommitDetail(patchSetInfoDTO, patchListDTO);
        CommitStats commitStats = new CommitStats(patchListDTO);
        UserDTO currentUserDTO = WorkflowDataUtil.getCurrentUserDTO(changeControl.getUser(), userFactory);
        // The owner comes from the same change DTO for both user and voting details, so both
        // compare against the same owner object.
        UserDetail userDetail = new UserDetail(currentUserDTO, changeDetailDTO.getOwner(), patchSetInfoDTO);
        VotesSetDTO votesSetDTO = new GerritVotesSetDTO(changeData, userFactory);
        VotingDetails votingDetails = new VotingDetails(patchSetInfoDTO, votesSetDTO, changeDetailDTO.getOwner());
        submitRuleConverter = new SubmitRuleConverter(changeDetail, commitDetail, commitStats, userDetail,
                votingDetails);
    }

    /**
     * Returns a new unmarshaller on each call; no instance is kept.
     */
    public GerritWorkflowUnmarshaller getUnmarshaller() {
        return new GerritWorkflowUnmarshaller();
    }

    /**
     * Returns the converter built in the constructor, so every caller shares one instance and one
     * set of change data.
     */
    public SubmitRuleConverter getSubmitRulesCoverter() {
        return submitRuleConverter;
    }
}
