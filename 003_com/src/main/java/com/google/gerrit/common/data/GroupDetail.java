/*
 * Mutable holder for one group's record, members, included groups, owner reference, account and
 * group info caches, and a canModify flag. Fields are public, and each setter only assigns its
 * argument, so the caller's lists are kept by reference and nothing is checked.
 */
package com.google.gerrit.common.data;

import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.reviewdb.client.AccountGroupInclude;
import com.google.gerrit.reviewdb.client.AccountGroupMember;

import java.util.List;

public class GroupDetail {
  public AccountInfoCache accounts;
  public GroupInfoCache groups;
  public AccountGroup group;
  public List<AccountGroupMember> members;
  public List<AccountGroupInclude> includes;
  public GroupReference ownerGroup;
  public boolean canModify;

  public void setAccounts(final AccountInfoCache c) {
    this.accounts = c;
  }

  public void setGroups(final GroupInfoCache c) {
    this.groups = c;
  }

  public void setGroup(final AccountGroup g) {
    this.group = g;
  }

  public void setMembers(final List<AccountGroupMember> m) {
    this.members = m;
  }

  public void setIncludes(final List<AccountGroupInclude> i) {
    this.includes = i;
  }

  public void setOwnerGroup(final GroupReference g) {
    this.ownerGroup = g;
  }

  public void setCanModify(boolean canModify) {
    this.canModify = canModify;
  }
}
