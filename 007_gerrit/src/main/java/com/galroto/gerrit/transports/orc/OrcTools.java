/*
 * Gson target for Orc tool responses, either a list under tools or one created tool under the key
 * tool. Also holds the request body used to create a tool and the predicate that picks the Gerrit
 * tool.
 */
package com.galroto.gerrit.transports.orc;

import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * This object is a wrapper for a list of tools required to parse the json
 * response
 */
public class OrcTools {
  static final String GERRIT_TOOL = "Gerrit";
  /**
   * Null-safe and case-sensitive: only a serviceName exactly equal to Gerrit matches.
   */
  static final Predicate<OrcTool> IS_GERRIT_TOOL = new Predicate<OrcTool>() {
    @Override
    public boolean apply(OrcTool input) {
      return input != null && GERRIT_TOOL.equals(input.serviceName);
    }
  };

  public List<OrcTool> tools;
  @SerializedName("tool")
  public OrcTool createdTool;

  static class OrcToolInput {
    public final String serviceName;
    public final String name;

    OrcToolInput(String serviceName, String name) {
      this.serviceName = serviceName;
      this.name = name;
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("serviceName", serviceName)
          .add("name", name)
          .toString();
    }
  }

  static class OrcTool {
    public String id;
    public String name;
    public String serviceName;
    public String projectId;
    public boolean active;
    public List<String> source_ids;

    /**
     * source_ids is left out of this output.
     */
    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("id", id)
          .add("name", name)
          .add("serviceName", serviceName)
          .add("projectId", projectId)
          .add("active", active)
          .toString();
    }
  }
}
