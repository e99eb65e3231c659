/*
 * Adapts Gerrit PatchSetInfo to PatchSetInfoDTO. The commit message is copied at construction.
 * Author and committer are each wrapped as a GerritUserDTO, keyed by account id, on the first call
 * to their getter and then cached, so the identity warning is logged at most once for each role.
 * An identity with no account gives a GerritUserDTO whose name and groups are null.
 */
package com.galroto.gerrit.workflow.data.dto;

import com.google.gerrit.reviewdb.client.PatchSetInfo;
import com.google.gerrit.reviewdb.client.UserIdentity;
import com.google.gerrit.server.IdentifiedUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GerritPatchSetInfoDTO extends PatchSetInfoDTO {
  private static final Logger LOG = LoggerFactory.getLogger(GerritPatchSetInfoDTO.class);

  private final PatchSetInfo patchSetInfo;
  private final IdentifiedUser.GenericFactory userFactory;

  public GerritPatchSetInfoDTO(PatchSetInfo patchSetInfo, IdentifiedUser.GenericFactory genericFactory) {
    // Author and committer are left null here so that the overridden getters can fill them on
    // first use.
    super(new PatchSetInfoDTO.Builder().author(null).committer(null).message(patchSetInfo.getMessage()));
    this.patchSetInfo = patchSetInfo;
    this.userFactory = genericFactory;
  }

  @Override
  public UserDTO getAuthor() {
    if (this.author == null) {
      this.author = new GerritUserDTO(patchSetInfo.getAuthor().getAccount(), userFactory);
      logUserIdentityWarning(patchSetInfo.getAuthor(),"Author");
    }
    return author;
  }

  @Override
  public UserDTO getCommitter() {
    if (this.committer == null) {
      this.committer = new GerritUserDTO(patchSetInfo.getCommitter().getAccount(), userFactory);
      logUserIdentityWarning(patchSetInfo.getCommitter(), "Committer");
    }
    return committer;
  }

  /**
   * Logs the role, the identity's name, the patch set key and the email when no account was
   * matched to the identity.
   */
  private void logUserIdentityWarning(UserIdentity user, String role) {
    if (user.getAccount() == null) {
      LOG.warn(
          "{} \"{}\" of patchset {} cannot be identified by email: {}",
          role, user.getName(), patchSetInfo.getKey(), user.getEmail());
    }
  }
}
