/*
 * Delivers notifications for one forum, fixed at creation, as forum posts. An event is dropped
 * unless the project's cached configuration has an entry for this forum with the matching switch
 * on. Push events go to a background script task that later calls back into call, while
 * history-protection events are composed and sent directly. Both routes end in send, which
 * truncates oversized text and then either opens a topic or replies in the topic this instance
 * opened earlier. If the forum is reported missing, its entry is removed from the project's
 * configuration as the site admin.
 */
package com.galroto.gerrit.transports.forum;

import com.galroto.ce.soap60.webservices.discussion.PostSoapDO;
import com.galroto.ce.soap60.webservices.discussion.PostSoapList;
import com.galroto.ce.soap60.webservices.discussion.PostSoapRow;
import com.galroto.ce.soap60.webservices.discussion.TopicSoapDO;
import com.galroto.gerrit.NotificationEvent;
import com.galroto.gerrit.NotificationTransport;
import com.galroto.gerrit.XmlUtil;
import com.galroto.gerrit.annotations.NotificationMaxSize;
import com.galroto.gerrit.config.Predicates;
import com.galroto.gerrit.config.ProjectForumNotificationConfig;
import com.galroto.gerrit.events.HistoryProtectionNotificationEvent;
import com.galroto.gerrit.events.PushNotificationEvent;
import com.galroto.gerrit.meta.TeamForgeNotifyConfig;
import com.galroto.gerrit.providers.SiteAdminUserProvider;
import com.galroto.gerrit.rest.NotificationConfigManager;
import com.galroto.gerrit.teamforge.DiscussionSoap;
import com.galroto.gerrit.teamforge.ExceptionWrapper;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.template.MessageComposer;
import com.galroto.gerrit.template.hp.HistoryGuardEmailComposer;
import com.galroto.gerrit.transports.forum.gitmultimail.MultiMailPythonTask;
import com.galroto.gerrit.transports.forum.gitmultimail.PythonDispatcher;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Collection;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamForgeForumNotificationTransport implements
	NotificationTransport, MultiMailPythonTask.Callback {

    private static final Logger LOG = LoggerFactory
	    .getLogger(TeamForgeForumNotificationTransport.class);

    public interface Factory {
	TeamForgeForumNotificationTransport create(String forumId);
    }

    private final DiscussionSoap discussionSoap;
    private final String forumId;
    private final PythonDispatcher interpreterThreadPool;
    private final HistoryGuardEmailComposer emailTransformer;
    private final SiteAdminUserProvider siteAdminUserProvider;
    private final NotificationConfigManager notificationConfigManager;
    private final ProjectForumNotificationConfig.Cache configCache;
    private final MultiMailPythonTask.Factory multiMailPythonTaskFactory;
    private final int maxMessageSize;
    private final String msgTruncatedMessage;
    /**
     * Id of the first post of the topic this instance created; null until a topic is created,
     * after which every send replies to it instead of opening a new topic.
     */
    private String parentPostId;

    @Inject
    TeamForgeForumNotificationTransport(
	    DiscussionSoap discussionSoap,
	    PythonDispatcher interpreterThreadPool,
	    HistoryGuardEmailComposer emailTransformer,
	    SiteAdminUserProvider siteAdminUserProvider,
	    @NotificationMaxSize int maxMessageSize,
	    NotificationConfigManager notificationConfigManager,
	    MultiMailPythonTask.Factory multiMailPythonTaskFactory,
	    @Assisted String forumId, ProjectForumNotificationConfig.Cache configCache) {
	this.multiMailPythonTaskFactory = multiMailPythonTaskFactory;
	this.forumId = forumId;
	this.discussionSoap = discussionSoap;
	this.maxMessageSize = maxMessageSize;
	this.emailTransformer = emailTransformer;
	this.siteAdminUserProvider = siteAdminUserProvider;
	this.interpreterThreadPool = interpreterThreadPool;
	this.notificationConfigManager = notificationConfigManager;
	this.configCache = configCache;
	msgTruncatedMessage = String
		.format("%n%nMessage exceeds size limit (%d bytes), the content was truncated.",
			maxMessageSize);
    }

    @Override
    public void process(NotificationEvent event) {
	// Configuration is read from the cache on each event rather than kept in the instance.
	ProjectForumNotificationConfig notificationConfig = configCache.get(new Project.NameKey(event.getProject()));
	Optional<TeamForgeNotifyConfig.Config> forumConfig = Iterables.tryFind(notificationConfig.getConfigs(), Predicates.forumConfig(forumId));
	if (!forumConfig.isPresent()) {
	  return;
	}
	// Events of any other type are ignored.
	if (event instanceof PushNotificationEvent) {
	    processPushEvent((PushNotificationEvent) event, forumConfig.get());
	} else if (event instanceof HistoryProtectionNotificationEvent) {
	    processHistoryProtectionEvent(
		    (HistoryProtectionNotificationEvent) event, forumConfig.get());
	}
    }

    /**
     * Invoked by the script task with the composed subject and body; text that is empty after
     * trimming and escaping is logged and reported as true, the same as a successful send.
     */
    @Override
    public boolean call(String project, String subject, String msg) {
	// Escaping happens before send measures the length, so the size limit applies to the escaped
	// text.
	msg = XmlUtil.escape(msg.trim());
	subject = XmlUtil.escape(subject.trim());
	if (subject.isEmpty() || msg.isEmpty()) {
	    LOG.error("Empty subject or message!");
	    return true;
	}
	return send(project, subject, msg);
    }

    private void processHistoryProtectionEvent(
	    HistoryProtectionNotificationEvent event, TeamForgeNotifyConfig.Config config) {
	if (!config.isHistoryProtection()) {
	    return;
	}
	final String project = event.getProject();
	Optional<MessageComposer.Message> emailData = emailTransformer.compose(event
		.getEmailData());
	if (emailData.isPresent()) {
	    send(project, emailData.get().subject, emailData.get().content);
	    return;
	}
	LOG.info(
		"Notification data {} was formatted to empty body - notification will not be sent to the forum {}",
		event, forumId);
    }

    private void processPushEvent(PushNotificationEvent event, TeamForgeNotifyConfig.Config config) {
	if (!config.isRefUpdates()) {
	  return;
	}
	// The task runs on the dispatcher and reports back through call on this object.
	MultiMailPythonTask task = multiMailPythonTaskFactory
		.create(event, this);
	interpreterThreadPool.dispatch(task);
    }

    /**
     * Synchronized so that concurrent callers read and set parentPostId one at a time. Example
     * with a limit of 10: "aaaaaaa&amp;b" is cut to "aaaaaaa&am"; the tail from the last
     * ampersand, "&am", looks like a partial entity, so it is dropped to leave "aaaaaaa", and the
     * notice is then appended, so the final text is longer than the limit.
     */
    private synchronized boolean send(String project, String subject, String msg) {
	if (msg.length() > maxMessageSize) {
	    msg = msg.substring(0, maxMessageSize);
	    int amp = msg.lastIndexOf('&');
	    // A complete entity such as "&amp;" keeps its ";" and fails this pattern, so it is left
	    // intact.
	    if (amp >= 0 && msg.substring(amp).matches("&#?\\w*")) {
		msg = msg.substring(0, amp);
	    }
	    msg = msg + msgTruncatedMessage;
	}
	if (parentPostId != null) {
	    return createPost(subject, msg);
	} else {
	    return createTopic(project, subject, msg);
	}
    }

    private boolean createPost(String subject, String msg) {
	Response<PostSoapDO> response = discussionSoap.createPost2(parentPostId,
		subject, msg, null, null);

	// Only a response reported as missing counts as failure; every other outcome returns true.
	return !(response.isMissing());
    }

    /**
     * 
     * @param project
     *            used to provide that we can remove forum from configuration if
     *            it isn't exists
     */
    private boolean createTopic(final String project, String subject, String msg) {
	Response<?> resp = discussionSoap.createTopic2(forumId, subject, msg,
		null, null);

	if (resp.payload().isPresent()) {
	    TopicSoapDO topic = (TopicSoapDO) resp.payload().get();
	    // The new topic's post list is fetched to get its first post, which becomes the parent for
	    // later replies; if the list is absent, parentPostId stays null and the next send opens
	    // another topic.
	    Response<PostSoapList> postList = discussionSoap.getPostList(topic
		    .getId());
	    if (postList.payload().isPresent()) {
		PostSoapRow postSoapRow = postList.payload().get()
			.getDataRows()[0];
		parentPostId = postSoapRow.getId();
	    }
	} else {
	    // A missing forum is pruned from the configuration and reported as false; any other
	    // failure, logged or not, still returns true.
	    if (resp.isMissing()) {
		removeFromConfiguration(project);
		return false;
	    } else if (resp.exception().isPresent()) {
		ExceptionWrapper wrapper = resp.exception().get();
		String logMsg = String
			.format("Failed send notification to TeamForge Discussion (%s) about refs update in project",
				forumId);
		LOG.error(logMsg, wrapper.get());
	    }
	}
	return true;
    }

    /**
     * Logs the removal and asks the config manager, acting as the site admin user, to rewrite the
     * project's forum entries.
     */
    private void removeFromConfiguration(String project) {
	String msg = String
		.format("Forum %s was removed in TeamForge. Also removing it from Gerrit project %s configuration",
			forumId, project);
	LOG.info(msg);
	notificationConfigManager.performModification(
		siteAdminUserProvider.get(), project, msg,
		new NotificationConfigManager.ModifyAction() {

		    @Override
		    public Collection<TeamForgeNotifyConfig.Config> doAction(
			    Collection<TeamForgeNotifyConfig.Config> config,
			    TeamForgeNotifyConfig.Config input) {
			// Works on a copy in a hash set, so the returned collection drops every entry with
			// this forum id and does not keep the original order.
			HashSet<TeamForgeNotifyConfig.Config> mutated = Sets
				.newHashSet(config);
			Iterables.removeIf(mutated,
				new Predicate<TeamForgeNotifyConfig.Config>() {

				    @Override
				    public boolean apply(
					    TeamForgeNotifyConfig.Config input) {
					return forumId.equals(input.getId());
				    }
				});
			return mutated;
		    }
		});
    }
}
