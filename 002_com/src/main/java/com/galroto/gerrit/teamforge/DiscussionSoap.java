/*
 * Exposes four TeamForge discussion operations (create topic, create post, list forums, list
 * posts) as methods that return Response objects. Each method wraps its SOAP call in an anonymous
 * RemoteCallable and passes it to doRemoteCall from AbstractRemote. The callable receives a stub
 * and a session id, and it sends the session as the first SOAP argument. The constructor passes
 * the stub pool, the session provider, the synchronizer, the nested ensurer and a retry limit to
 * the superclass.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.cemain.AttachmentSoapDO;
import com.galroto.ce.soap60.webservices.discussion.Forum2SoapList;
import com.galroto.ce.soap60.webservices.discussion.ForumSoapList;
import com.galroto.ce.soap60.webservices.discussion.IDiscussionAppSoap;
import com.galroto.ce.soap60.webservices.discussion.PostSoapDO;
import com.galroto.ce.soap60.webservices.discussion.PostSoapList;
import com.galroto.ce.soap60.webservices.discussion.TopicSoapDO;
import com.galroto.gerrit.annotations.MaximumRemoteCallRetry;
import com.galroto.gerrit.annotations.ReconnectInterval;
import com.google.gerrit.common.auth.AuthException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.rmi.RemoteException;

/**
 * The wrapper class around the TeamForge DiscussionApp SOAP service.
 *
 */
@Singleton
public class DiscussionSoap extends AbstractRemote<IDiscussionAppSoap> {

  @Inject
  DiscussionSoap(
      DiscussionSoapPool discussSoap,
      DiscussionAppEnsurer appEnsurer,
      TeamForgeSessionIdProvider provider,
      RemoteAccessSynchronizer synchronizer,
      @MaximumRemoteCallRetry int maxRetryCount)
  throws AuthException {
    // The ensurer comes fourth here, after the synchronizer, even though it is second in this
    // constructor's parameter list, because that is the superclass constructor's order.
    super(discussSoap, provider, synchronizer, appEnsurer, maxRetryCount);
  }

  /**
   * Creates a topic in the given forum and forwards the attachments and ccRecipients exactly as
   * given.
   */
  public Response<TopicSoapDO> createTopic2(final String forumId,
      final String title, final String message,
      final AttachmentSoapDO[] attachments, final String ccRecipients) {
    return doRemoteCall(new RemoteCallable<IDiscussionAppSoap, TopicSoapDO>() {

      @Override
      public TopicSoapDO call(IDiscussionAppSoap discussSoap, String teamForgeSession)
          throws RemoteException {
        return discussSoap.createTopic2(teamForgeSession, forumId, title,
            message, attachments, ccRecipients);
      }

      @Override
      public String name() {
        // The label shows only the forum id and the attachment count; title, message and cc
        // recipients become fixed placeholders. For example, forum f1 with two attachments gives
        // createTopic2(f1, *title-is-hidden*, *message-is-hidden*, Attachments: 2,
        // *cc-recipients-is-hidden*).
        int attachmentCount = countAttachments(attachments);
        return String.format("createTopic2(%s, *title-is-hidden*, " +
            "*message-is-hidden*, Attachments: %d, *cc-recipients-is-hidden*)",
            forumId, attachmentCount);
      }
    });
  }

  /**
   * Adds a reply under parentPostId, using the same argument order as createTopic2.
   */
  public Response<PostSoapDO> createPost2(final String parentPostId,
      final String title, final String message,
      final AttachmentSoapDO[] attachments, final String ccRecipients) {
    return doRemoteCall(new RemoteCallable<IDiscussionAppSoap, PostSoapDO>() {

      @Override
      public PostSoapDO call(IDiscussionAppSoap discussSoap, String teamForgeSession)
          throws RemoteException {
        return discussSoap.createPost2(teamForgeSession, parentPostId, title,
            message, attachments, ccRecipients);
      }

      @Override
      public String name() {
        // This uses the same hiding scheme as the topic label, but the id shown is the parent post
        // id.
        int attachmentCount = countAttachments(attachments);
        return String.format("createPost2(%s, *title-is-hidden*, " +
            "*message-is-hidden*, Attachments: %d, *cc-recipients-is-hidden*)",
            parentPostId, attachmentCount);
      }
    });
  }

  /**
   * Lists the forums of one project; unlike the create calls, the label shows its single id in
   * full.
   */
  public Response<Forum2SoapList> getForumList2(final String projectId) {
    return doRemoteCall(new RemoteCallable<IDiscussionAppSoap, Forum2SoapList>() {

      @Override
      public Forum2SoapList call(IDiscussionAppSoap discussSoap, String teamForgeSession)
          throws RemoteException {
        return discussSoap.getForumList2(teamForgeSession, projectId);
      }

      @Override
      public String name() {
        return String.format("getForumList2(%s)", projectId);
      }
    });
  }

  /**
   * Lists the posts of a topic, and the topic id appears in the label.
   */
  public Response<PostSoapList> getPostList(final String topicId) {
    return doRemoteCall(new RemoteCallable<IDiscussionAppSoap, PostSoapList>() {

      @Override
      public PostSoapList call(IDiscussionAppSoap discussSoap, String teamForgeSession)
          throws RemoteException {
        return discussSoap.getPostList(teamForgeSession, topicId);
      }

      @Override
      public String name() {
        return String.format("getPostList(%s)", topicId);
      }
    });
  }

  /**
   * Lets the labels handle a missing array, so null counts as 0 and an array of three counts as 3.
   */
  private int countAttachments(AttachmentSoapDO[] attachments) {
    return attachments == null ? 0 : attachments.length;
  }

  /**
   * This is the probe object handed to the superclass. Its call sends a getForumList request with
   * a fixed project id, and its name describes the request as a connection check.
   */
  private static class DiscussionAppEnsurer extends SoapAppConnectionEnsurer<IDiscussionAppSoap, ForumSoapList> {

    @Inject
    DiscussionAppEnsurer(SharedTeamForgeStatus sharedStatus,
                         TeamForgeSessionIdProvider provider,
                         RemoteAccessSynchronizer synchronizer,
                         @ReconnectInterval long reconnectInterval) {
      super(sharedStatus, provider, synchronizer, reconnectInterval);
    }

    @Override
    public ForumSoapList call(IDiscussionAppSoap discussSoap, String teamForgeSession)
        throws RemoteException {
      // The project id is a fixed literal, and this method returns the forum list without
      // inspecting it.
      return discussSoap.getForumList(teamForgeSession, "proj1001");
    }

    @Override
    public String name() {
      return "Discussion app ensurer (uses getForumList(proj1001) call to ensure connection)";
    }

    /**
     * Declares that this probe needs a session id when it is called.
     */
    @Override
    public boolean requireSession() {
      return true;
    }
  }
}
