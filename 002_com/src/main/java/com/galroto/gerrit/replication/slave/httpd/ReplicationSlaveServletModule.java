/*
 * Configures the slave's HTTP endpoints by installing the shared and slave service bindings and
 * then mapping each REST refresh URL to the servlet that handles it. Per-item URLs use a "*"
 * wildcard in place of the identifier.
 */
package com.galroto.gerrit.replication.slave.httpd;

import com.galroto.gerrit.RestApiUrls;
import com.galroto.gerrit.httpd.HttpdServletModule;
import com.galroto.gerrit.replication.slave.services.SlaveServiceModule;
import com.galroto.gerrit.replication.slave.servlets.RefreshSlaveProjectsServlet;
import com.galroto.gerrit.services.ServiceModule;
import com.galroto.gerrit.servlets.FullSyncServlet;
import com.galroto.gerrit.servlets.RefreshRoleServlet;
import com.galroto.gerrit.servlets.RefreshSshKeysServlet;
import com.galroto.gerrit.servlets.RefreshUserGroupServlet;
import com.galroto.gerrit.servlets.RefreshUserServlet;
import com.galroto.gerrit.servlets.StatusServlet;

/**
 * Maps Slave API calls to the servlets which implement them.
 */
public class ReplicationSlaveServletModule extends HttpdServletModule {

  @Override
  protected void bindServlets() {
    // services
    install(new ServiceModule());
    // Supplies the slave's own FullSyncService binding and the SlaveProjectsRefresh factory, which
    // are layered on top of the shared ServiceModule bindings.
    install(new SlaveServiceModule());

    // requests
    serve(RestApiUrls.getStatusUrl()).with(StatusServlet.class);
    serve(RestApiUrls.getFullRefreshUrl()).with(FullSyncServlet.class);
    serve(RestApiUrls.getUserRefreshUrl("*")).with(RefreshUserServlet.class);
    serve(RestApiUrls.getUserGroupRefreshUrl("*")).
        with(RefreshUserGroupServlet.class);
    serve(RestApiUrls.getProjectRolesRefreshUrl("*")).
        with(RefreshRoleServlet.class);
    serve(RestApiUrls.getSlaveProjectsRefreshUrl()).
        with(RefreshSlaveProjectsServlet.class);
    // Uses serveRegex, so the ".*" passed in is read as a regular expression matching any user
    // segment, not as a servlet wildcard pattern.
    serveRegex(RestApiUrls.getUserKeySyncUrl(".*")).
        with(RefreshSshKeysServlet.class);
  }

}
