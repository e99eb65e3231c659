package com.galroto.gerrit.teamforge.listeners;

import java.io.Serializable;

/**
 * Element type of the ScmListener's role paths list; no caller reads a member.
 */
public class RolePathsListDO implements Serializable {
	private static final long serialVersionUID = 1L;
}
