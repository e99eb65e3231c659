/*
 * Loads the dashboards metadata for a Gerrit project by chaining three injected helpers. The name
 * provider turns the TeamForge project name and path into the dashboards config name. The update
 * provider opens an update for that project as the site admin. The reader then parses the stored
 * config through that update, and the config and update are returned together in one
 * DashboardsMeta.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.meta.DashboardsConfig;
import com.galroto.gerrit.meta.DashboardsMeta;
import com.galroto.gerrit.meta.DashboardsMetaConfig;
import com.galroto.gerrit.meta.DashboardsMetaConfigUpdate;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.errors.RepositoryNotFoundException;

@Singleton
public class DashboardsMetaProvider {

  private final ReadDashboardsMeta metaReader;

  private final DashboardsMetaConfigUpdateProvider updateProvider;

  private final DashboardProjectNameProvider nameProvider;

  @Singleton
  static class ReadDashboardsMeta {

    private final DashboardsMetaConfig.Factory factory;

    @Inject
    ReadDashboardsMeta(DashboardsMetaConfig.Factory factory) {
      this.factory = factory;
    }

    public DashboardsMetaConfig read(DashboardsMetaConfigUpdate update)
        throws IOException, ConfigInvalidException {
      return DashboardsMetaConfig.read(factory, update);
    }
  }


  @Inject
  DashboardsMetaProvider(ReadDashboardsMeta metaReader,
                         DashboardsMetaConfigUpdateProvider updateProvider,
                         DashboardProjectNameProvider nameProvider) {
    this.metaReader = metaReader;
    this.updateProvider = updateProvider;
    this.nameProvider = nameProvider;
  }

  public DashboardsMeta get(String gerritProjectName,
                            String tfProjectName,
                            String path)
      throws RepositoryNotFoundException, IOException, ConfigInvalidException {
    Project.NameKey nameKey = new Project.NameKey(gerritProjectName);
    DashboardsConfig config = new DashboardsConfig(nameKey, nameProvider.get(tfProjectName, path));
    DashboardsMetaConfigUpdate update = updateProvider.get(nameKey, config);
    // Reading needs the update from the previous step, so the update must be created first. The
    // same update object is then kept in the result rather than opening a second one.
    DashboardsMetaConfig metaConfig = metaReader.read(update);
    return new DashboardsMeta(metaConfig, update);
  }
}
