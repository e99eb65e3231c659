/*
 * Registers the plugin's REST views on project resources: GET and POST on notifications, POST on
 * transport and GET on suggest, each routed to its own view class, plus an assisted-inject
 * factory.
 */
package com.galroto.gerrit.rest;

import com.google.gerrit.extensions.restapi.RestApiModule;
import com.google.gerrit.server.project.ProjectResource;
import com.google.inject.assistedinject.FactoryModuleBuilder;

public class RestModule extends RestApiModule {

    @Override
    protected void configure() {
	install(new FactoryModuleBuilder().build(Functions.ToNotficationConfig.Factory.class));
	get(ProjectResource.PROJECT_KIND, "notifications").to(
	    GetNotificationConfig.class);
	post(ProjectResource.PROJECT_KIND,"notifications").to(PostNotificationConfig.class);
	post(ProjectResource.PROJECT_KIND, "transport").to(DeleteNotificationConfig.class);
	get(ProjectResource.PROJECT_KIND, "suggest").to(GetNotificationSuggestion.class); 
    }
}
