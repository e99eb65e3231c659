/*
 * Supplies a change's votes by reading its current approvals from ChangeData on the first call to
 * getVotes. Each approval is mapped to a VoteDTO holding the voter as a GerritUserDTO, the value
 * and the label, and the set is cached. If reading fails with OrmException, the error is logged
 * and an empty set is returned and cached, so later calls do not read again.
 */
package com.galroto.gerrit.workflow.data.dto;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.gerrit.reviewdb.client.PatchSetApproval;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.query.change.ChangeData;
import com.google.gwtorm.server.OrmException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GerritVotesSetDTO extends VotesSetDTO {
  private static final Logger LOG = LoggerFactory.getLogger(GerritVotesSetDTO.class);
  private final ChangeData changeData;
  private final IdentifiedUser.GenericFactory userFactory;

  public GerritVotesSetDTO(ChangeData changeData, IdentifiedUser.GenericFactory userFactory) {
    this.changeData = changeData;
    this.userFactory = userFactory;
  }

  @Override
  public ImmutableSet<VoteDTO> getVotes() {
    if (votes == null) {
      // The assignment caches the set and returns it in the same step.
      return (votes = initVotes());
    }
    return votes;
  }

  private ImmutableSet<VoteDTO> initVotes() {
    try {
      List<PatchSetApproval> patchSetApprovals = changeData.currentApprovals();
      return ImmutableSet.copyOf(Iterables.transform(patchSetApprovals, new VotesFunction(userFactory)));
    } catch (OrmException e) {
      LOG.error("Error while getting votes.", e);
      return ImmutableSet.of();
    }
  }

  /**
   * Builds a new GerritUserDTO for each approval, so each voter's name and groups are looked up on
   * that vote's own instance.
   */
  private static final class VotesFunction implements Function<PatchSetApproval, VoteDTO> {
    private final IdentifiedUser.GenericFactory uFactory;

    public VotesFunction(IdentifiedUser.GenericFactory userFactory) {
      this.uFactory = userFactory;
    }

    @Override
    public VoteDTO apply(PatchSetApproval input) {
      return new VoteDTO(new GerritUserDTO(input.getAccountId(), uFactory), input.getValue(), input.getLabel());
    }
  }
}
