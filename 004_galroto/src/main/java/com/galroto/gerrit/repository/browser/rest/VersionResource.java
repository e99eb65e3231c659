/*
 * Serves the API version list and a redirect to the API documentation viewer. The version list is
 * built once in a static block and shared by every request. The redirect target is computed once
 * per instance in the constructor from the TeamForge URL, Gerrit's canonical web URL and the
 * plugin name.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.galroto.gerrit.repository.browser.model.Link;
import com.galroto.gerrit.repository.browser.model.Version;
import com.galroto.gerrit.repository.browser.model.Versions;
import com.google.gerrit.extensions.annotations.PluginName;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.inject.Inject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api("Versions")
@Path("/")
public class VersionResource {
  public static final String PATH = "/";
  public static final String PATH_DOCUMENTATION = "documentation";
  /**
   * Holds one entry, version 2, not deprecated, with a self link to /git/api; getVersions returns
   * this same instance every time.
   */
  static final Versions versions = new Versions();

  static {
    List<Version> versionList = new ArrayList<Version>();
    Version version = new Version();
    version.setVersionNumber(Integer.parseInt("2"));
    version.setDeprecated(false);
    versionList.add(version);
    versions.setItems(versionList);
    versions.get_links().setSelf(new Link("/git/api"));
  }

  private static final Logger LOG = LoggerFactory.getLogger(VersionResource.class);
  private final URI documentationRedirectUrl;

  @Inject
  protected VersionResource(@TeamForgeUrl String tfUrl, @CanonicalWebUrl String canonicalWebUrl, @PluginName String pluginName) {
    try {
      // Ensures exactly one slash before "plugins/" when the canonical URL lacks a trailing slash.
      String gerritUrl = canonicalWebUrl.endsWith("/") ? canonicalWebUrl : canonicalWebUrl + "/";
      // The Swagger JSON location is embedded in the query string after url=, pointing at this
      // plugin's Documentation/swagger/swagger.json under Gerrit.
      documentationRedirectUrl = new URI(tfUrl + "/apidoc/swagger?url=" + gerritUrl + "plugins/"
          + pluginName + "/Documentation/swagger/swagger.json");
    } catch (URISyntaxException e) {
      LOG.error("Getting documentation redirect URL failed.", e);
      // A malformed combined URL is logged and rethrown unchecked, so constructing the resource
      // fails rather than leaving the redirect field unset.
      throw new RuntimeException(e);
    }
  }

  @GET
  @ApiOperation("Gets API version list")
  @Produces({ MediaType.APPLICATION_JSON, "application/x-javascript" })
  public Versions getVersions() {
    return versions;
  }
  
  @GET
  @ApiOperation("Gets this documentation")
  @Produces({ "application/x-www-form-urlencoded" })
  @Path(PATH_DOCUMENTATION)
  public javax.ws.rs.core.Response getDocumentation() {
    // Answers with 303 See Other to the URI built in the constructor.
    return javax.ws.rs.core.Response.seeOther(documentationRedirectUrl).build();
  }
}
