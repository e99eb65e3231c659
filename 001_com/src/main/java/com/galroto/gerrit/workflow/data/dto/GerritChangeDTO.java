/*
 * Adapts a Gerrit Change to ChangeDTO: topic and branch are read from the change on every call,
 * and the owner is wrapped as a GerritUserDTO once, on first request.
 */
package com.galroto.gerrit.workflow.data.dto;

import com.google.gerrit.reviewdb.client.Change;
import com.google.gerrit.server.IdentifiedUser;

public class GerritChangeDTO extends ChangeDTO {
  private final Change change;
  private final IdentifiedUser.GenericFactory userFactory;

  public GerritChangeDTO(Change change, IdentifiedUser.GenericFactory userFactory) {
    // The builder gets nulls because the overridden getters supply these values from the change.
    super(new ChangeDTO.Builder().branch(null).owner(null).topic(null));
    this.change = change;
    this.userFactory = userFactory;
  }

  @Override
  public String getTopic() {
    return change.getTopic();
  }

  @Override
  public String getBranch() {
    return change.getDest().get();
  }

  @Override
  public UserDTO getOwner() {
    // The owner is built on the first call and kept in the inherited field for later calls.
    if (this.owner == null) {
      this.owner = new GerritUserDTO(change.getOwner(), userFactory);
    }
    return super.getOwner();
  }
}
