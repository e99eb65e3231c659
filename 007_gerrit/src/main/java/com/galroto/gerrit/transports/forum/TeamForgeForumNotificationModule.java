/*
 * Wires the forum transport into the plugin: it pulls in the API and mail-script modules, builds
 * the assisted factory for per-forum transports, and adds the forum transport factory and name
 * suggester to the plugin's dynamic sets.
 */
package com.galroto.gerrit.transports.forum;

import com.galroto.gerrit.NotificationTransportFactory;
import com.galroto.gerrit.NotificationTransportNameSuggester;
import com.galroto.gerrit.TeamForgeApiModule;
import com.galroto.gerrit.transports.forum.gitmultimail.GitMultiMailModule;
import com.google.gerrit.extensions.config.FactoryModule;
import com.google.gerrit.extensions.registration.DynamicSet;

public class TeamForgeForumNotificationModule extends FactoryModule {

    @Override
    protected void configure() {
	install(new TeamForgeApiModule());
	install(new GitMultiMailModule());
	// Lets TeamForgeForumNotificationTransportFactory create one transport per forum id while
	// injecting everything else.
	factory(TeamForgeForumNotificationTransport.Factory.class);
	DynamicSet.bind(binder(), NotificationTransportFactory.class).to(
		TeamForgeForumNotificationTransportFactory.class);
	DynamicSet.bind(binder(), NotificationTransportNameSuggester.class).to(
		TeamForgeForumNotificationTransportNameSuggester.class);
    }

}
