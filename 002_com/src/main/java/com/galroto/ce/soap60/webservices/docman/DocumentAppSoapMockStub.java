/*
 * Simulates the document SOAP application for tests, with no server behind it. Each prepare method
 * stores a canned result through addSimulatedResult, under the operation name and an argument
 * array with primitives boxed. The matching call method rebuilds the same name and array, fetches
 * the result with simulateCall, and turns it into a return value or a throw. A stored Exception is
 * thrown rather than returned, and a null lookup becomes StubNotFoundException. Void operations
 * accept only the marker string "void", so a test must run the prepare method before the call it
 * feeds.
 */
package com.galroto.ce.soap60.webservices.docman;

import com.galroto.ce.soap60.types.SoapFilter;
import com.galroto.ce.soap60.webservices.ClientSoapMockStub;
import com.vasoftware.sf.server.services.docman.DocumentDO;
import com.vasoftware.sf.server.services.docman.DocumentList;
import com.vasoftware.sf.server.types.ItemPath;
import com.vasoftware.sf.server.types.ObjectKey;
import com.vasoftware.sf.server.types.UserSessionKey;

import java.rmi.RemoteException;
import java.rmi.StubNotFoundException;
import java.util.Date;
import java.util.List;

/**
 * Mocked stub for the document SOAP application. Each call returns the simulated result registered
 * for it through the matching prepare method; void calls expect the marker "void".
 */
public class DocumentAppSoapMockStub extends ClientSoapMockStub implements IDocumentAppSoap {
  /**
   * Passes the WSDL address unchanged to ClientSoapMockStub. This constructor registers no
   * results, so every operation needs its prepare method to run before the call.
   */
  public DocumentAppSoapMockStub(String clientWSDLAddress) {
    super(clientWSDLAddress);
  }


  /**
   * Registers returnValue under "getDocumentFolderList" with the three-slot key the call rebuilds,
   * with recursive boxed through Boolean.valueOf. Because returnValue is typed Object, a test can
   * pass a DocumentFolderSoapList to be returned or an Exception to be thrown.
   */
  public void prepareGetDocumentFolderList(String session, String id, boolean recursive, Object returnValue) {
    addSimulatedResult("getDocumentFolderList", new Object[] { session, id, Boolean.valueOf(recursive) }, returnValue);
  }


  public DocumentFolderSoapList getDocumentFolderList(String session, String id, boolean recursive) throws java.rmi.RemoteException{
    // The key must match the prepared one slot by slot and in order. Boolean.valueOf(true) yields
    // Boolean.TRUE on both sides, so the recursive flag compares the same way it was stored.
    Object response= simulateCall("getDocumentFolderList", new Object[] { session, id, Boolean.valueOf(recursive) });
    // A stored Exception is the way tests simulate server faults. It is thrown here instead of
    // being cast to the return type.
    if (response instanceof Exception) {
      // RemoteException is the only checked exception the method declares, so it and its
      // subclasses are rethrown as they are.
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      // Unchecked exceptions need no declaration and pass through unchanged.
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      // Any other checked exception cannot leave this method as it is, so it is wrapped. For
      // example, a prepared IOException reaches the caller as a RuntimeException with message
      // "Invalid exception" whose getCause() is that IOException.
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      // A null result is treated as "nothing prepared". StubNotFoundException extends
      // RemoteException, so callers that catch RemoteException also catch a missing preparation.
      throw new StubNotFoundException("getDocumentFolderList");
    }
    // If the prepared object has another type, for example a DocumentSoapList, this cast throws
    // ClassCastException instead of returning.
    return (DocumentFolderSoapList) response;
  }


  /**
   * A void operation has no value to hand back, so success is recorded as the marker string
   * "void". setDocumentFolderData checks for exactly that marker.
   */
  public void prepareSetDocumentFolderData(String session, DocumentFolderSoapDO data) {
    Object response = "void";
    addSimulatedResult("setDocumentFolderData", new Object[] { session, data }, response);
  }
  /**
   * Stores the exception in place of the marker, so the matching call throws it under the same
   * rethrow-or-wrap rules as the value-returning calls.
   */
  public void prepareSetDocumentFolderData(String session, DocumentFolderSoapDO data, Exception exception) {
    addSimulatedResult("setDocumentFolderData", new Object[] { session, data }, exception);
  }


  /**
   * Completes normally only when the stored result equals "void". An exception result is thrown,
   * and a null or any other object becomes StubNotFoundException.
   */
  public void setDocumentFolderData(String session, DocumentFolderSoapDO data) throws java.rmi.RemoteException{
    Object response= simulateCall("setDocumentFolderData", new Object[] { session, data });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("setDocumentFolderData");
    }
    else if (!"void".equals(response)){
      throw new StubNotFoundException("setDocumentFolderData");
    }
  }


  /**
   * Two-slot key of session and folder id. The returnValue becomes the DocumentFolderSoapDO handed
   * back, or is thrown if it is an Exception.
   */
  public void prepareGetDocumentFolderData(String session, String id, Object returnValue) {
    addSimulatedResult("getDocumentFolderData", new Object[] { session, id }, returnValue);
  }


  /**
   * Follows the same lookup order as the other calls: the exception check first, then null, then
   * the cast. A null result therefore never reaches the cast.
   */
  public DocumentFolderSoapDO getDocumentFolderData(String session, String id) throws java.rmi.RemoteException{
    Object response= simulateCall("getDocumentFolderData", new Object[] { session, id });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("getDocumentFolderData");
    }
    return (DocumentFolderSoapDO) response;
  }


  /**
   * Keyed only by session and username, so a test needs one preparation per username it queries.
   */
  public void prepareGetAssignedDocumentReviewList(String session, String username, Object returnValue) {
    addSimulatedResult("getAssignedDocumentReviewList", new Object[] { session, username }, returnValue);
  }


  /**
   * Returns the prepared DocumentReviewSoapList. A value prepared for another review call under a
   * different name is not found here.
   */
  public DocumentReviewSoapList getAssignedDocumentReviewList(String session, String username) throws java.rmi.RemoteException{
    Object response= simulateCall("getAssignedDocumentReviewList", new Object[] { session, username });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("getAssignedDocumentReviewList");
    }
    return (DocumentReviewSoapList) response;
  }


  /**
   * The filters array occupies a single slot of the key. A null filters argument becomes a null
   * element, not an empty array.
   */
  public void prepareGetDocumentReviewList(String session, String containerId, SoapFilter[] filters, Object returnValue) {
    addSimulatedResult("getDocumentReviewList", new Object[] { session, containerId, filters }, returnValue);
  }


  /**
   * Rebuilds the three-slot key (session, containerId, filters) in the same order as
   * prepareGetDocumentReviewList.
   */
  public DocumentReviewSoapList getDocumentReviewList(String session, String containerId, SoapFilter[] filters) throws java.rmi.RemoteException{
    Object response= simulateCall("getDocumentReviewList", new Object[] { session, containerId, filters });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("getDocumentReviewList");
    }
    return (DocumentReviewSoapList) response;
  }


  /**
   * The nine values are stored in parameter order, with documentVersion boxed by new Integer and
   * attachDocument by Boolean.valueOf. createReview must build its array in exactly this order for
   * the lookup to line up.
   */
  public void prepareCreateReview(String session, String documentId, int documentVersion, String title, String description, Date dueDate, String[] reviewersRequired, String[] reviewersOptional, boolean attachDocument, Object returnValue) {
    addSimulatedResult("createReview", new Object[] { session, documentId, new Integer(documentVersion), title, description, dueDate, reviewersRequired, reviewersOptional, Boolean.valueOf(attachDocument) }, returnValue);
  }


  public DocumentReviewSoapDO createReview(String session, String documentId, int documentVersion, String title, String description, Date dueDate, String[] reviewersRequired, String[] reviewersOptional, boolean attachDocument) throws java.rmi.RemoteException{
    // Here attachDocument is autoboxed instead of wrapped explicitly. Autoboxing calls
    // Boolean.valueOf, so true becomes Boolean.TRUE on both sides. new Integer(documentVersion)
    // creates a fresh object that is equal by equals to the prepared one, but is not the same
    // reference.
    Object response= simulateCall("createReview", new Object[] { session, documentId, new Integer(documentVersion), title, description, dueDate, reviewersRequired, reviewersOptional, attachDocument });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("createReview");
    }
    // The result must be a DocumentReviewSoapDO; anything else fails at this cast.
    return (DocumentReviewSoapDO) response;
  }


  /**
   * Registered under "getDocumentList", which is a separate name from "getDocumentList2" even when
   * the arguments are identical.
   */
  public void prepareGetDocumentList(String session, String parentFolderId, SoapFilter[] filters, Object returnValue) {
    addSimulatedResult("getDocumentList", new Object[] { session, parentFolderId, filters }, returnValue);
  }


  /**
   * Looks up with session, parent folder id and filters, and returns the prepared
   * DocumentSoapList.
   */
  public DocumentSoapList getDocumentList(String session, String parentFolderId, SoapFilter[] filters) throws java.rmi.RemoteException{
    Object response= simulateCall("getDocumentList", new Object[] { session, parentFolderId, filters });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("getDocumentList");
    }
    return (DocumentSoapList) response;
  }


  /**
   * Registered under the name "getDocumentList2", apart from getDocumentList, so a test that uses
   * both needs two preparations.
   */
  public void prepareGetDocumentList2(String session, String parentFolderId, SoapFilter[] filters, Object returnValue) {
    addSimulatedResult("getDocumentList2", new Object[] { session, parentFolderId, filters }, returnValue);
  }


  /**
   * Same three-slot key as getDocumentList, but the result is cast to Document2SoapList.
   */
  public Document2SoapList getDocumentList2(String session, String parentFolderId, SoapFilter[] filters) throws java.rmi.RemoteException{
    Object response= simulateCall("getDocumentList2", new Object[] { session, parentFolderId, filters });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("getDocumentList2");
    }
    return (Document2SoapList) response;
  }


  /**
   * Keyed by session id, folder path and filters. The path string sits where the other list calls
   * put a folder id.
   */
  public void prepareListDocuments(String sessionId, String folderPath, SoapFilter[] filters, Object returnValue) {
    addSimulatedResult("listDocuments", new Object[] { sessionId, folderPath, filters }, returnValue);
  }


  /**
   * Returns the server-side DocumentList type instead of a SOAP list type, so the prepared value
   * must be a DocumentList.
   */
  public DocumentList listDocuments(String sessionId, String folderPath, SoapFilter[] filters) throws java.rmi.RemoteException{
    Object response= simulateCall("listDocuments", new Object[] { sessionId, folderPath, filters });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("listDocuments");
    }
    return (DocumentList) response;
  }


  /**
   * Both flags are boxed into slots 3 and 4. For example, searchAttachments=true with
   * searchLatestVersionsOnly=false is stored as Boolean.TRUE then Boolean.FALSE.
   */
  public void prepareFindDocuments(String session, String queryString, String projectId, boolean searchAttachments, boolean searchLatestVersionsOnly, Object returnValue) {
    addSimulatedResult("findDocuments", new Object[] { session, queryString, projectId, Boolean.valueOf(searchAttachments), Boolean.valueOf(searchLatestVersionsOnly) }, returnValue);
  }


  /**
   * Rebuilds the five-slot key in prepare order. A test that swaps the two flags produces a
   * different key and gets StubNotFoundException.
   */
  public DocumentSoapList findDocuments(String session, String queryString, String projectId, boolean searchAttachments, boolean searchLatestVersionsOnly) throws java.rmi.RemoteException{
    Object response= simulateCall("findDocuments", new Object[] { session, queryString, projectId, Boolean.valueOf(searchAttachments), Boolean.valueOf(searchLatestVersionsOnly) });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("findDocuments");
    }
    return (DocumentSoapList) response;
  }


  /**
   * Same five-slot layout as prepareFindDocuments, under the separate name "findDocuments2".
   */
  public void prepareFindDocuments2(String session, String queryString, String projectId, boolean searchAttachments, boolean searchLatestVersionsOnly, Object returnValue) {
    addSimulatedResult("findDocuments2", new Object[] { session, queryString, projectId, Boolean.valueOf(searchAttachments), Boolean.valueOf(searchLatestVersionsOnly) }, returnValue);
  }


  /**
   * Returns a Document2SoapList looked up by the same five values as findDocuments.
   */
  public Document2SoapList findDocuments2(String session, String queryString, String projectId, boolean searchAttachments, boolean searchLatestVersionsOnly) throws java.rmi.RemoteException{
    Object response= simulateCall("findDocuments2", new Object[] { session, queryString, projectId, Boolean.valueOf(searchAttachments), Boolean.valueOf(searchLatestVersionsOnly) });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("findDocuments2");
    }
    return (Document2SoapList) response;
  }


  /**
   * Keyed by session id, query, project path and the two boxed search flags, in that order.
   */
  public void prepareFindDocumentsList(String sessionId, String query, String projectPath, boolean includeAttachmentsInSearch, boolean currentVersionsOnly, Object returnValue) {
    addSimulatedResult("findDocumentsList", new Object[] { sessionId, query, projectPath, Boolean.valueOf(includeAttachmentsInSearch), Boolean.valueOf(currentVersionsOnly) }, returnValue);
  }


  /**
   * Casts the prepared result to DocumentList, the server-side list type used by listDocuments as
   * well.
   */
  public DocumentList findDocumentsList(String sessionId, String query, String projectPath, boolean includeAttachmentsInSearch, boolean currentVersionsOnly) throws java.rmi.RemoteException{
    Object response= simulateCall("findDocumentsList", new Object[] { sessionId, query, projectPath, Boolean.valueOf(includeAttachmentsInSearch), Boolean.valueOf(currentVersionsOnly) });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("findDocumentsList");
    }
    return (DocumentList) response;
  }


  /**
   * Four-slot key: session, parent folder id, title and description.
   */
  public void prepareCreateDocumentFolder(String session, String parentFolderId, String title, String description, Object returnValue) {
    addSimulatedResult("createDocumentFolder", new Object[] { session, parentFolderId, title, description }, returnValue);
  }


  /**
   * Returns the prepared DocumentFolderSoapDO. Nothing here builds a folder from the title or
   * description; they only form the key.
   */
  public DocumentFolderSoapDO createDocumentFolder(String session, String parentFolderId, String title, String description) throws java.rmi.RemoteException{
    Object response= simulateCall("createDocumentFolder", new Object[] { session, parentFolderId, title, description });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("createDocumentFolder");
    }
    return (DocumentFolderSoapDO) response;
  }


  /**
   * Keyed by session, folder id and the new parent id.
   */
  public void prepareMoveDocumentFolder(String session, String folderId, String newParentFolderId, Object returnValue) {
    addSimulatedResult("moveDocumentFolder", new Object[] { session, folderId, newParentFolderId }, returnValue);
  }


  /**
   * The stored DocumentFolderSoapDO is returned as prepared. No move takes place here.
   */
  public DocumentFolderSoapDO moveDocumentFolder(String session, String folderId, String newParentFolderId) throws java.rmi.RemoteException{
    Object response= simulateCall("moveDocumentFolder", new Object[] { session, folderId, newParentFolderId });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("moveDocumentFolder");
    }
    return (DocumentFolderSoapDO) response;
  }


  /**
   * Records the "void" marker as success for the two-slot key of session and folder id.
   */
  public void prepareDeleteDocumentFolder(String session, String folderId) {
    Object response = "void";
    addSimulatedResult("deleteDocumentFolder", new Object[] { session, folderId }, response);
  }
  /**
   * Stores the exception so a later deleteDocumentFolder with the same key throws it.
   */
  public void prepareDeleteDocumentFolder(String session, String folderId, Exception exception) {
    addSimulatedResult("deleteDocumentFolder", new Object[] { session, folderId }, exception);
  }


  /**
   * Succeeds only on the "void" marker. Any other stored object, or none, becomes
   * StubNotFoundException.
   */
  public void deleteDocumentFolder(String session, String folderId) throws java.rmi.RemoteException{
    Object response= simulateCall("deleteDocumentFolder", new Object[] { session, folderId });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("deleteDocumentFolder");
    }
    else if (!"void".equals(response)){
      throw new StubNotFoundException("deleteDocumentFolder");
    }
  }


  /**
   * The twelve-argument form shares the name "createDocument" with the fourteen-argument form
   * further down. The two differ only in key length and in the two extra flags.
   */
  public void prepareCreateDocument(String session, String folderId, String title, String description, String versionComment, String status, boolean locked, String fileName, String mimeType, String fileId, String associationId, String associationDesc, Object returnValue) {
    addSimulatedResult("createDocument", new Object[] { session, folderId, title, description, versionComment, status, Boolean.valueOf(locked), fileName, mimeType, fileId, associationId, associationDesc }, returnValue);
  }


  /**
   * Rebuilds the twelve-slot key, with locked boxed at slot 6 (zero-based). The prepared result
   * must be a DocumentSoapDO.
   */
  public DocumentSoapDO createDocument(String session, String folderId, String title, String description, String versionComment, String status, boolean locked, String fileName, String mimeType, String fileId, String associationId, String associationDesc) throws java.rmi.RemoteException{
    Object response= simulateCall("createDocument", new Object[] { session, folderId, title, description, versionComment, status, Boolean.valueOf(locked), fileName, mimeType, fileId, associationId, associationDesc });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("createDocument");
    }
    return (DocumentSoapDO) response;
  }


  /**
   * Fourteen slots, with the three flags locked, restrictDownload and allowForceUnlock boxed at
   * slots 6, 7 and 8, followed by the file and association values.
   */
  public void prepareCreateDocument2(String session, String folderId, String title, String description, String versionComment, String status, boolean locked, boolean restrictDownload, boolean allowForceUnlock, String fileName, String mimeType, String fileId, String associationId, String associationDesc, Object returnValue) {
    addSimulatedResult("createDocument2", new Object[] { session, folderId, title, description, versionComment, status, Boolean.valueOf(locked), Boolean.valueOf(restrictDownload), Boolean.valueOf(allowForceUnlock), fileName, mimeType, fileId, associationId, associationDesc }, returnValue);
  }


  /**
   * Looks up "createDocument2" with the fourteen-slot key and casts the result to Document2SoapDO.
   */
  public Document2SoapDO createDocument2(String session, String folderId, String title, String description, String versionComment, String status, boolean locked, boolean restrictDownload, boolean allowForceUnlock, String fileName, String mimeType, String fileId, String associationId, String associationDesc) throws java.rmi.RemoteException{
    Object response= simulateCall("createDocument2", new Object[] { session, folderId, title, description, versionComment, status, Boolean.valueOf(locked), Boolean.valueOf(restrictDownload), Boolean.valueOf(allowForceUnlock), fileName, mimeType, fileId, associationId, associationDesc });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("createDocument2");
    }
    return (Document2SoapDO) response;
  }


  /**
   * Uses the same name as the twelve-argument prepareCreateDocument, but stores a fourteen-slot
   * key, so the two overloads register distinct argument arrays.
   */
  public void prepareCreateDocument(String session, String folderId, String title, String description, String versionComment, String status, boolean locked, boolean restrictDownload, boolean allowForceUnlock, String fileName, String mimeType, String fileId, String associationId, String associationDesc, Object returnValue) {
    addSimulatedResult("createDocument", new Object[] { session, folderId, title, description, versionComment, status, Boolean.valueOf(locked), Boolean.valueOf(restrictDownload), Boolean.valueOf(allowForceUnlock), fileName, mimeType, fileId, associationId, associationDesc }, returnValue);
  }


  /**
   * Returns DocumentDO. A DocumentSoapDO reaching this cast would throw ClassCastException, so
   * tests must pair this call with the fourteen-argument prepare method.
   */
  public DocumentDO createDocument(String session, String folderId, String title, String description, String versionComment, String status, boolean locked, boolean restrictDownload, boolean allowForceUnlock, String fileName, String mimeType, String fileId, String associationId, String associationDesc) throws java.rmi.RemoteException{
    Object response= simulateCall("createDocument", new Object[] { session, folderId, title, description, versionComment, status, Boolean.valueOf(locked), Boolean.valueOf(restrictDownload), Boolean.valueOf(allowForceUnlock), fileName, mimeType, fileId, associationId, associationDesc });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("createDocument");
    }
    return (DocumentDO) response;
  }


  /**
   * Ten-slot key, with the folder given as a path at slot 1 and locked boxed at slot 6.
   */
  public void prepareCreateDocumentWithUrl(String session, String documentFolderPath, String title, String description, String versionComment, String status, boolean locked, String url, String associationId, String associationDesc, Object returnValue) {
    addSimulatedResult("createDocumentWithUrl", new Object[] { session, documentFolderPath, title, description, versionComment, status, Boolean.valueOf(locked), url, associationId, associationDesc }, returnValue);
  }


  /**
   * Returns the DocumentSoapDO prepared with the same ten values. The url only forms part of the
   * key.
   */
  public DocumentSoapDO createDocumentWithUrl(String session, String documentFolderPath, String title, String description, String versionComment, String status, boolean locked, String url, String associationId, String associationDesc) throws java.rmi.RemoteException{
    Object response= simulateCall("createDocumentWithUrl", new Object[] { session, documentFolderPath, title, description, versionComment, status, Boolean.valueOf(locked), url, associationId, associationDesc });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("createDocumentWithUrl");
    }
    return (DocumentSoapDO) response;
  }


  /**
   * Twelve slots, with the three flags at slots 6 to 8 and then url and the association values.
   */
  public void prepareCreateDocumentWithUrl2(String session, String documentFolderPath, String title, String description, String versionComment, String status, boolean locked, boolean restrictDownload, boolean allowForceUnlock, String url, String associationId, String associationDesc, Object returnValue) {
    addSimulatedResult("createDocumentWithUrl2", new Object[] { session, documentFolderPath, title, description, versionComment, status, Boolean.valueOf(locked), Boolean.valueOf(restrictDownload), Boolean.valueOf(allowForceUnlock), url, associationId, associationDesc }, returnValue);
  }


  /**
   * Looks up "createDocumentWithUrl2" and casts the result to Document2SoapDO.
   */
  public Document2SoapDO createDocumentWithUrl2(String session, String documentFolderPath, String title, String description, String versionComment, String status, boolean locked, boolean restrictDownload, boolean allowForceUnlock, String url, String associationId, String associationDesc) throws java.rmi.RemoteException{
    Object response= simulateCall("createDocumentWithUrl2", new Object[] { session, documentFolderPath, title, description, versionComment, status, Boolean.valueOf(locked), Boolean.valueOf(restrictDownload), Boolean.valueOf(allowForceUnlock), url, associationId, associationDesc });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("createDocumentWithUrl2");
    }
    return (Document2SoapDO) response;
  }


  /**
   * Shares the name "createDocumentWithUrl" with the ten-argument form, but stores twelve slots.
   * Slot 1 here holds a parent folder id rather than a folder path.
   */
  public void prepareCreateDocumentWithUrl(String session, String parentFolderId, String title, String description, String versionComment, String status, boolean locked, boolean restrictDownload, boolean allowForceUnlock, String url, String associationId, String associationDesc, Object returnValue) {
    addSimulatedResult("createDocumentWithUrl", new Object[] { session, parentFolderId, title, description, versionComment, status, Boolean.valueOf(locked), Boolean.valueOf(restrictDownload), Boolean.valueOf(allowForceUnlock), url, associationId, associationDesc }, returnValue);
  }


  /**
   * Returns DocumentDO, which differs from the DocumentSoapDO of the ten-argument overload. Each
   * overload needs its own prepared value of the right type.
   */
  public DocumentDO createDocumentWithUrl(String session, String parentFolderId, String title, String description, String versionComment, String status, boolean locked, boolean restrictDownload, boolean allowForceUnlock, String url, String associationId, String associationDesc) throws java.rmi.RemoteException{
    Object response= simulateCall("createDocumentWithUrl", new Object[] { session, parentFolderId, title, description, versionComment, status, Boolean.valueOf(locked), Boolean.valueOf(restrictDownload), Boolean.valueOf(allowForceUnlock), url, associationId, associationDesc });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("createDocumentWithUrl");
    }
    return (DocumentDO) response;
  }


  /**
   * Keyed by session, document id and the new parent folder id.
   */
  public void prepareMoveDocument(String session, String documentId, String newParentFolderId, Object returnValue) {
    addSimulatedResult("moveDocument", new Object[] { session, documentId, newParentFolderId }, returnValue);
  }


  /**
   * Returns the prepared DocumentSoapDO for the three-slot key.
   */
  public DocumentSoapDO moveDocument(String session, String documentId, String newParentFolderId) throws java.rmi.RemoteException{
    Object response= simulateCall("moveDocument", new Object[] { session, documentId, newParentFolderId });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("moveDocument");
    }
    return (DocumentSoapDO) response;
  }


  /**
   * Same three-slot layout as prepareMoveDocument, under the name "moveDocument2".
   */
  public void prepareMoveDocument2(String session, String documentId, String newParentFolderId, Object returnValue) {
    addSimulatedResult("moveDocument2", new Object[] { session, documentId, newParentFolderId }, returnValue);
  }


  /**
   * Casts the result to Document2SoapDO.
   */
  public Document2SoapDO moveDocument2(String session, String documentId, String newParentFolderId) throws java.rmi.RemoteException{
    Object response= simulateCall("moveDocument2", new Object[] { session, documentId, newParentFolderId });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("moveDocument2");
    }
    return (Document2SoapDO) response;
  }


  /**
   * Registers under "moveDoc", a third name for the same three argument kinds.
   */
  public void prepareMoveDoc(String session, String documentId, String newParentFolderId, Object returnValue) {
    addSimulatedResult("moveDoc", new Object[] { session, documentId, newParentFolderId }, returnValue);
  }


  /**
   * Returns the server-side DocumentDO type for the move.
   */
  public DocumentDO moveDoc(String session, String documentId, String newParentFolderId) throws java.rmi.RemoteException{
    Object response= simulateCall("moveDoc", new Object[] { session, documentId, newParentFolderId });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("moveDoc");
    }
    return (DocumentDO) response;
  }


  /**
   * The "void" marker records success for deleting the document identified by session and document
   * id.
   */
  public void prepareDeleteDocument(String session, String documentId) {
    Object response = "void";
    addSimulatedResult("deleteDocument", new Object[] { session, documentId }, response);
  }
  /**
   * The exception form lets a test make deleteDocument fail for one particular document id.
   */
  public void prepareDeleteDocument(String session, String documentId, Exception exception) {
    addSimulatedResult("deleteDocument", new Object[] { session, documentId }, exception);
  }


  /**
   * Throws the stored exception, or completes only on the "void" marker.
   */
  public void deleteDocument(String session, String documentId) throws java.rmi.RemoteException{
    Object response= simulateCall("deleteDocument", new Object[] { session, documentId });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("deleteDocument");
    }
    else if (!"void".equals(response)){
      throw new StubNotFoundException("deleteDocument");
    }
  }


  /**
   * documentVersion is boxed with new Integer. A version of 0 or a negative number is stored like
   * any other value, because nothing here checks its range.
   */
  public void prepareGetDocumentData(String session, String documentId, int documentVersion, Object returnValue) {
    addSimulatedResult("getDocumentData", new Object[] { session, documentId, new Integer(documentVersion) }, returnValue);
  }


  /**
   * Rebuilds the three-slot key with a fresh Integer for the version, then returns the prepared
   * DocumentSoapDO.
   */
  public DocumentSoapDO getDocumentData(String session, String documentId, int documentVersion) throws java.rmi.RemoteException{
    Object response= simulateCall("getDocumentData", new Object[] { session, documentId, new Integer(documentVersion) });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("getDocumentData");
    }
    return (DocumentSoapDO) response;
  }


  /**
   * Same layout as prepareGetDocumentData, under the name "getDocumentData2".
   */
  public void prepareGetDocumentData2(String session, String documentId, int documentVersion, Object returnValue) {
    addSimulatedResult("getDocumentData2", new Object[] { session, documentId, new Integer(documentVersion) }, returnValue);
  }


  /**
   * Casts to Document2SoapDO.
   */
  public Document2SoapDO getDocumentData2(String session, String documentId, int documentVersion) throws java.rmi.RemoteException{
    Object response= simulateCall("getDocumentData2", new Object[] { session, documentId, new Integer(documentVersion) });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("getDocumentData2");
    }
    return (Document2SoapDO) response;
  }


  /**
   * Three-slot key of session, data object and file id, with the "void" marker as success.
   */
  public void prepareSetDocumentData(String session, DocumentSoapDO data, String fileId) {
    Object response = "void";
    addSimulatedResult("setDocumentData", new Object[] { session, data, fileId }, response);
  }
  /**
   * Stores an exception for the same three-slot key.
   */
  public void prepareSetDocumentData(String session, DocumentSoapDO data, String fileId, Exception exception) {
    addSimulatedResult("setDocumentData", new Object[] { session, data, fileId }, exception);
  }


  /**
   * Succeeds only on the marker. A non-marker result is reported as a missing stub.
   */
  public void setDocumentData(String session, DocumentSoapDO data, String fileId) throws java.rmi.RemoteException{
    Object response= simulateCall("setDocumentData", new Object[] { session, data, fileId });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("setDocumentData");
    }
    else if (!"void".equals(response)){
      throw new StubNotFoundException("setDocumentData");
    }
  }


  /**
   * Registers the marker under "setDocumentData2" for a Document2SoapDO payload.
   */
  public void prepareSetDocumentData2(String session, Document2SoapDO data, String fileId) {
    Object response = "void";
    addSimulatedResult("setDocumentData2", new Object[] { session, data, fileId }, response);
  }
  /**
   * The exception variant for setDocumentData2.
   */
  public void prepareSetDocumentData2(String session, Document2SoapDO data, String fileId, Exception exception) {
    addSimulatedResult("setDocumentData2", new Object[] { session, data, fileId }, exception);
  }


  /**
   * Same void contract as setDocumentData, but under its own name.
   */
  public void setDocumentData2(String session, Document2SoapDO data, String fileId) throws java.rmi.RemoteException{
    Object response= simulateCall("setDocumentData2", new Object[] { session, data, fileId });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("setDocumentData2");
    }
    else if (!"void".equals(response)){
      throw new StubNotFoundException("setDocumentData2");
    }
  }


  /**
   * This overload takes no session, so the key has two slots under the same name "setDocumentData"
   * as the three-slot form.
   */
  public void prepareSetDocumentData(DocumentDO data, String fileId) {
    Object response = "void";
    addSimulatedResult("setDocumentData", new Object[] { data, fileId }, response);
  }
  /**
   * Exception variant of the sessionless form, also using a two-slot key.
   */
  public void prepareSetDocumentData(DocumentDO data, String fileId, Exception exception) {
    addSimulatedResult("setDocumentData", new Object[] { data, fileId }, exception);
  }


  /**
   * Looks up the two-slot key. A preparation made with the session form has three slots and is a
   * different key.
   */
  public void setDocumentData(DocumentDO data, String fileId) throws java.rmi.RemoteException{
    Object response= simulateCall("setDocumentData", new Object[] { data, fileId });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("setDocumentData");
    }
    else if (!"void".equals(response)){
      throw new StubNotFoundException("setDocumentData");
    }
  }


  /**
   * Five slots: session, data, fileId, associationId and comment, with the "void" marker as
   * success.
   */
  public void prepareSetDocumentDataWithAssociation(String session, DocumentSoapDO data, String fileId, String associationId, String comment) {
    Object response = "void";
    addSimulatedResult("setDocumentDataWithAssociation", new Object[] { session, data, fileId, associationId, comment }, response);
  }
  /**
   * Stores the exception for the five-slot key.
   */
  public void prepareSetDocumentDataWithAssociation(String session, DocumentSoapDO data, String fileId, String associationId, String comment, Exception exception) {
    addSimulatedResult("setDocumentDataWithAssociation", new Object[] { session, data, fileId, associationId, comment }, exception);
  }


  /**
   * Completes only when the stored result is "void".
   */
  public void setDocumentDataWithAssociation(String session, DocumentSoapDO data, String fileId, String associationId, String comment) throws java.rmi.RemoteException{
    Object response= simulateCall("setDocumentDataWithAssociation", new Object[] { session, data, fileId, associationId, comment });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("setDocumentDataWithAssociation");
    }
    else if (!"void".equals(response)){
      throw new StubNotFoundException("setDocumentDataWithAssociation");
    }
  }


  /**
   * Five slots under "setDocumentDataWithAssociation2", carrying a Document2SoapDO.
   */
  public void prepareSetDocumentDataWithAssociation2(String session, Document2SoapDO data, String fileId, String associationId, String comment) {
    Object response = "void";
    addSimulatedResult("setDocumentDataWithAssociation2", new Object[] { session, data, fileId, associationId, comment }, response);
  }
  /**
   * The exception form of the preparation above.
   */
  public void prepareSetDocumentDataWithAssociation2(String session, Document2SoapDO data, String fileId, String associationId, String comment, Exception exception) {
    addSimulatedResult("setDocumentDataWithAssociation2", new Object[] { session, data, fileId, associationId, comment }, exception);
  }


  /**
   * Void contract under the name "setDocumentDataWithAssociation2".
   */
  public void setDocumentDataWithAssociation2(String session, Document2SoapDO data, String fileId, String associationId, String comment) throws java.rmi.RemoteException{
    Object response= simulateCall("setDocumentDataWithAssociation2", new Object[] { session, data, fileId, associationId, comment });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("setDocumentDataWithAssociation2");
    }
    else if (!"void".equals(response)){
      throw new StubNotFoundException("setDocumentDataWithAssociation2");
    }
  }


  /**
   * The sessionless overload uses four slots under the same name as the five-slot session form.
   */
  public void prepareSetDocumentDataWithAssociation(DocumentDO data, String fileId, String associationId, String comment) {
    Object response = "void";
    addSimulatedResult("setDocumentDataWithAssociation", new Object[] { data, fileId, associationId, comment }, response);
  }
  /**
   * Exception variant of the four-slot sessionless form.
   */
  public void prepareSetDocumentDataWithAssociation(DocumentDO data, String fileId, String associationId, String comment, Exception exception) {
    addSimulatedResult("setDocumentDataWithAssociation", new Object[] { data, fileId, associationId, comment }, exception);
  }


  /**
   * Looks up the four-slot key and accepts only the "void" marker.
   */
  public void setDocumentDataWithAssociation(DocumentDO data, String fileId, String associationId, String comment) throws java.rmi.RemoteException{
    Object response= simulateCall("setDocumentDataWithAssociation", new Object[] { data, fileId, associationId, comment });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("setDocumentDataWithAssociation");
    }
    else if (!"void".equals(response)){
      throw new StubNotFoundException("setDocumentDataWithAssociation");
    }
  }


  /**
   * Three-slot key with the version boxed by new Integer. The returnValue becomes the file id
   * string.
   */
  public void prepareGetDocumentFileId(String session, String documentId, int documentVersion, Object returnValue) {
    addSimulatedResult("getDocumentFileId", new Object[] { session, documentId, new Integer(documentVersion) }, returnValue);
  }


  /**
   * Only the void operations check for the "void" marker. If a test prepares the string "void"
   * here, this method returns it as the file id.
   */
  public String getDocumentFileId(String session, String documentId, int documentVersion) throws java.rmi.RemoteException{
    Object response= simulateCall("getDocumentFileId", new Object[] { session, documentId, new Integer(documentVersion) });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("getDocumentFileId");
    }
    return (String) response;
  }


  /**
   * The includeTrashedVersions flag is boxed into slot 2, so the true and false cases need
   * separate preparations.
   */
  public void prepareGetDocumentVersions(String session, String documentId, boolean includeTrashedVersions, Object returnValue) {
    addSimulatedResult("getDocumentVersions", new Object[] { session, documentId, Boolean.valueOf(includeTrashedVersions) }, returnValue);
  }


  /**
   * Returns the prepared Document2SoapList of versions.
   */
  public Document2SoapList getDocumentVersions(String session, String documentId, boolean includeTrashedVersions) throws java.rmi.RemoteException{
    Object response= simulateCall("getDocumentVersions", new Object[] { session, documentId, Boolean.valueOf(includeTrashedVersions) });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("getDocumentVersions");
    }
    return (Document2SoapList) response;
  }


  /**
   * The int[] of versions fills one slot of the key, next to session and document id. The marker
   * "void" marks success.
   */
  public void prepareDeleteDocumentByVersions(String session, String documentId, int[] versionToDelete) {
    Object response = "void";
    addSimulatedResult("deleteDocumentByVersions", new Object[] { session, documentId, versionToDelete }, response);
  }
  /**
   * Stores the exception for the same three-slot key.
   */
  public void prepareDeleteDocumentByVersions(String session, String documentId, int[] versionToDelete, Exception exception) {
    addSimulatedResult("deleteDocumentByVersions", new Object[] { session, documentId, versionToDelete }, exception);
  }


  /**
   * Follows the void contract: it throws the stored exception, and anything other than "void"
   * becomes StubNotFoundException.
   */
  public void deleteDocumentByVersions(String session, String documentId, int[] versionToDelete) throws java.rmi.RemoteException{
    Object response= simulateCall("deleteDocumentByVersions", new Object[] { session, documentId, versionToDelete });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("deleteDocumentByVersions");
    }
    else if (!"void".equals(response)){
      throw new StubNotFoundException("deleteDocumentByVersions");
    }
  }


  /**
   * Two-slot key of an ItemPath and an int[] of versions, with no session value.
   */
  public void prepareValidateVersions(ItemPath docOrn, int[] versions, Object returnValue) {
    addSimulatedResult("validateVersions", new Object[] { docOrn, versions }, returnValue);
  }


  /**
   * Returns the prepared object as a raw List. Its elements are not checked here, so a wrong
   * element type only shows up when the caller reads them.
   */
  public List validateVersions(ItemPath docOrn, int[] versions) throws java.rmi.RemoteException{
    Object response= simulateCall("validateVersions", new Object[] { docOrn, versions });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("validateVersions");
    }
    return (List) response;
  }


  /**
   * Keyed by session key, username and target key. returnValue should be a Boolean for the
   * permission answer, or an Exception to be thrown.
   */
  public void prepareCheckPermissionForView(UserSessionKey sessionKey, String username, ObjectKey targetOrn, Object returnValue) {
    addSimulatedResult("checkPermissionForView", new Object[] { sessionKey, username, targetOrn }, returnValue);
  }


  /**
   * A null result is caught before unboxing and becomes StubNotFoundException, so the unboxing
   * below never sees null.
   */
  public boolean checkPermissionForView(UserSessionKey sessionKey, String username, ObjectKey targetOrn) throws java.rmi.RemoteException{
    Object response= simulateCall("checkPermissionForView", new Object[] { sessionKey, username, targetOrn });
    if (response instanceof Exception) {
      if (response instanceof RemoteException)
        throw (RemoteException) response;
      if (response instanceof RuntimeException)
        throw (RuntimeException) response;
      throw new RuntimeException("Invalid exception", (Exception) response);
    }
    else if (response == null) {
      throw new StubNotFoundException("checkPermissionForView");
    }
    // Casts to Boolean and unboxes. A prepared non-Boolean, such as the String "true", throws
    // ClassCastException.
    return ((Boolean) response).booleanValue();
  }


}
