/*
 * Finds the project's tool whose serviceName is Gerrit, creating it when needed. get reads the
 * project's tool list through ShortTermOrcToolCache. A failed or missing response yields absent.
 * An empty or null list, or one with no Gerrit tool, leads to one createGerritTool call, whose
 * created tool is returned.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrcToolProvider implements Provider<Optional<OrcTools.OrcTool>> {
  private static final Logger LOG =
      LoggerFactory.getLogger(OrcToolProvider.class);
  private final ShortTermOrcToolCache cache;
  private final OrcRestApi orcApi;
  private final String projectPath;

  @Inject
  OrcToolProvider(ShortTermOrcToolCache cache, OrcRestApi orcApi,
      @Assisted String projectPath) {
    this.cache = cache;
    this.orcApi = orcApi;
    this.projectPath = projectPath;
  }

  /**
   * Provide Orchestrate `Gerrit` tool. If it does not exist create it.
   * @return the Orchestrate tool, or absent if it could not be obtained
   */
  @Override
  public Optional<OrcTools.OrcTool> get() {
    Response<OrcTools> response = cache.get(projectPath);
    // Logs the exception message when one is present, otherwise a fixed text, and returns without
    // trying to create a tool.
    if (response.isPayloadAbsentOrHasError()) {
      LOG.debug("Getting list of Orchestrate tools for project {} failed " +
          "with msg '{}'",
          projectPath,
          response.exception().isPresent() ?
              response.exception().get().get().getMessage()
              : "Object is missing");
      return Optional.absent();
    } else {
      OrcTools toolsResponse = response.payload().get();
      // A null list is treated like an empty one, so creation is tried directly without searching.
      if (toolsResponse.tools == null || toolsResponse.tools.isEmpty()) {
        Optional<OrcTools> createdTools = createGerritTool();
        if (!createdTools.isPresent()) {
          return Optional.absent();
        }
        // fromNullable covers a creation response whose JSON had no tool entry.
        return Optional.fromNullable(createdTools.get().createdTool);
      }
      Optional<OrcTools.OrcTool> tool = Iterables.tryFind(toolsResponse.tools,
          OrcTools.IS_GERRIT_TOOL);
      if (tool.isPresent()) {
        return tool;
      }
      Optional<OrcTools> createdTools = createGerritTool();
      if (!createdTools.isPresent()) {
        return Optional.absent();
      }
      return Optional.fromNullable(createdTools.get().createdTool);
    }
  }

  Optional<OrcTools> createGerritTool() {
    Response<OrcTools> response =
        orcApi.createOrcTool(projectPath,
            new OrcTools.OrcToolInput(OrcTools.GERRIT_TOOL, "Gerrit Activities"));
    // A failure is only logged; the payload is returned either way and may be absent, which get
    // turns into an absent tool.
    if (response.exception().isPresent()) {
      LOG.error("Creation of {} tool for project {} failed",
          OrcTools.GERRIT_TOOL, projectPath);
    }
    return response.payload();
  }

  interface Factory {
    OrcToolProvider create(String projectPath);
  }
}
