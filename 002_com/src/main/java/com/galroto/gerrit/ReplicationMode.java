/*
 * Three replication settings, MASTER, SLAVE or DISABLED, carrying no extra data.
 */
package com.galroto.gerrit;

public enum ReplicationMode {
  MASTER,
  SLAVE,
  DISABLED
}
