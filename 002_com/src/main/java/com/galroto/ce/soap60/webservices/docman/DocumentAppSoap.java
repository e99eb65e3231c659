package com.galroto.ce.soap60.webservices.docman;

import com.galroto.ce.soap60.fault.CannotDeleteDocumentVersionFault;
import com.galroto.ce.soap60.fault.IllegalArgumentFault;
import com.galroto.ce.soap60.fault.InvalidAssociationFault;
import com.galroto.ce.soap60.fault.InvalidDocumentContentFault;
import com.galroto.ce.soap60.fault.InvalidFilterFault;
import com.galroto.ce.soap60.fault.InvalidOperationFault;
import com.galroto.ce.soap60.fault.InvalidSessionFault;
import com.galroto.ce.soap60.fault.NoSuchObjectFault;
import com.galroto.ce.soap60.fault.NoSuchVersionFault;
import com.galroto.ce.soap60.fault.ObjectAlreadyExistsFault;
import com.galroto.ce.soap60.fault.PermissionDeniedFault;
import com.galroto.ce.soap60.fault.SearchQuerySyntaxFault;
import com.galroto.ce.soap60.fault.SystemFault;
import com.galroto.ce.soap60.fault.VersionMismatchFault;
import com.galroto.ce.soap60.types.SoapFilter;
import com.galroto.ce.soap60.webservices.FilterUtils;
import com.galroto.ce.soap60.webservices.WebService;
import com.galroto.ce.soap60.webservices.cemain.WebServiceSession;
import com.galroto.ce.soap60.webservices.filestorage.FileObject;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.vasoftware.sf.common.InvalidNameException;
import com.vasoftware.sf.common.SfSystemException;
import com.vasoftware.sf.common.access.rbac.Operation;
import com.vasoftware.sf.common.util.NoSuchVersionedObjectException;
import com.vasoftware.sf.common.util.StringUtil;
import com.vasoftware.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.vasoftware.sf.server.services.docman.CannotDeleteDocumentVersionException;
import com.vasoftware.sf.server.services.docman.CreatedReviewList;
import com.vasoftware.sf.server.services.docman.DocumentDO;
import com.vasoftware.sf.server.services.docman.DocumentFolderDO;
import com.vasoftware.sf.server.services.docman.DocumentFolderList;
import com.vasoftware.sf.server.services.docman.DocumentList;
import com.vasoftware.sf.server.services.docman.DocumentReviewDO;
import com.vasoftware.sf.server.services.docman.DocumentReviewList;
import com.vasoftware.sf.server.services.docman.DocumentRow;
import com.vasoftware.sf.server.services.docman.InvalidDocumentAssociationException;
import com.vasoftware.sf.server.services.docman.InvalidDocumentAssociationStatusException;
import com.vasoftware.sf.server.services.docman.InvalidDocumentContentException;
import com.vasoftware.sf.server.services.docman.InvalidDocumentStatusException;
import com.vasoftware.sf.server.services.docman.InvalidDueDateException;
import com.vasoftware.sf.server.services.docman.InvalidOptionalReviewerException;
import com.vasoftware.sf.server.services.docman.OutstandingReviewList;
import com.vasoftware.sf.server.services.docman.ReviewerRequiredException;
import com.vasoftware.sf.server.services.field.FieldValueLengthException;
import com.vasoftware.sf.server.services.filestorage.StoredFileDO;
import com.vasoftware.sf.server.services.search.SearchException;
import com.vasoftware.sf.server.services.search.SearchQuerySyntaxException;
import com.vasoftware.sf.server.services.search.UnsearchableObjectTypeException;
import com.vasoftware.sf.server.types.DocManApplication;
import com.vasoftware.sf.server.types.DocumentFolderType;
import com.vasoftware.sf.server.types.DocumentType;
import com.vasoftware.sf.server.types.FolderPath;
import com.vasoftware.sf.server.types.GuidKey;
import com.vasoftware.sf.server.types.ItemPath;
import com.vasoftware.sf.server.types.ObjectKey;
import com.vasoftware.sf.server.types.ObjectType;
import com.vasoftware.sf.server.types.ProjectPath;
import com.vasoftware.sf.server.types.SfNameHandler;
import com.vasoftware.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * SOAP front end for the document manager. Each operation checks the session, resolves IDs to
 * paths, checks permissions, calls the document manager, and converts server exceptions into SOAP
 * faults. The "2" variants share their implementation with the plain ones and differ only in the
 * marshaler, which adds locking fields.
 */
public class DocumentAppSoap
        extends WebService
        implements IDocumentAppSoap {

    //==============================================================================
    // Implementation of API methods
    //==============================================================================

    /**
     * Get a list of document folders within a folder/project.
     *
     * @param sessionId a session identifier
     * @param parentId a folder or project ID
     * @param recursive include all subfolders
     * @return a list of document folders
     * @throws NoSuchObjectFault if parentId is not found
     * @throws InvalidSessionFault invalid session identifier
     * @throws PermissionDeniedFault if the user denies permission
     * @throws SystemFault if the Data Access Service throws an Sf Exception
     */
    public DocumentFolderSoapList getDocumentFolderList(
            String sessionId,
            String parentId,
            boolean recursive)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            PermissionDeniedFault,
            SystemFault {
        try {
            checkAndSaveSessionId(sessionId);
            FolderPath parentFolderPath;
            boolean excludeFolderPath = true;

            // A project ID is turned into that project's "root" document folder, and
            // excludeFolderPath is set to false. A folder ID keeps excludeFolderPath true.
            if (isProjectId(parentId)) {
                ProjectPath projectPath = getProjectPath(parentId);
                // "root" is the name of the project's top-level document folder, the same name
                // deleteDocumentFolder protects.
                parentFolderPath = new FolderPath(DocManApplication.getApplicationFolder(projectPath), "root");
                excludeFolderPath = false;
            } else {
                parentFolderPath = getFolderPath(parentId, DocumentFolderType.getType());
            }

            DocumentFolderList rmiList =
                    getDocMan().listDocumentFolders(parentFolderPath, null, recursive, excludeFolderPath,
                            new UserSessionKey[]{getSessionKey()});

            return ( DocumentFolderSoapList )
                    DocumentFolderSoapListMarshaler.getInstance().rmiToSoap( rmiList );
        }
        catch (RBACPermissionDeniedException e) {
            throw new PermissionDeniedFault(e);
        }
        catch (SearchQuerySyntaxException e) {
            throw new SystemFault(e);
        }
        catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Update the name/description of a document folder.
     *
     * @param sessionId a session identifier
     * @param documentFolderData the document folder to be modified
     * @throws InvalidSessionFault invalid session identifier
     * @throws PermissionDeniedFault if the user denies permission
     * @throws NoSuchObjectFault if the document folder being updated cannot be found
     * @throws VersionMismatchFault if the document folder being updated was modified by someone else
     * @throws SystemFault if the Data Access Service throws an Sf Exception
     */
    public void setDocumentFolderData(
            String sessionId,
            DocumentFolderSoapDO documentFolderData)
            throws InvalidSessionFault,
            PermissionDeniedFault,
            NoSuchObjectFault,
            VersionMismatchFault,
            SystemFault {
        try {
            checkAndSaveSessionId(sessionId);
            DocumentFolderDO document = ( DocumentFolderDO )
                    DocumentFolderSoapDOMarshaler.getInstance().soapToRmi(documentFolderData);
            // The EDIT check uses the path taken from the caller's data, so it runs against the
            // folder being changed.
            checkPermission(document.getPath(),
                DocumentFolderType.CATEGORY_EDIT.EDIT);
            
            getDocMan().setDocumentFolderData(document, new UserSessionKey[] {getSessionKey()});
        }
        catch (SfSystemException e) {
            throw new SystemFault(e);
        }
        catch (NoSuchObjectException e) {
            // The fault carries the ID from the request, not the server's message.
            throw new NoSuchObjectFault(documentFolderData.getId());
        }
        catch (VersionMismatchException e) {
            throw new VersionMismatchFault(e);
        }
    }

    /**
     * Get a document folder object.
     *
     * @param sessionId a session identifier
     * @param folderId a document folder ID
     * @return the document folder object
     * @throws NoSuchObjectFault if the document folder cannot be found
     * @throws InvalidSessionFault invalid session identifier
     * @throws PermissionDeniedFault if the user denies permission
     * @throws SystemFault if the Data Access Service throws an Sf Exception
     */
    public DocumentFolderSoapDO getDocumentFolderData(
            String sessionId,
            String folderId)
            throws InvalidSessionFault,
            PermissionDeniedFault,
            NoSuchObjectFault,
            IllegalArgumentFault,
            SystemFault {
        // folderId is validated before the session is checked, so a missing ID fails with
        // IllegalArgumentFault even with a bad session.
        validateString("folderId", folderId);
        try {
            checkAndSaveSessionId(sessionId);
            FolderPath folderPath = getFolderPath(folderId);
            Operation op = DocumentFolderType.CATEGORY_VIEW.VIEW;
            checkPermission(folderPath, op);
            DocumentFolderDO folderData = getDocMan().getDocumentFolderData(
                folderPath, new UserSessionKey[] {getSessionKey()});
            return (DocumentFolderSoapDO)
                DocumentFolderSoapDOMarshaler.getInstance().rmiToSoap(folderData);
        }
        catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Get a list of document reviews assigned to a user. Assigned reviews means
     * all active reviews where the given user was a reviewer (required or optional)
     * and has not reviewed the document.
     *
     * @param sessionId a session identifier
     * @param username a user name
     * @return a list of document reviews
     * @throws InvalidSessionFault invalid session identifier
     * @throws PermissionDeniedFault if the user denies permission
     * @throws NoSuchObjectFault if the username does not exist
     * @throws SystemFault if something goes wrong in the system
     */
    public DocumentReviewSoapList getAssignedDocumentReviewList(
            String sessionId,
            String username)
            throws InvalidSessionFault,
            PermissionDeniedFault,
            NoSuchObjectFault,
            SystemFault {
        try {
            checkAndSaveSessionId(sessionId);
            OutstandingReviewList list = getDocMan().listOutstandingReviews(
                null, username, null, -1, new UserSessionKey[] {getSessionKey()});
            return DocumentReviewSoapListMarshaler.marshalDocumentReviewList(
                getDocMan(), getSessionKey(), list);
        }
        catch (SearchQuerySyntaxException e) {
            throw new SystemFault(e);
        }
        catch (InvalidUsernameException e) {
            // An unknown user name is reported as NoSuchObjectFault.
            throw new NoSuchObjectFault(e);
        }
        catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Get a list of document reviews, either for a given document or, when no
     * document ID is given, the open reviews created by the user named in the
     * 'createdBy' filter (together with a 'status' filter set to 'open').
     *
     * @param sessionId a session identifier
     * @param containerId a document ID
     * @param filterToMatch filter to match
     * @return a list of document reviews
     * @throws InvalidSessionFault invalid session identifier
     * @throws NoSuchObjectFault if the document ID does not exist
     * @throws PermissionDeniedFault if the user denies permission
     * @throws InvalidFilterFault if something within the filter is invalid
     * @throws SystemFault if something goes wrong in the system
     */
    public DocumentReviewSoapList getDocumentReviewList(
            String sessionId,
            String containerId,
            SoapFilter[] filterToMatch)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            PermissionDeniedFault,
            InvalidFilterFault,
            SystemFault {
        try {
            checkAndSaveSessionId(sessionId);
            DocumentReviewList rmiList = null;
            if (!isStrEmpty(containerId)) {
                // get the review list for a given document
                ItemPath path = getItemPath(containerId, DocumentType.getType());
                // Any non-null filter array, even an empty one, is refused when a document ID is
                // given.
                if (filterToMatch != null) {
                    throw new InvalidFilterFault("Filters not supported for " +
                        "document specific reviews!");
                }
                rmiList = getDocMan().listReviews(path,
                    new UserSessionKey[] {getSessionKey()});
                return DocumentReviewSoapListMarshaler.marshalDocumentReviewList(
                    getDocMan(), getSessionKey(), rmiList);
            }
            else {
                // get the review list matching a createdBy and a status filter
                if (filterToMatch == null || filterToMatch.length != 2){
                    throw new InvalidFilterFault("Filters invalid or unsupported!");
                }

                String createdBy =  FilterUtils.getFilterValue(filterToMatch, "createdBy");
                String status = FilterUtils.getFilterValue(filterToMatch, "status");

                if (isStrEmpty(createdBy)) {
                    throw new InvalidFilterFault("Filter 'createdBy' must be specified.");
                }

                // Only open reviews can be listed this way, so status must be the exact lower-case
                // string "open".
                if (isStrEmpty(status) || !status.equals("open")) {
                    throw new InvalidFilterFault("Filter 'status' must be specified and set to 'open'.");
                }

                CreatedReviewList list = getDocMan().listCreatedReviews(
                    null, createdBy, null, -1, new UserSessionKey[] {getSessionKey()});
                return DocumentReviewSoapListMarshaler.marshalDocumentReviewList(
                    getDocMan(), getSessionKey(), list);
            }
        }
        catch (RBACPermissionDeniedException e) {
            throw new PermissionDeniedFault(e);
        }
        catch (SearchQuerySyntaxException e) {
            throw new SystemFault(e);
        }
        catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Create a document review object in the system.
     *
     * @param sessionId a session identifier
     * @param documentId a document ID
     * @param documentVersion a document version
     * @param reviewTitle a review title
     * @param reviewDesc a review description
     * @param reviewDueDate a review due date
     * @param requiredReviewers a list of required reviewers
     * @param optionalReviewers a list of optional reviewers
     * @param attachDocument whether the document is attached to the review
     * @return the document review object
     * @throws InvalidSessionFault invalid session identifier
     * @throws ObjectAlreadyExistsFault if the review already exists
     * @throws NoSuchObjectFault if there are no users found related to an ID
     * @throws PermissionDeniedFault if the user denies permission
     * @throws IllegalArgumentFault if the due date is in the past
     * @throws SystemFault if something goes wrong in the system
     */
    public DocumentReviewSoapDO createReview(
            String sessionId,
            String documentId,
            int documentVersion,
            String reviewTitle,
            String reviewDesc,
            Date reviewDueDate,
            String[] requiredReviewers,
            String[] optionalReviewers,
            boolean attachDocument)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            PermissionDeniedFault,
            IllegalArgumentFault,
            ObjectAlreadyExistsFault,
            SystemFault {
        // The session check and the EDIT permission check run outside the try block, so their
        // faults reach the caller directly. Creating a review needs EDIT on the document.
        checkAndSaveSessionId(sessionId);

        ItemPath docPath = getItemPath(documentId);

        checkPermission(docPath, DocumentType.CATEGORY_EDIT.EDIT);

        try {
            DocumentReviewDO rmiObj = getDocMan().createReview(docPath,
                    documentVersion, reviewTitle, reviewDesc, reviewDueDate,
                    requiredReviewers, optionalReviewers, attachDocument,
                    new UserSessionKey[] {getSessionKey()});
            return (DocumentReviewSoapDO)
                DocumentReviewSoapDOMarshaler.getInstance().rmiToSoap(rmiObj);
        }
        catch (ReviewerRequiredException e) {
            throw new IllegalArgumentFault(e);
        }
        catch (InvalidUsernameException e) {
            throw new IllegalArgumentFault(e);
        }
        catch (ObjectAlreadyExistsException e) {
            throw new ObjectAlreadyExistsFault(e);
        }
        catch (InvalidOptionalReviewerException e) {
            throw new IllegalArgumentFault(e);
        }
        catch (InvalidDueDateException e) {
            throw new IllegalArgumentFault(e);
        }
        catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Get a list of documents within a folder/project.
     *
     * @param sessionId a session identifier
     * @param parentId a folder or project ID
     * @param filterToMatch filter to match
     * @return a list of documents
     * @throws InvalidSessionFault invalid session identifier
     * @throws NoSuchObjectFault if the document ID does not exist
     * @throws PermissionDeniedFault if the user denies permission
     * @throws InvalidFilterFault if something within the filter is invalid
     * @throws SystemFault if something goes wrong in the system
     */
    public DocumentSoapList getDocumentList(
            String sessionId,
            String parentId,
            SoapFilter[] filterToMatch)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            PermissionDeniedFault,
            InvalidFilterFault,
            SystemFault {
        try {
            // getDocumentList and getDocumentList2 share this listing and differ only in the
            // marshaler used for the result.
            DocumentList rmiList = listDocuments(sessionId, parentId, filterToMatch);
            return ( DocumentSoapList )
                    DocumentSoapListMarshaler.getInstance().rmiToSoap( rmiList );
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Get a list of documents within a folder/project. This operation will return
     * an enhanced list of documents, that included locking and security fields.
     *
     * @param sessionId a session identifier
     * @param parentId a folder or project ID
     * @param filterToMatch filter to match
     * @return a list of documents
     * @throws InvalidSessionFault invalid session identifier
     * @throws NoSuchObjectFault if the document ID does not exist
     * @throws PermissionDeniedFault if the user denies permission
     * @throws InvalidFilterFault if something within the filter is invalid
     * @throws SystemFault if something goes wrong in the system
     */
    public Document2SoapList getDocumentList2(
            String sessionId,
            String parentId,
            SoapFilter[] filterToMatch)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            PermissionDeniedFault,
            InvalidFilterFault,
            SystemFault {
        try {
            DocumentList rmiList = listDocuments(sessionId, parentId, filterToMatch);
            return ( Document2SoapList )
                    Document2SoapListMarshaler.getInstance().rmiToSoap( rmiList );
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * The implementation of the getDocumentList operations.
     *
     * @param parentId a folder or project ID
     * @param filterToMatch filter to match
     * @return a list of documents
     * @throws InvalidSessionFault invalid session identifier
     * @throws NoSuchObjectFault if the document ID does not exist
     * @throws PermissionDeniedFault if the user denies permission
     * @throws InvalidFilterFault if any filters are given
     * @throws SystemFault if the Data Access Service throws an Sf Exception
     */
    private DocumentList listDocuments(
            String sessionId,
            String parentId,
            SoapFilter[] filterToMatch)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            PermissionDeniedFault,
            InvalidFilterFault,
            SystemFault {
        try {
            // Filters are refused before the session is checked. Null and an empty array are both
            // accepted as "no filter".
            if (filterToMatch != null && filterToMatch.length != 0) {
                throw new InvalidFilterFault("Filters not yet supported!");
            }

            checkAndSaveSessionId(sessionId);
            FolderPath folderPath = getFolderPath(parentId, DocumentFolderType.getType());
            return getDocMan().listDocuments(folderPath, null,
                new UserSessionKey[] {getSessionKey()});
        }
        catch (RBACPermissionDeniedException e) {
            throw new PermissionDeniedFault(e);
        }
        catch (SearchQuerySyntaxException e) {
            throw new SystemFault(e);
        }
        catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Get a list of documents in the system that match search criteria.
     *
     * @param sessionId a session identifier
     * @param queryString a search query string
     * @param projectId a project ID
     * @param searchContents if true searches in documents contents (attached files)
     * @param latestOnly if true returns only the latest version of document
     * @return a list of documents
     * @throws InvalidSessionFault invalid session identifier
     * @throws NoSuchObjectFault if the project ID does not exist
     * @throws SearchQuerySyntaxFault if the search query string is invalid
     * @throws SystemFault if something goes wrong in the system
     */
    public DocumentSoapList findDocuments(
            String sessionId,
            String queryString,
            String projectId,
            boolean searchContents,
            boolean latestOnly)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            SearchQuerySyntaxFault,
            SystemFault {
        try {
            // findDocuments and findDocuments2 share this search and differ only in the marshaler
            // used for the result.
            DocumentList rmiList = findDocumentsList(sessionId, queryString, projectId, searchContents, latestOnly);
            return ( DocumentSoapList )
                    DocumentSoapListMarshaler.getInstance().rmiToSoap( rmiList );
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Get a list of documents in the system that match search criteria.
     *
     * @param sessionId a session identifier
     * @param queryString a search query string
     * @param projectId a project ID
     * @param searchContents if true searches in documents contents (attached files)
     * @param latestOnly if true returns only the latest version of document
     * @return an enhanced list of documents
     * @throws InvalidSessionFault invalid session identifier
     * @throws NoSuchObjectFault if the project ID does not exist
     * @throws SearchQuerySyntaxFault if the search query string is invalid
     * @throws SystemFault if something goes wrong in the system
     */
    public Document2SoapList findDocuments2(
            String sessionId,
            String queryString,
            String projectId,
            boolean searchContents,
            boolean latestOnly)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            SearchQuerySyntaxFault,
            SystemFault {
        try {
            DocumentList rmiList = findDocumentsList(sessionId, queryString, projectId, searchContents, latestOnly);
            return ( Document2SoapList )
                    Document2SoapListMarshaler.getInstance().rmiToSoap( rmiList );
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * The implementation of the findDocumentsList operations.
     *
     * @param sessionId a session identifier
     * @param queryString a search query string
     * @param projectId a project ID
     * @param searchContents if true searches in documents contents (attached files)
     * @param latestOnly if true returns only the latest version of document
     * @return a list of documents
     * @throws InvalidSessionFault invalid session identifier
     * @throws NoSuchObjectFault if the project ID does not exist
     * @throws SearchQuerySyntaxFault if the search query string is invalid
     * @throws SystemFault if something goes wrong in the system
     */
    private DocumentList findDocumentsList(
            String sessionId,
            String queryString,
            String projectId,
            boolean searchContents,
            boolean latestOnly)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            SearchQuerySyntaxFault,
            SystemFault {
        try {
            checkAndSaveSessionId(sessionId);

            ProjectPath[] projects = null;
            // A null or empty projectId leaves projects null, so no project restriction is passed
            // to the search.
            if (projectId != null && !"".equals(projectId)) {
                ProjectPath projectPath = getProjectPath(projectId);
                projects = new ProjectPath[]{projectPath};
            }

            // Casting to Object first lets the compiler accept a cast from findSomething's
            // declared return type. The DocumentList cast is still checked at run time.
            return ( DocumentList )
                    (Object) getSearch().findSomething(queryString,
                        DocumentType.getType(), projects, true, searchContents,
                        true, latestOnly, new UserSessionKey[] {getSessionKey()});
        } catch (SearchException e) {
            throw new SystemFault(e);
        } catch (SearchQuerySyntaxException e) {
            throw new SearchQuerySyntaxFault(e);
        } catch (UnsearchableObjectTypeException e) {
            throw new SystemFault(e);
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Create a folder for storing documents.
     *
     * @param sessionId a session identifier
     * @param parentId a folder/project ID
     * @param name a folder name
     * @param description a folder description
     * @return a document folder object
     * @throws InvalidSessionFault invalid session identifier
     * @throws PermissionDeniedFault if the user denies permission
     * @throws NoSuchObjectFault if the parent folder/project ID cannot be found
     * @throws IllegalArgumentFault if an argument is missing or the folder name is invalid
     * @throws ObjectAlreadyExistsFault if a folder with that name already exists
     * @throws SystemFault if something goes wrong in the system
     */
    public DocumentFolderSoapDO createDocumentFolder(
            String sessionId,
            String parentId,
            String name,
            String description)
            throws InvalidSessionFault,
            PermissionDeniedFault,
            NoSuchObjectFault,
            IllegalArgumentFault,
            SystemFault,
            ObjectAlreadyExistsFault {
        // Title, description and parent ID must all be present before any session or server work
        // is done.
        validateString("title", name);
        validateString("description", description);
        validateString("parentId", parentId);

        try {
            checkAndSaveSessionId(sessionId);
            FolderPath folderPath = getFolderPath(parentId);
            Operation op = DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT_FOLDER;
            checkPermission(folderPath, op);

            // The name is converted to a valid Sf name for the folder's path, and the original
            // text is kept as the folder title.
            DocumentFolderDO folderData = getDocMan().createDocumentFolder(
                    folderPath, SfNameHandler.convertToValidSfName(name),
                    name, description, new UserSessionKey[] {getSessionKey()});

            return ( DocumentFolderSoapDO )
                    DocumentFolderSoapDOMarshaler.getInstance().rmiToSoap(folderData);
        }
        catch (IllegalArgumentException e) {
            throw new IllegalArgumentFault(e);
        }
        catch (SfSystemException e) {
            throw new SystemFault(e);
        }
        catch (ObjectAlreadyExistsException e) {
            throw new ObjectAlreadyExistsFault(e);
        }
        catch (InvalidNameException e) {
            throw new IllegalArgumentFault(e);
        }
        catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }
    }

    /**
     * Move a document folder to a new parent.
     *
     * @param sessionId a session identifier
     * @param folderId a folder ID
     * @param newParentId a parent folder ID
     * @return the moved document folder object
     * @throws InvalidSessionFault invalid session identifier
     * @throws NoSuchObjectFault if the folder or parent folder cannot be found
     * @throws PermissionDeniedFault if the user denies permission
     * @throws SystemFault if something goes wrong in the system
     */
    public DocumentFolderSoapDO moveDocumentFolder(
            String sessionId,
            String folderId,
            String newParentId)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            PermissionDeniedFault,
            SystemFault {
        try {
            checkAndSaveSessionId(sessionId);
            FolderPath workingFolderPath = getFolderPath(folderId);
            FolderPath destFolderPath = getFolderPath(newParentId);

            // Moving a folder needs DELETE on the folder itself and CREATE_DOCUMENT_FOLDER on the
            // new parent, as creating a folder there does.
            checkPermission(workingFolderPath, DocumentFolderType.CATEGORY_DELETE.DELETE);
            checkPermission(destFolderPath, DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT_FOLDER);

            getDocMan().moveDocumentFolder(workingFolderPath, destFolderPath,
                new UserSessionKey[] {getSessionKey()});
            // The folder is reloaded under the new parent by its folder name, because the old path
            // no longer resolves.
            DocumentFolderDO newDO = getDocMan().getDocumentFolderData(
                new FolderPath(destFolderPath, workingFolderPath.getFolderName()),
                new UserSessionKey[] {getSessionKey()});
            return (DocumentFolderSoapDO)
                DocumentFolderSoapDOMarshaler.getInstance().rmiToSoap(newDO);
        }
        catch (RBACPermissionDeniedException e) {
            throw new PermissionDeniedFault(e);
        }
    }

    /**
     * Delete a document folder. Root folder at a project level cannot be deleted.
     *
     * @param sessionId a session identifier
     * @param folderId a folder ID
     * @throws InvalidSessionFault invalid session identifier
     * @throws NoSuchObjectFault if the ID does not exists
     * @throws PermissionDeniedFault if the user denies permission
     * @throws InvalidOperationFault if trying to delete root folder
     * @throws IllegalArgumentFault if folderId is null or empty
     * @throws SystemFault if something goes wrong in the system
     */
    public void deleteDocumentFolder(
            String sessionId,
            String folderId)
            throws InvalidSessionFault,
            PermissionDeniedFault,
            NoSuchObjectFault,
            SystemFault,
            IllegalArgumentFault,
            InvalidOperationFault {
        // folderId is validated before the session is checked.
        validateString("folderId", folderId);

        try {
            checkAndSaveSessionId(sessionId);
            FolderPath folderPath = getFolderPath(folderId);
            // The permission check runs before the root check, so a caller without DELETE gets
            // PermissionDeniedFault even when targeting the root folder.
            checkPermission(folderPath, DocumentFolderType.CATEGORY_DELETE.DELETE);
            FolderPath appFolder = DocManApplication.getApplicationFolder(folderPath.getProjectPath());
            // Each project's top-level document folder is the folder named "root" under the
            // document manager's application folder. Deleting it is refused.
            FolderPath rootFolder = new FolderPath(appFolder, "root");

            if (folderPath.equals(rootFolder)) {
                throw new InvalidOperationFault("Cannot delete the top-level document folder.");
            }

            getDocMan().deleteDocumentFolder(folderPath,
                    new UserSessionKey[] {getSessionKey()});
        }
        catch (RBACPermissionDeniedException e) {
            throw new PermissionDeniedFault(e);
        }
        catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Create a document in the system.
     *
     * @param sessionId a session identifier
     * @param parentId a folder/project ID
     * @param name a document name
     * @param description a document description
     * @param comment value of check-in comment
     * @param status the status of the document
     * @param checkOut specifies if the document should be checked out
     * @param fileName the name of the file represented by the document
     * @param contentType the type of file represented by this document
     * @param attachedFileId ID from the storeFile method
     * @return a document object
     * @throws InvalidSessionFault invalid session identifier
     * @throws PermissionDeniedFault if the user denies permission
     * @throws NoSuchObjectFault if the folder/project ID cannot be found
     * @throws IllegalArgumentFault if an argument is invalid
     * @throws SystemFault if something goes wrong in the system
     */
    public DocumentSoapDO createDocument(
    		String sessionId,
    		String parentId,
    		String name,
    		String description,
    		String comment,
            String status,
    		boolean checkOut,
    		String fileName,
    		String contentType,
    		String attachedFileId,
            String associationId,
            String associationDesc)
            throws InvalidSessionFault,
    		PermissionDeniedFault,
    		NoSuchObjectFault,
    		IllegalArgumentFault,
    		SystemFault,
            InvalidAssociationFault
    {
    	validateString("title", name);
    	validateString("description", description);
        // Creation accepts only "draft" and "final"; "review" is allowed only on update.
        validateChoice("status", new String[] {"draft", "final"}, status);
    	validateString("fileName", fileName);
    	validateString("mimeType", contentType);
    	validateString("fileId", attachedFileId);

    	// The version-one API has no lock options. Download restriction is always false, and force
    	// unlock follows checkOut, so a document created checked out always allows force unlock.
    	DocumentDO document = createDocument(sessionId, parentId, name,
                description, comment, status, checkOut, false, checkOut,
                fileName, contentType, attachedFileId,
                associationId, associationDesc);

    	return ( DocumentSoapDO )
    			DocumentSoapDOMarshaler.getInstance().rmiToSoap( document );
    }

    /**
     * Create a document in the system, an extension that will be returning
     * locking information for the document.
     *
     * @param sessionId a session identifier
     * @param parentId a folder/project ID
     * @param name a document name
     * @param description a document description
     * @param comment value of check-in comment
     * @param status the status of the document
     * @param checkOut specifies if the document should be checked out
     * @param lockedRestricted specifies if download is restricted for locked document
     * @param forceUnlockEnabled specifies if force unlock is allowed for a locked document
     * @param fileName the name of the file represented by the document
     * @param contentType the type of file represented by this document
     * @param attachedFileId ID from the storeFile method
     * @return a document object
     * @throws InvalidSessionFault invalid session identifier
     * @throws PermissionDeniedFault if the user denies permission
     * @throws NoSuchObjectFault if the folder/project ID cannot be found
     * @throws IllegalArgumentFault if an argument is invalid
     * @throws SystemFault if something goes wrong in the system
     */
    public Document2SoapDO createDocument2(
            String sessionId,
            String parentId,
            String name,
            String description,
            String comment,
            String status,
            boolean checkOut,
            boolean lockedRestricted,
            boolean forceUnlockEnabled,
            String fileName,
            String contentType,
            String attachedFileId,
            String associationId,
            String associationDesc)
            throws InvalidSessionFault,
            PermissionDeniedFault,
            NoSuchObjectFault,
            IllegalArgumentFault,
            SystemFault,
            InvalidAssociationFault
    {
        validateString("title", name);
        validateString("description", description);
        validateChoice("status", new String[] {"draft", "final"}, status);
        validateString("fileName", fileName);
        validateString("mimeType", contentType);
        validateString("fileId", attachedFileId);
        
        // Download restriction and force unlock only make sense on a locked document, so both are
        // refused unless checkOut is true. The fault names use the client-facing names
        // createDownloadRestricted, createLocked and allowForceUnlock.
        if (!checkOut) {
        	if (lockedRestricted) {
        		throw new IllegalArgumentFault("createDownloadRestricted", 
        				"createDownloadRestricted cannot be set to true, when createLocked is false");
        	}
        	if (forceUnlockEnabled) {
        		throw new IllegalArgumentFault("allowForceUnlock", 
        				"allowForceUnlock cannot be set to true, when createLocked is false");
        	}
        }

        DocumentDO document = createDocument(sessionId, parentId, name,
                description, comment, status, checkOut, lockedRestricted, forceUnlockEnabled,
                fileName, contentType, attachedFileId,
                associationId, associationDesc);

        return ( Document2SoapDO )
                Document2SoapDOMarshaler.getInstance().rmiToSoap( document );
    }

    /**
     * The implementation of the create document operations.
     *
     * @throws InvalidSessionFault invalid session identifier
     * @throws PermissionDeniedFault if the user denies permission
     * @throws NoSuchObjectFault if the folder/project ID cannot be found
     * @throws IllegalArgumentFault if an argument is invalid or the file is too large
     * @throws SystemFault if something goes wrong in the system
     * @throws InvalidAssociationFault if invalid association is specified
     */
    private DocumentDO createDocument(
            String sessionId,
            String parentId,
            String name,
            String description,
            String comment,
            String status,
            boolean checkOut,
            boolean lockedRestricted,
            boolean forceUnlockEnabled,
            String fileName,
            String contentType,
            String attachedFileId,
            String associationId,
            String associationDesc)
            throws InvalidSessionFault,
            PermissionDeniedFault,
            NoSuchObjectFault,
            IllegalArgumentFault,
            SystemFault,
            InvalidAssociationFault {
        // Shared create for both file-based variants. The order is session check, folder
        // permission, file storage, size rule, association check, and then the document is
        // created.
        try {
            checkAndSaveSessionId(sessionId);
            FolderPath folderPath = getFolderPath(parentId, DocumentFolderType.getType());
            Operation operation = DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT;
            checkPermission(folderPath, operation);

            // The uploaded file is bound to a stored file before the size rule runs, because the
            // rule works on the stored file's actual size.
            GuidKey fileKey = storeFile(attachedFileId);
            StoredFileDO storedFile = new StoredFileDO();
            storedFile.setRawFileId(fileKey);
            storedFile.setFileName(fileName);
            storedFile.setMimeType(contentType);
            storedFile.setFileSize(getStoredFileSize(fileKey));
            
            StoredFileDO[] storedFileArr = {storedFile};
            
            // A true result from the size rule means the file is too large, and creation stops
            // with an IllegalArgumentFault that states the configured limit in MB.
            if(getAttachment().checkAttachSizeRule(storedFileArr , DocManApplication.getName(),
                    new UserSessionKey[] {getSessionKey()})) {
                double defaultFileSize =  getConfigurationService().getConfiguration(new UserSessionKey[] {getSessionKey()}).getDocumentMaxFileUploadSize();
                throw new IllegalArgumentFault("The uploaded file size exceeded the maximum allowed limit which is "+defaultFileSize+"MB");
            }

            ObjectKey associationKey = null;

            // An association is optional on create. A null or empty associationId leaves
            // associationKey null and skips the view check.
            if (!isStrEmpty(associationId)) {
                associationKey = getCoreService().getObjectKey(associationId,
                    new UserSessionKey[] {getSessionKey()});

                boolean checkView = checkPermissionForView(getSessionKey(), getUserName(), associationKey);

                // An association the caller cannot view is reported as NoSuchObjectFault. Other
                // association failures from the server become InvalidAssociationFault.
                if (!checkView) {
                    throw new NoSuchObjectFault("Associated Object does not have view Permission");
                }

            }

            // The locale is always Locale.US. The content URL is null because the content comes
            // from the stored file.
            DocumentDO document = getDocMan().createDocumentWithAssociation(
                    folderPath, name, description, comment,
                    Locale.US, contentType, fileName, fileKey, getStoredFileSize(fileKey),
                    null, status, checkOut, lockedRestricted, forceUnlockEnabled, 
                    associationKey, associationDesc,
                    new UserSessionKey[]{getSessionKey()});
            return document;
        }
        catch (IllegalArgumentException e) {
            throw new IllegalArgumentFault(e);
        }
        catch (SfSystemException e) {
            throw new SystemFault(e);
        }
        catch (InvalidDocumentContentException e) {
            throw new IllegalArgumentFault(e);
        }
        catch (NoSuchObjectException e) {
            throw new InvalidAssociationFault(e);
        }
        catch (InvalidDocumentAssociationException e) {
            throw new InvalidAssociationFault(e);
        }
        catch (InvalidDocumentAssociationStatusException e) {
            throw new InvalidAssociationFault(e);
        }
        catch (InvalidUsernameException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Create a new document given a URL as the document content.
     *
     * @param sessionId a session identifier
     * @param parentId a folder/project ID
     * @param name a document name
     * @param description a document description
     * @param comment value of check-in comment
     * @param status the status of the document
     * @param checkOut specifies if the document should be checked out
     * @param externalUrl a URL specifying the document's content
     * @return a document object
     * @throws InvalidSessionFault invalid session identifier
     * @throws InvalidDocumentContentFault if the URL specifying the document's
     *         content does not exists or is not accessible
     * @throws PermissionDeniedFault if the user denies permission
     * @throws IllegalArgumentFault if the externalUrl is null OR the url does
     *         not exists OR the url is not accessable OR the url contains an
     *         invalid protocol
     * @throws SystemFault if something goes wrong in the system
     * @throws NoSuchObjectFault if the folder/project ID cannot be found
     * @throws InvalidAssociationFault if invalid association is specified
     */
    public DocumentSoapDO createDocumentWithUrl(
    		String sessionId,
    		String parentId,
    		String name,
    		String description,
    		String comment,
            String status,
    		boolean checkOut,
    		String externalUrl,
            String associationId,
            String associationDesc)
            throws InvalidSessionFault,
    		PermissionDeniedFault,
    		NoSuchObjectFault,
    		IllegalArgumentFault,
    		SystemFault,
    		InvalidDocumentContentFault,
            InvalidAssociationFault {
    	validateString("title", name);
    	validateString("description", description);
        validateChoice("status", new String[] {"draft", "final"}, status);
    	validateString("fileUrl", externalUrl);

    	// This applies the same defaults as createDocument: no download restriction, and force
    	// unlock enabled exactly when the document is created checked out.
    	DocumentDO newDoc = createDocumentWithUrl(sessionId, parentId, name, description,
                comment, status, checkOut, false, checkOut,
                externalUrl, associationId, associationDesc);

    	return ( DocumentSoapDO )
    			DocumentSoapDOMarshaler.getInstance().rmiToSoap( newDoc );
    }

    /**
     * Create a new document given a URL as the document content.
     *
     * @param sessionId a session identifier
     * @param parentId a folder/project ID
     * @param name a document name
     * @param description a document description
     * @param comment value of check-in comment
     * @param status the status of the document
     * @param checkOut specifies if the document should be checked out
     * @param lockedRestricted specifies if download is restricted for locked document
     * @param forceUnlockEnabled specifies if force unlock is allowed for a locked document
     * @param externalUrl a URL specifying the document's content
     * @return a document object
     * @throws InvalidSessionFault invalid session identifier
     * @throws InvalidDocumentContentFault if the URL specifying the document's
     *         content does not exists or is not accessible
     * @throws PermissionDeniedFault if the user denies permission
     * @throws IllegalArgumentFault if the externalUrl is null OR the url does
     *         not exists OR the url is not accessable OR the url contains an
     *         invalid protocol
     * @throws SystemFault if something goes wrong in the system
     * @throws NoSuchObjectFault if the folder/project ID cannot be found
     * @throws InvalidAssociationFault if invalid association is specified
     */
    public Document2SoapDO createDocumentWithUrl2(
            String sessionId,
            String parentId,
            String name,
            String description,
            String comment,
            String status,
            boolean checkOut,
            boolean lockedRestricted,
            boolean forceUnlockEnabled,
            String externalUrl,
            String associationId,
            String associationDesc)
            throws InvalidSessionFault,
            PermissionDeniedFault,
            NoSuchObjectFault,
            IllegalArgumentFault,
            SystemFault,
            InvalidDocumentContentFault,
            InvalidAssociationFault {
        validateString("title", name);
        validateString("description", description);
        validateChoice("status", new String[] {"draft", "final"}, status);
        validateString("fileUrl", externalUrl);

        // This applies the same lock-option rule as createDocument2: both options need checkOut.
        if (!checkOut) {
        	if (lockedRestricted) {
        		throw new IllegalArgumentFault("createDownloadRestricted", 
        		        "createDownloadRestricted cannot be set to true, when createLocked is false");
        	}
        	if (forceUnlockEnabled) {
        		throw new IllegalArgumentFault("allowForceUnlock", 
        		        "allowForceUnlock cannot be set to true, when createLocked is false");
        	}
        }

        DocumentDO newDoc = createDocumentWithUrl(sessionId, parentId, name, description,
                comment, status, checkOut, lockedRestricted, forceUnlockEnabled,
                externalUrl, associationId, associationDesc);

        return ( Document2SoapDO )
                Document2SoapDOMarshaler.getInstance().rmiToSoap( newDoc );
    }

    /**
     * The implementation of the createDocumentWithUrl operation.
     *
     * @throws InvalidSessionFault invalid session identifier
     * @throws InvalidDocumentContentFault if the URL specifying the document's
     *         content does not exists or is not accessible
     * @throws PermissionDeniedFault if the user denies permission
     * @throws IllegalArgumentFault if the externalUrl is null OR the url does
     *         not exists OR the url is not accessable OR the url contains an
     *         invalid protocol
     * @throws SystemFault if something goes wrong in the system
     * @throws NoSuchObjectFault if the folder/project ID cannot be found
     * @throws InvalidAssociationFault if invalid association is specified
     */
    private DocumentDO createDocumentWithUrl(
            String sessionId,
            String parentId,
            String name,
            String description,
            String comment,
            String status,
            boolean checkOut,
            boolean lockedRestricted,
            boolean forceUnlockEnabled,
            String externalUrl,
            String associationId,
            String associationDesc)
            throws InvalidSessionFault,
            PermissionDeniedFault,
            NoSuchObjectFault,
            IllegalArgumentFault,
            SystemFault,
            InvalidDocumentContentFault,
            InvalidAssociationFault {
        // Shared create for both URL variants. The order is session check, folder permission,
        // association check, and then the document is created; no file is stored.
        try {
            checkAndSaveSessionId(sessionId);
            FolderPath folderPath = getFolderPath(parentId, DocumentFolderType.getType());
            Operation operation = DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT;
            checkPermission(folderPath, operation);
            ObjectKey associationKey = null;

            if (!isStrEmpty(associationId)) {
                associationKey = getCoreService().getObjectKey(associationId,
                    new UserSessionKey[] {getSessionKey()});

                boolean checkView = checkPermissionForView(getSessionKey(), getUserName(), associationKey);

                if (!checkView) {
                    throw new NoSuchObjectFault("Associated Object does not have view Permission");
                }

            }

            // A URL document has no content type, file name, file key or size. Null and 0L are
            // passed for those, and the external URL carries the content.
            DocumentDO document = getDocMan().createDocumentWithAssociation(
                    folderPath, name, description, comment,
                    Locale.US, null, null, null, 0L, externalUrl, status,
                    checkOut, lockedRestricted, forceUnlockEnabled, 
                    associationKey, associationDesc, new UserSessionKey[]{getSessionKey()});
            return document;
        }
        catch (IllegalArgumentException e) {
            throw new IllegalArgumentFault(e);
        }
        catch (SfSystemException e) {
            throw new SystemFault(e);
        }
        catch (NoSuchObjectException e) {
            throw new InvalidAssociationFault(e);
        }
        catch (InvalidDocumentContentException e) {
            throw new InvalidDocumentContentFault(e);
        }
        catch (InvalidDocumentAssociationException e) {
            throw new InvalidAssociationFault(e);
        }
        catch (InvalidDocumentAssociationStatusException e) {
            throw new InvalidAssociationFault(e);
        }
        catch (InvalidUsernameException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Move a document to a given folder.
     *
     * @param sessionId a session identifier
     * @param documentId a document ID
     * @param targetFolderId a folder ID
     * @return the moved document object
     * @throws InvalidSessionFault invalid session identifier
     * @throws NoSuchObjectFault if the document or folder ID cannot be found
     * @throws PermissionDeniedFault if the user denies permission
     * @throws SystemFault if something goes wrong in the system
     */
    public DocumentSoapDO moveDocument(
            String sessionId,
            String documentId,
            String targetFolderId)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            PermissionDeniedFault,
            SystemFault {
    	// moveDocument and moveDocument2 share moveDoc and differ only in the marshaler used for
    	// the result.
    	DocumentDO document = moveDoc(sessionId, documentId, targetFolderId);
        return (DocumentSoapDO)
        	DocumentSoapDOMarshaler.getInstance().rmiToSoap(document);
    }

    /**
     * Move a document to a given folder.
     *
     * @param sessionId a session identifier
     * @param documentId a document ID
     * @param targetFolderId a folder ID
     * @return the moved document object
     * @throws InvalidSessionFault invalid session identifier
     * @throws NoSuchObjectFault if the document or folder ID cannot be found
     * @throws PermissionDeniedFault if the user denies permission
     * @throws SystemFault if something goes wrong in the system
     */
    public Document2SoapDO moveDocument2(
            String sessionId,
            String documentId,
            String targetFolderId)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            PermissionDeniedFault,
            SystemFault {
    	DocumentDO document = moveDoc(sessionId, documentId, targetFolderId);
        return (Document2SoapDO)
        	Document2SoapDOMarshaler.getInstance().rmiToSoap(document);
    }
    
    /**
     * Moves a document and returns it as reloaded from its new folder.
     */
    private DocumentDO moveDoc(
            String sessionId,
            String documentId,
            String targetFolderId)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            PermissionDeniedFault,
            SystemFault {
        try {
            checkAndSaveSessionId(sessionId);
            ItemPath documentPath = getItemPath(documentId, DocumentType.getType());
            // A move needs DELETE on the document and CREATE_DOCUMENT on the target folder: it
            // removes the document from one place and adds it to another.
            checkPermission(documentPath, DocumentType.CATEGORY_DELETE.DELETE);
            FolderPath folderPath = getFolderPath(targetFolderId, DocumentFolderType.getType());
            checkPermission(folderPath, DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT);

            getDocMan().moveDocument(documentPath, folderPath,
                new UserSessionKey[]{getSessionKey()});
            // The moved document is reloaded from the target folder by its item name, because its
            // old path no longer points to it.
            return getDocMan().getDocumentData(new ItemPath(folderPath, documentPath.getItemName()),
                new UserSessionKey[]{getSessionKey()});
        }
        catch (RBACPermissionDeniedException e) {
            throw new PermissionDeniedFault(e);
        }
        catch (InvalidDocumentStatusException e) {
            throw new PermissionDeniedFault(e);
        }
    }

    /**
     * Delete a document from its parent folder/project.
     *
     * @param sessionId a session identifier
     * @param documentId a document ID
     * @throws InvalidSessionFault invalid session identifier
     * @throws NoSuchObjectFault if the document ID does not exist
     * @throws PermissionDeniedFault if the user denies permission
     * @throws SystemFault if something goes wrong in the system
     */
    public void deleteDocument(
            String sessionId,
            String documentId)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            PermissionDeniedFault,
            SystemFault {
        try {
            checkAndSaveSessionId(sessionId);
            ItemPath documentPath = getItemPath(documentId, DocumentType.getType());
            // Deleting a whole document needs DELETE on the document.
            checkPermission(documentPath, DocumentType.CATEGORY_DELETE.DELETE);
            getDocMan().deleteDocument(documentPath,
                    new UserSessionKey[] {getSessionKey()});
        }
        catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Get a document object.
     *
     * @param sessionId a session identifier
     * @param documentId a document ID
     * @param version a document version
     * @return a document object
     * @throws InvalidSessionFault invalid session identifier
     * @throws NoSuchObjectFault if the document ID does not exist
     * @throws NoSuchVersionFault if the document version does not exist
     * @throws PermissionDeniedFault if the user denies permission
     * @throws SystemFault if something goes wrong in the system
     */
    public DocumentSoapDO getDocumentData(
            String sessionId,
            String documentId,
            int version)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            NoSuchVersionFault,
            PermissionDeniedFault,
            SystemFault {
        try {
            checkAndSaveSessionId(sessionId);
            ItemPath documentPath = getItemPath(documentId, DocumentType.getType());
            // VIEW on the document is required. A version that does not exist maps to
            // NoSuchVersionFault.
            checkPermission(documentPath, DocumentType.CATEGORY_VIEW.VIEW);
            DocumentDO document = getDocMan().getDocumentData(documentPath, version,
                    new UserSessionKey[] {getSessionKey()});

            return ( DocumentSoapDO )
            	DocumentSoapDOMarshaler.getInstance().rmiToSoap( document );
        }
        catch (NoSuchVersionedObjectException e) {
            throw new NoSuchVersionFault(e);
        }
        catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Get a document object.
     *
     * @param sessionId a session identifier
     * @param documentId a document ID
     * @param version a document version
     * @return a document object
     * @throws InvalidSessionFault invalid session identifier
     * @throws NoSuchObjectFault if the document ID does not exist
     * @throws NoSuchVersionFault if the document version does not exist
     * @throws PermissionDeniedFault if the user denies permission
     * @throws SystemFault if something goes wrong in the system
     */
    public Document2SoapDO getDocumentData2(
            String sessionId,
            String documentId,
            int version)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            NoSuchVersionFault,
            PermissionDeniedFault,
            SystemFault {
        try {
            checkAndSaveSessionId(sessionId);
            ItemPath documentPath = getItemPath(documentId, DocumentType.getType());
            checkPermission(documentPath, DocumentType.CATEGORY_VIEW.VIEW);
            DocumentDO document = getDocMan().getDocumentData(documentPath, version,
                    new UserSessionKey[] {getSessionKey()});

            return ( Document2SoapDO )
            	Document2SoapDOMarshaler.getInstance().rmiToSoap( document );
        }
        catch (NoSuchVersionedObjectException e) {
            throw new NoSuchVersionFault(e);
        }
        catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Update the data of a given document.
     *
     * @param sessionId a session identifier
     * @param documentData a document object to be modified
     * @param attachedFileId an ID from the storeUploadedFile method
     * @throws InvalidSessionFault invalid session identifier
     * @throws NoSuchObjectFault if the document ID does not exist
     * @throws PermissionDeniedFault if the user denies permission
     * @throws VersionMismatchFault if someone else modified the document
     * @throws IllegalArgumentFault if the document title is empty
     * @throws SystemFault if something goes wrong in the system
     */
    public void setDocumentData(
            String sessionId,
            DocumentSoapDO documentData,
            String attachedFileId)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            PermissionDeniedFault,
            IllegalArgumentFault,
            VersionMismatchFault,
            SystemFault,
            InvalidDocumentContentFault {
    	validateString("title", documentData.getTitle());
        // Updates also accept "review" as a status. Creation accepts only "draft" and "final".
        validateChoice("status", new String[]{"draft", "final", "review"}, documentData.getStatus());

        // fileName and mimeType can be null if the fileId is null.
        if (attachedFileId != null){
	        validateString("fileName", documentData.getFileName());
	        validateString("mimeType", documentData.getMimeType());
        }
    	
        try {
        	checkAndSaveSessionId(sessionId);
            ItemPath documentPath = getItemPath(documentData.getId(), DocumentType.getType());
            checkPermission(documentPath, DocumentType.CATEGORY_EDIT.EDIT);

            DocumentDO originalDocumentData = getDocMan().getDocumentData(documentPath,
    	            new UserSessionKey[] {getSessionKey()});

    	    // A document locked by another user can be edited only with the FORCE_UNLOCK
    	    // permission. An unlocked document, or one locked by the caller, needs only EDIT.
    	    if (originalDocumentData.getLockedBy() != null
                    && !getUserName().equals(originalDocumentData.getLockedBy())) {
    	    	checkPermission(documentPath, DocumentType.CATEGORY_ADMIN.FORCE_UNLOCK);
    	    }

            DocumentDO documentDO = ( DocumentDO )
                DocumentSoapDOMarshaler.getInstance().soapToRmi(documentData);
            
            if (originalDocumentData.getLockedBy() == null ? documentData.getLockedBy() != null
                    : !originalDocumentData.getLockedBy().equals(documentData.getLockedBy())) {
                // if locking changed, store the matching forceUnlockEnabled flag
                documentDO.setAllowForceUnlock(documentData.getLockedBy() != null);
            }

            setDocumentData(documentDO, attachedFileId);
        }
        catch (IllegalArgumentException e) {
            throw new IllegalArgumentFault(e);
        }
        catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Update the data of a given document.
     *
     * @param sessionId a session identifier
     * @param documentData a document object to be modified
     * @param attachedFileId an ID from the storeUploadedFile method
     * @throws InvalidSessionFault invalid session identifier
     * @throws NoSuchObjectFault if the document ID does not exist
     * @throws PermissionDeniedFault if the user denies permission
     * @throws VersionMismatchFault if someone else modified the document
     * @throws IllegalArgumentFault if the document title is empty
     * @throws SystemFault if something goes wrong in the system
     */
    public void setDocumentData2(
            String sessionId,
            Document2SoapDO documentData,
            String attachedFileId)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            PermissionDeniedFault,
            IllegalArgumentFault,
            VersionMismatchFault,
            SystemFault,
            InvalidDocumentContentFault {
    	validateString("title", documentData.getTitle());
        validateChoice("status", new String[]{"draft", "final", "review"}, documentData.getStatus());

        // fileName and mimeType can be null if the fileId is null.
        if (attachedFileId != null){
            validateString("fileName", documentData.getFileName());
            validateString("mimeType", documentData.getMimeType());
        }

        // downloadRestricted and allowForceUnlock cannot be true when lockedBy is null
        if (documentData.getLockedBy() == null) {
	        if (documentData.getDownloadRestricted()) {
	        	throw new IllegalArgumentFault("downloadRestricted",
	                "downloadRestricted cannot be set to true, when lockedBy is null");
	        }
	        if (documentData.getAllowForceUnlock()) {
	        	throw new IllegalArgumentFault("allowForceUnlock",
	                "allowForceUnlock cannot be set to true, when lockedBy is null");
	        }
    	} 

        try {
        	checkAndSaveSessionId(sessionId);
            ItemPath documentPath = getItemPath(documentData.getId(), DocumentType.getType());
            checkPermission(documentPath, DocumentType.CATEGORY_EDIT.EDIT);

            DocumentDO originalDocumentData = getDocMan().getDocumentData(documentPath,
    	            new UserSessionKey[] {getSessionKey()});

            // super users are allowed to edit any locked document
    	    if (originalDocumentData.getLockedBy() != null
                    && !getUserName().equals(originalDocumentData.getLockedBy())
                    && !isSuperUser()) {
        	    // The flag is read from the stored document, not from the request, so a client
        	    // cannot grant itself force unlock by sending the flag.
        	    if (!originalDocumentData.getAllowForceUnlock()) {
        	    	// cannot edit the locked document
        	    	throw new PermissionDeniedFault("You do not have permission to edit a locked document.");
        	    }
	    	    checkPermission(documentPath, DocumentType.CATEGORY_ADMIN.FORCE_UNLOCK);
    	    }

            // The force unlock flag is taken from the request as sent. The null-lock checks above
            // guarantee it is false when the document is being left unlocked.
            DocumentDO documentDO = ( DocumentDO )
                Document2SoapDOMarshaler.getInstance().soapToRmi(documentData);

            setDocumentData(documentDO, attachedFileId);
        }
        catch (IllegalArgumentException e) {
            throw new IllegalArgumentFault(e);
        }
        catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }
    
    /**
     * Shared update for both setDocumentData variants. It normalizes the version and the file,
     * enforces the attachment size rule, and then saves the document.
     */
    private void setDocumentData(
            DocumentDO documentDO,
            String attachedFileId)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            IllegalArgumentFault,
            VersionMismatchFault,
            SystemFault,
            InvalidDocumentContentFault {
        // A negative current version is sent as 0, so the server never receives a version below
        // zero.
        if (documentDO.getCurrentVersion() < 0) {
            documentDO.setCurrentVersion(0);
        }

        try {
            // Null and empty attachedFileId are treated the same here: the file key is set to
            // null. Only a non-empty ID stores a new file and sets its size from the stored file.
            if (attachedFileId != null && attachedFileId.length() != 0) {
                documentDO.setFileKey(storeFile(attachedFileId));
                documentDO.setFileSize(getStoredFileSize(documentDO.getFileKey()));
                StoredFileDO storedFile = new StoredFileDO();
                storedFile.setRawFileId(documentDO.getFileKey());
                storedFile.setFileName(documentDO.getFileName());
                storedFile.setMimeType(documentDO.getMimeType());
                storedFile.setFileSize(documentDO.getFileSize());
                
                StoredFileDO[] storedFileArr = {storedFile};
                
                // The size rule is checked after the file has been stored, because the size comes
                // from the stored file. When the rule trips, the update is refused before
                // setDocumentData is called.
                if(getAttachment().checkAttachSizeRule(storedFileArr , DocManApplication.getName(),
                        new UserSessionKey[] {getSessionKey()})) {
                    // The configured limit is a double and is printed as is, so a limit of 50
                    // appears as "50.0MB" in the message.
                    double defaultFileSize =  getConfigurationService().getConfiguration(new UserSessionKey[] {getSessionKey()}).getDocumentMaxFileUploadSize();
                    throw new IllegalArgumentFault("The uploaded file size exceeded the maximum allowed limit which is "+defaultFileSize+"MB");
                }
            }
            else {
                documentDO.setFileKey(null);
            }

            getDocMan().setDocumentData(documentDO, new UserSessionKey[] {getSessionKey()});
        }
        catch (VersionMismatchException e) {
            throw new VersionMismatchFault(e);
        }
        catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }
        catch (InvalidUsernameException e) {
            throw new IllegalArgumentFault(e);
        }
        catch (FieldValueLengthException e) {
            throw new IllegalArgumentFault(e);
        }
        catch (InvalidDocumentContentException e) {
            throw new InvalidDocumentContentFault(e);
        }
        catch  (InvalidDocumentAssociationException e) {
            throw new IllegalArgumentFault(e);
        }
        catch (InvalidDocumentAssociationStatusException e) {
            throw new IllegalArgumentFault(e);
        }
    }

    /**
     * Update the data of a given document and attach an external association.
     *
     * @param sessionId a session identifier
     * @param documentData a document object to be modified
     * @param attachedFileId an ID from the storeUploadedFile method
     * @param associationId Id of the object to associate to the document
     * @param associationComment comment for the association
     * @throws InvalidSessionFault invalid session identifier
     * @throws NoSuchObjectFault if the document ID does not exist
     * @throws PermissionDeniedFault if the user denies permission
     * @throws VersionMismatchFault if someone else modified the document
     * @throws IllegalArgumentFault if the document title is empty
     * @throws SystemFault if something goes wrong in the system
     * @throws InvalidAssociationFault if invalid association is specified
     */
    public void setDocumentDataWithAssociation(
            String sessionId,
            DocumentSoapDO documentData,
            String attachedFileId,
            String associationId,
            String associationComment)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            PermissionDeniedFault,
            IllegalArgumentFault,
            VersionMismatchFault,
            SystemFault,
            InvalidDocumentContentFault,
            InvalidAssociationFault {
    	validateString("title", documentData.getTitle());
        validateChoice("status", new String[]{"draft", "final", "review"}, documentData.getStatus());

    	// fileName and mimeType can be null if the fileId is null.
        if (attachedFileId != null){
	        validateString("fileName", documentData.getFileName());
	        validateString("mimeType", documentData.getMimeType());
        }

    	try {
    		checkAndSaveSessionId(sessionId);
    		ItemPath documentPath = getItemPath(documentData.getId(), DocumentType.getType());
    		checkPermission(documentPath, DocumentType.CATEGORY_EDIT.EDIT);

    		DocumentDO originalDocumentData = getDocMan().getDocumentData(documentPath,
    				new UserSessionKey[] {getSessionKey()});

    		// This applies the same lock rule as setDocumentData: editing a document locked by
    		// another user needs FORCE_UNLOCK.
    		if (originalDocumentData.getLockedBy() != null
    				&& !getUserName().equals(originalDocumentData.getLockedBy())) {
    			checkPermission(documentPath, DocumentType.CATEGORY_ADMIN.FORCE_UNLOCK);
    		}

            DocumentDO documentDO = ( DocumentDO )
                DocumentSoapDOMarshaler.getInstance().soapToRmi(documentData);

            if (originalDocumentData.getLockedBy() == null ? documentData.getLockedBy() != null
                    : !originalDocumentData.getLockedBy().equals(documentData.getLockedBy())) {
                // if locking changed, store the matching forceUnlockEnabled flag
                documentDO.setAllowForceUnlock(documentData.getLockedBy() != null);
            }

            setDocumentDataWithAssociation(documentDO, attachedFileId, associationId, associationComment);
    	}
    	catch (IllegalArgumentException e) {
    		throw new IllegalArgumentFault(e);
    	}
    	catch (SfSystemException e) {
    		throw new SystemFault(e);
    	}
    }

    /**
     * Update the data of a given document and attach an external association.
     *
     * @param sessionId a session identifier
     * @param documentData a document object to be modified
     * @param attachedFileId an ID from the storeUploadedFile method
     * @param associationId Id of the object to associate to the document
     * @param associationComment comment for the association
     * @throws InvalidSessionFault invalid session identifier
     * @throws NoSuchObjectFault if the document ID does not exist
     * @throws PermissionDeniedFault if the user denies permission
     * @throws VersionMismatchFault if someone else modified the document
     * @throws IllegalArgumentFault if the document title is empty
     * @throws SystemFault if something goes wrong in the system
     * @throws InvalidAssociationFault if invalid association is specified
     */
    public void setDocumentDataWithAssociation2(
            String sessionId,
            Document2SoapDO documentData,
            String attachedFileId,
            String associationId,
            String associationComment)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            PermissionDeniedFault,
            IllegalArgumentFault,
            VersionMismatchFault,
            SystemFault,
            InvalidDocumentContentFault,
            InvalidAssociationFault {
        validateString("title", documentData.getTitle());
        validateChoice("status", new String[]{"draft", "final", "review"}, documentData.getStatus());

        // fileName and mimeType can be null if the fileId is null.
        if (attachedFileId != null){
            validateString("fileName", documentData.getFileName());
            validateString("mimeType", documentData.getMimeType());
        }

        // downloadRestricted and allowForceUnlock cannot be true when lockedBy is null
        if (documentData.getLockedBy() == null) {
	        if (documentData.getDownloadRestricted()) {
	        	throw new IllegalArgumentFault("downloadRestricted",
	                "downloadRestricted cannot be set to true, when lockedBy is null");
	        }
	        if (documentData.getAllowForceUnlock()) {
	        	throw new IllegalArgumentFault("allowForceUnlock",
	                "allowForceUnlock cannot be set to true, when lockedBy is null");
	        }
    	} 

        try {
            checkAndSaveSessionId(sessionId);
            ItemPath documentPath = getItemPath(documentData.getId(), DocumentType.getType());
            checkPermission(documentPath, DocumentType.CATEGORY_EDIT.EDIT);

            DocumentDO originalDocumentData = getDocMan().getDocumentData(documentPath,
                    new UserSessionKey[] {getSessionKey()});

            // super users are allowed to edit any locked document
            if (originalDocumentData.getLockedBy() != null
                    && !getUserName().equals(originalDocumentData.getLockedBy())
                    && !isSuperUser()) {
                if (!originalDocumentData.getAllowForceUnlock()) {
                    // cannot edit the locked document
                    throw new PermissionDeniedFault("You do not have permission to edit a locked document.");
                }
                checkPermission(documentPath, DocumentType.CATEGORY_ADMIN.FORCE_UNLOCK);
            }

            DocumentDO documentDO = ( DocumentDO )
                Document2SoapDOMarshaler.getInstance().soapToRmi(documentData);

            setDocumentDataWithAssociation(documentDO, attachedFileId, associationId, associationComment);
        }
        catch (IllegalArgumentException e) {
            throw new IllegalArgumentFault(e);
        }
        catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * Shared update that also records an association. It is called only after the caller's
     * permission and lock checks have passed.
     */
    private void setDocumentDataWithAssociation(
            DocumentDO documentDO,
            String attachedFileId,
            String associationId,
            String associationComment)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            PermissionDeniedFault,
            IllegalArgumentFault,
            VersionMismatchFault,
            SystemFault,
            InvalidDocumentContentFault,
            InvalidAssociationFault {
        // The association is resolved and its view permission checked before any file is stored.
        // An unknown or unviewable association therefore stops the update before storeFile runs.
        try {
            ObjectKey association = getCoreService().getObjectKey(associationId,
                    new UserSessionKey[] {getSessionKey()});

            boolean checkView = checkPermissionForView(getSessionKey(), getUserName(), association);

            // A missing view permission is reported as NoSuchObjectFault, the same fault as a
            // missing object, so the caller cannot tell the two cases apart.
            if (!checkView) {
                throw new NoSuchObjectFault("Associated Object does not have view Permission");
            }

            // Negative current versions are sent as 0, the same rule the plain update applies.
            if (documentDO.getCurrentVersion() < 0) {
                documentDO.setCurrentVersion(0);
            }

        	// Null and empty attachedFileId both clear the file key here, as in the shared
        	// setDocumentData.
        	if (attachedFileId != null && attachedFileId.length() != 0) {
    		    documentDO.setFileKey(storeFile(attachedFileId));
                documentDO.setFileSize(getStoredFileSize(documentDO.getFileKey()));
                StoredFileDO storedFile = new StoredFileDO();
                storedFile.setRawFileId(documentDO.getFileKey());
                storedFile.setFileName(documentDO.getFileName());
                storedFile.setMimeType(documentDO.getMimeType());
                storedFile.setFileSize(documentDO.getFileSize());

                StoredFileDO[] storedFileArr = {storedFile};

                if(getAttachment().checkAttachSizeRule(storedFileArr , DocManApplication.getName(),
                        new UserSessionKey[] {getSessionKey()})) {
                    double defaultFileSize =  getConfigurationService().getConfiguration(new UserSessionKey[] {getSessionKey()}).getDocumentMaxFileUploadSize();
                    throw new IllegalArgumentFault("The uploaded file size exceeded the maximum allowed limit which is "+defaultFileSize+"MB");
                }
    	    }
    	    else {
    		    documentDO.setFileKey(null);
    	    }

            getDocMan().setDocumentDataWithAssociation(documentDO, association,
                    associationComment, new UserSessionKey[] {getSessionKey()});
        }
        catch (VersionMismatchException e) {
            throw new VersionMismatchFault(e);
        }
        catch (NoSuchObjectException e) {
            throw new NoSuchObjectFault(e);
        }
        catch (InvalidUsernameException e) {
            throw new IllegalArgumentFault(e);
        }
        catch (FieldValueLengthException e) {
            throw new IllegalArgumentFault(e);
        }
        catch (InvalidDocumentContentException e) {
            throw new InvalidDocumentContentFault(e);
        }
        catch  (InvalidDocumentAssociationException e) {
            throw new InvalidAssociationFault(e);
        }
        catch (InvalidDocumentAssociationStatusException e) {
            throw new InvalidAssociationFault(e);
        }
    }

    /**
     * Get the file ID for a stored file.
     *
     * @param sessionId a session identifier
     * @param documentId a document ID
     * @param version  a document version
     * @return file id of the stored file
     * @throws InvalidSessionFault invalid session identifier
     * @throws NoSuchObjectFault if the document ID does not exist
     * @throws NoSuchVersionFault if the version ID does not exist
     * @throws PermissionDeniedFault if the user denies permission
     * @throws SystemFault if something goes wrong in the system
     */
    public String getDocumentFileId(
            String sessionId,
            String documentId,
            int version)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            NoSuchVersionFault,
            PermissionDeniedFault,
            SystemFault {
        try {
            checkAndSaveSessionId(sessionId);
            ItemPath documentPath = getItemPath(documentId, DocumentType.getType());
            checkPermission(documentPath, DocumentType.CATEGORY_VIEW.VIEW);

            DocumentDO documentData = getDocMan().getDocumentData(documentPath,
                    version, new UserSessionKey[] {getSessionKey()});
            // A document whose content is an external URL has no file key, so there is nothing to
            // download and the call fails with a SystemFault.
            if (documentData.getFileKey() == null) {
                throw new SystemFault("This document does not have an " +
                    "associated stored file");
            }

            // The file object records the document ID and the VIEW operation, so the view
            // permission can be checked again when the file is fetched.
            FileObject fileObject = new FileObject(documentData.getFileKey(), 3);
            fileObject.setObjectId(documentId);
            fileObject.setViewOperation(DocumentType.CATEGORY_VIEW.VIEW);

            // The file object is registered as an attribute of the current web service session
            // under its own ID. The returned ID refers to that session entry.
            WebServiceSession session = getSession();
            session.setAttribute(fileObject.getId(), fileObject);
            return fileObject.getId();
        }
        catch (NoSuchVersionedObjectException e) {
            throw new NoSuchVersionFault(e);
        }
        catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    /**
     * List all versions of a document item.
     *
     * @param sessionId a session identifier
     * @param documentId the document ID
     * @param includeDeletedVersions if true deleted versions will be listed
     * @return list of documents
     * @throws InvalidSessionFault invalid session identifier
     * @throws NoSuchObjectFault if the document ID does not exist
     * @throws PermissionDeniedFault if the user denies permission
     * @throws SystemFault if something goes wrong calling a service (Data Access Service or SearchQueryLanguage)
     */
    public Document2SoapList getDocumentVersions(
            String sessionId,
            String documentId, boolean
            includeDeletedVersions)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            PermissionDeniedFault,
            SystemFault {
    	try {
            checkAndSaveSessionId(sessionId);
            // There is no separate checkPermission here. A permission denial raised by the version
            // listing is mapped to PermissionDeniedFault.
            ItemPath documentPath = getItemPath(documentId, DocumentType.getType());
            DocumentList rmiList = getDocMan().listDocumentVersions(documentPath, null,
            		includeDeletedVersions, new UserSessionKey[]{getSessionKey()});
            return (Document2SoapList)
                Document2SoapListMarshaler.getInstance().rmiToSoap(rmiList);
        } catch (RBACPermissionDeniedException e) {
            throw new PermissionDeniedFault(e);
        } catch (SearchQuerySyntaxException e) {
            throw new SystemFault(e);
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }


    /**
     * Delete document versions.
     *
     * @param sessionId a session identifier
     * @param documentId the document ID
     * @param versionNumbers a list of document versions
     * @throws InvalidSessionFault invalid session identifier
     * @throws NoSuchObjectFault if the document ID does not exist
     * @throws PermissionDeniedFault if the user denies permission
     * @throws IllegalArgumentFault if the version number is not valid
     * @throws SystemFault if something goes wrong calling a service (Data Access Service or SearchQueryLanguage)
     * @throws SearchQuerySyntaxFault if a query cannot be constructed to list versions
     * @throws CannotDeleteDocumentVersionFault if the given versions cannot be deleted
     */
    public void deleteDocumentByVersions(
            String sessionId,
            String documentId,
            int[] versionNumbers)
            throws InvalidSessionFault,
            NoSuchObjectFault,
            PermissionDeniedFault,
            IllegalArgumentFault,
            SystemFault,
            SearchQuerySyntaxFault,
            CannotDeleteDocumentVersionFault {
        try {
            checkAndSaveSessionId(sessionId);
            ItemPath documentPath = getItemPath(documentId, DocumentType.getType());
            // DELETE permission is checked before the version numbers are validated, so a caller
            // without it learns nothing about which versions exist.
            checkPermission(documentPath, DocumentType.CATEGORY_DELETE.DELETE);

            // Only versions confirmed by validateVersions are passed on, in ascending order.
            List<Integer> validatedVersions = validateVersions(documentPath, versionNumbers);
            getDocMan().deleteDocumentVersions(documentPath, validatedVersions, new UserSessionKey[]{getSessionKey()});

        } catch (CannotDeleteDocumentVersionException e) {
            throw new CannotDeleteDocumentVersionFault(e);
        } catch (SfSystemException e) {
            throw new SystemFault(e);
        }
    }

    //==============================================================================
    // Private Methods
    //==============================================================================

    /**
     * This methods validates that the versions:
     * <ul><li>Exist for the given document</li>
     *     <li>Are unique</li>
     * </ul>
     * @param documentPath Document path of the object.
     * @param versionNumbers Version numbers listed for the given document object.
     * @return the validated version numbers
     * @throws IllegalArgumentFault Illegal argument fault invalid version number used.
     * @throws SearchQuerySyntaxFault Releated to the version query.
     * @throws InvalidSessionFault Releated to the version query.
     * @throws PermissionDeniedFault Releated to security.
     */
    private List<Integer> validateVersions(ItemPath documentPath, int[] versionNumbers) throws
            IllegalArgumentFault, SearchQuerySyntaxFault, InvalidSessionFault, PermissionDeniedFault {
        // A null or empty array is rejected before any lookup, so a delete call always names at
        // least one version.
        if (versionNumbers == null || versionNumbers.length == 0) {
            throw new IllegalArgumentFault("Invalid version numbers.");
        }

        // Sorting puts duplicates next to each other, so one pass over neighbours finds them. For
        // example, {3, 1, 3} becomes {1, 3, 3}, and the duplicate is found at index 2. The
        // caller's array is sorted in place, and the validated list is returned in ascending
        // order.
        Arrays.sort(versionNumbers);
        for (int i = 1; i < versionNumbers.length; i++) {
            if (versionNumbers[i] == versionNumbers[i-1]) {
                throw new IllegalArgumentFault("Given version numbers contain duplicates.");
            }
        }
        DocumentList<DocumentRow> docVersions = null;
        try {
            // Passing false leaves deleted versions out of this list. A version that was already
            // deleted therefore counts as invalid and cannot be named a second time.
            docVersions = getDocMan().listDocumentVersions(documentPath, null, false,
                new UserSessionKey[] {getSessionKey()});
        } catch (RBACPermissionDeniedException e) {
            throw new PermissionDeniedFault(e);
        } catch (SearchQuerySyntaxException e) {
            throw new SearchQuerySyntaxFault(e);
        }

        ArrayList<Integer> docVersionNumbers = new ArrayList<Integer>();
        for (DocumentRow document : docVersions) {
            docVersionNumbers.add(document.getVersionNumber());
        }

        List<Integer> validVersionNumbers = new ArrayList<Integer>();
        StringBuilder invalidVersionNumbers = new StringBuilder();
        for (int i = 0; i < versionNumbers.length; i++) {
           // The int is boxed to an Integer, so contains compares by value against the version
           // numbers the document really has.
           if (docVersionNumbers.contains(versionNumbers[i])) {
              validVersionNumbers.add(versionNumbers[i]);
           } else {
              invalidVersionNumbers.append(invalidVersionNumbers.length() > 0 ? ", " : "")
                    .append(versionNumbers[i]);
            }
        }
        // If any requested version is unknown, the whole request is refused and no version is
        // deleted, even when the other versions are valid.
        if (!StringUtil.isEmptyContents(invalidVersionNumbers.toString())) {
            throw new IllegalArgumentFault("Invalid document version numbers:" +
                  invalidVersionNumbers.toString());
        }
        return validVersionNumbers;
    }

    /**
     * Checks view access on any object type by looking up that type's "view.view" operation, so
     * one helper covers associations to objects of any kind. It returns the access check result
     * and never throws for a denial.
     */
    private boolean checkPermissionForView(UserSessionKey sessionKey, String username, ObjectKey targetKey)
            throws InvalidUsernameException {
        ObjectType objectType = targetKey.getObjectType();
        // The operation is looked up by name on the target's own type because the association
        // target can be of any object type.
        Operation operation = objectType.findOperationByName("view.view");
        boolean hasViewPermission = getAccessControlService()
                .hasPermission(username, operation, targetKey, new UserSessionKey[] {sessionKey});

        return hasViewPermission;
    }
}
