package com.galroto.ce.soap60.webservices.discussion;

import com.galroto.ce.soap60.webservices.cemain.AttachmentSoapDO;

import java.rmi.RemoteException;

/*
 * Stand-in for a TeamForge SOAP SDK client interface (stubs/teamforge-sdk): the operations the
 * project calls. ClientSoapStubFactory hands out a client that sends them to the stand-in server.
 */
public interface IDiscussionAppSoap {
  TopicSoapDO createTopic2(String sessionId, String forumId, String title, String message,
      AttachmentSoapDO[] attachments, String ccRecipients) throws RemoteException;

  PostSoapDO createPost2(String sessionId, String parentPostId, String title, String message,
      AttachmentSoapDO[] attachments, String ccRecipients) throws RemoteException;

  ForumSoapList getForumList(String sessionId, String projectId) throws RemoteException;

  Forum2SoapList getForumList2(String sessionId, String projectId) throws RemoteException;

  PostSoapList getPostList(String sessionId, String topicId) throws RemoteException;
}
