/*
 * TeamForge stand-in (stubs/teamforge): the DiscussionApp service
 * (ce-soap60/services/DiscussionApp): a project's forums, and topics and posts kept in the state.
 */
package standin.teamforge;

import com.galroto.ce.soap60.fault.IllegalArgumentFault;
import com.galroto.ce.soap60.fault.InvalidSessionFault;
import com.galroto.ce.soap60.fault.NoSuchObjectFault;
import com.galroto.ce.soap60.fault.PermissionDeniedFault;
import com.galroto.ce.soap60.webservices.cemain.AttachmentSoapDO;
import com.galroto.ce.soap60.webservices.discussion.Forum2SoapList;
import com.galroto.ce.soap60.webservices.discussion.Forum2SoapRow;
import com.galroto.ce.soap60.webservices.discussion.ForumSoapList;
import com.galroto.ce.soap60.webservices.discussion.IDiscussionAppSoap;
import com.galroto.ce.soap60.webservices.discussion.PostSoapDO;
import com.galroto.ce.soap60.webservices.discussion.PostSoapList;
import com.galroto.ce.soap60.webservices.discussion.PostSoapRow;
import com.galroto.ce.soap60.webservices.discussion.TopicSoapDO;

import java.util.ArrayList;
import java.util.List;

public class DiscussionAppService extends SoapService implements IDiscussionAppSoap {
  DiscussionAppService(State state, Sessions sessions) {
    super(state, sessions);
  }

  /** Opens a topic whose first post carries the message. */
  @Override
  public TopicSoapDO createTopic2(String sessionId, String forumId, String title, String message,
      AttachmentSoapDO[] attachments, String ccRecipients) throws InvalidSessionFault,
      NoSuchObjectFault, PermissionDeniedFault, IllegalArgumentFault {
    State.User user = caller(sessionId);
    State.Forum forum = found(forumId == null ? null : state.forum(forumId), "forum", forumId);
    mayPost(user, forum.projectId);
    require(title != null && !title.trim().isEmpty(), "A topic needs a title");
    State.Topic topic = new State.Topic();
    topic.id = state.newId("topc");
    topic.title = title;
    topic.createdBy = user.username;
    // The attachments argument is never read, so the topic's first post carries none, unlike the
    // real service, which stores the given attachments with the post.
    topic.posts.add(post(null, title, message, user, ccRecipients));
    forum.topics.add(topic);
    TopicSoapDO result = new TopicSoapDO();
    result.setId(topic.id);
    result.setTitle(topic.title);
    return result;
  }

  @Override
  public PostSoapDO createPost2(String sessionId, String parentPostId, String title,
      String message, AttachmentSoapDO[] attachments, String ccRecipients)
      throws InvalidSessionFault, NoSuchObjectFault, PermissionDeniedFault {
    State.User user = caller(sessionId);
    State.Topic topic = found(parentPostId == null ? null : state.topicOfPost(parentPostId),
        "post", parentPostId);
    for (State.Forum f : state.forums) {
      if (f.topics.contains(topic)) {
        mayPost(user, f.projectId);
      }
    }
    // Attachments are ignored here too, where the real service would store them with the reply.
    State.Post post = post(parentPostId, title, message, user, ccRecipients);
    topic.posts.add(post);
    PostSoapDO result = new PostSoapDO();
    result.setId(post.id);
    result.setTopicId(topic.id);
    return result;
  }

  /** The older list, which the project only uses to see the service answer. */
  @Override
  public ForumSoapList getForumList(String sessionId, String projectId)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    forums(projectId);
    // Always answers an empty list, whatever forums the project has, unlike the real service,
    // which returns them; only the session check and the project lookup take effect.
    return new ForumSoapList();
  }

  @Override
  public Forum2SoapList getForumList2(String sessionId, String projectId)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    List<Forum2SoapRow> rows = new ArrayList<>();
    for (State.Forum f : forums(projectId)) {
      Forum2SoapRow row = new Forum2SoapRow();
      row.setId(f.id);
      row.setTitle(f.title);
      row.setProjectId(f.projectId);
      rows.add(row);
    }
    Forum2SoapList list = new Forum2SoapList();
    list.setDataRows(rows.toArray(new Forum2SoapRow[0]));
    return list;
  }

  /** The topic's posts in the order they were written; the first one opened the topic. */
  @Override
  public PostSoapList getPostList(String sessionId, String topicId) throws InvalidSessionFault,
      NoSuchObjectFault {
    caller(sessionId);
    State.Topic topic = found(topicId == null ? null : state.topic(topicId), "topic", topicId);
    List<PostSoapRow> rows = new ArrayList<>();
    for (State.Post p : topic.posts) {
      PostSoapRow row = new PostSoapRow();
      row.setId(p.id);
      row.setTopicId(topic.id);
      row.setParentPostId(p.parentPostId);
      row.setTitle(p.title);
      row.setMessage(p.message);
      row.setCreatedBy(p.createdBy);
      rows.add(row);
    }
    PostSoapList list = new PostSoapList();
    list.setDataRows(rows.toArray(new PostSoapRow[0]));
    return list;
  }

  private List<State.Forum> forums(String projectId) throws NoSuchObjectFault {
    project(projectId);
    List<State.Forum> result = new ArrayList<>();
    for (State.Forum f : state.forums) {
      if (projectId.equals(f.projectId)) {
        result.add(f);
      }
    }
    return result;
  }

  /** Site administrators, and members of an unlocked project, may post. */
  private void mayPost(State.User user, String projectId) throws NoSuchObjectFault,
      PermissionDeniedFault {
    State.Project project = project(projectId);
    if (!user.superUser && (project.locked
        || !state.memberProjects(user.username).contains(project))) {
      throw new PermissionDeniedFault("Permission denied: " + user.username
          + " may not post in project " + projectId);
    }
  }

  private State.Post post(String parentPostId, String title, String message, State.User user,
      String ccRecipients) {
    State.Post post = new State.Post();
    post.id = state.newId("post");
    post.parentPostId = parentPostId;
    post.title = title;
    post.message = message;
    post.createdBy = user.username;
    post.ccRecipients = ccRecipients;
    return post;
  }
}
