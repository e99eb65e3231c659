/*
 * Acts as a client-side proxy for a document-manager SOAP service and sends each operation through
 * Apache Axis, relying on ClientSoapStub for the endpoint set up from the constructor URL. Every
 * method follows the same path. It gathers its arguments in declaration order into a list, running
 * each non-null String through replaceAll and adding every other value unchanged. It then asks the
 * inherited getServiceCall for an Axis Call, lets the data types involved register their mappings
 * on that Call, and invokes it with the list turned into an array. Methods with a return type cast
 * the invoke result to the expected class, void methods discard it, and the class declares no
 * fields of its own.
 */
package com.galroto.ce.soap60.webservices.docman;

import com.galroto.ce.soap60.types.SoapFilter;
import com.galroto.ce.soap60.webservices.ClientSoapStub;

import java.rmi.RemoteException;

import org.apache.axis.client.Call;

/**
 * Client stub for the document manager SOAP service
 */
public class DocumentAppSoapStub 
    extends ClientSoapStub
    implements IDocumentAppSoap
{

    /*
     * Constructor
     * @param soapServerUrl The URL of this web service
     */
    public DocumentAppSoapStub ( final String soapServerUrl )
    {
        
        // The URL goes only to ClientSoapStub; this constructor adds no setup of its own, so
        // anything about reaching the server is handled by the superclass.
        super ( soapServerUrl );
        
    }
    
    /**
     * @param sessionId
     * @param parentId
     * @param recursive
     * @throws RemoteException
     */ 
    public DocumentFolderSoapList getDocumentFolderList 
    ( final java.lang.String sessionId, final java.lang.String parentId,
            final boolean recursive )
            throws RemoteException
    {

        // Arguments are collected in the order the operation takes them, and invoke sends them by
        // position, so swapping two add calls would hand the server parentId where it expects
        // sessionId.
        final java.util.List paramList = new java.util.ArrayList ();
        // A null String is added as null; only non-null values go through replaceAll, which is
        // what keeps a missing argument from throwing NullPointerException here.
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( parentId == null ) ? parentId : parentId.replaceAll (
                "", " " ) );
        // The primitive boolean is autoboxed to a Boolean, since the list and the Object array
        // handed to invoke can hold only objects.
        paramList.add ( recursive );

        final Call call = this.getServiceCall ( "" );
        // Registration happens on this same Call object and must come before invoke; registering
        // after the call would have no effect on the request already sent.
        DocumentFolderSoapList.registerTypeMappings ( call );
        // invoke is synchronous: it sends the parameters and waits for the reply, and a SOAP fault
        // arrives as an AxisFault, which is a RemoteException and so passes out through this
        // method's throws clause.
        final java.lang.Object o = call.invoke ( paramList.toArray () );
        // A reply of some other type fails here with ClassCastException, while a null reply is
        // returned to the caller as null.
        return ( ( DocumentFolderSoapList ) o );
    }
    
    /**
     * @param sessionId
     * @param documentFolderData
     * @throws RemoteException
     */ 
    public void setDocumentFolderData 
    ( final java.lang.String sessionId, final DocumentFolderSoapDO documentFolderData )
            throws RemoteException
    {

        // Only sessionId goes through the null-guarded replaceAll; the folder object is added as
        // it stands, so none of its contents are touched before sending.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( documentFolderData );
        final Call call = this.getServiceCall ( "" );
        // The folder data type is the one non-String argument in this request, and its type is the
        // only one registered on the Call.
        DocumentFolderSoapDO.registerTypeMappings ( call );
        // The value returned by invoke is dropped, so the caller learns of success only by the
        // absence of a RemoteException.
        call.invoke ( paramList.toArray () );
    }
    
    /**
     * @param sessionId
     * @param folderId
     * @throws RemoteException
     */ 
    public DocumentFolderSoapDO getDocumentFolderData 
    ( final java.lang.String sessionId, final java.lang.String folderId )
            throws RemoteException
    {

        // The request shape matches getDocumentFolderList without the recursive flag, and the
        // reply is read as a single folder object instead of a list.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( folderId == null ) ? folderId : folderId.replaceAll (
                "", " " ) );
        final Call call = this.getServiceCall ( "" );
        DocumentFolderSoapDO.registerTypeMappings ( call );
        final java.lang.Object o = call.invoke ( paramList.toArray () );
        // The cast expects exactly a DocumentFolderSoapDO; a null reply comes back as null.
        return ( ( DocumentFolderSoapDO ) o );
    }
    
    /**
     * @param sessionId
     * @param username
     * @throws RemoteException
     */ 
    public DocumentReviewSoapList getAssignedDocumentReviewList 
    ( final java.lang.String sessionId, final java.lang.String username )
            throws RemoteException
    {

        // Takes a username instead of a container id; both Strings get the null-guarded
        // replaceAll, so an absent username reaches the server as a null parameter.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( username == null ) ? username : username.replaceAll (
                "", " " ) );
        final Call call = this.getServiceCall ( "" );
        // Only the review list type is registered because this request carries no filter array,
        // unlike getDocumentReviewList.
        DocumentReviewSoapList.registerTypeMappings ( call );
        final java.lang.Object o = call.invoke ( paramList.toArray () );
        return ( ( DocumentReviewSoapList ) o );
    }
    
    /**
     * @param sessionId
     * @param containerId
     * @param filters
     * @throws RemoteException
     */ 
    public DocumentReviewSoapList getDocumentReviewList 
    ( final java.lang.String sessionId, final java.lang.String containerId,
            final SoapFilter[] filters )
            throws RemoteException
    {

        // Three parameters go out in this order: session, container id, then the filter array.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( containerId == null ) ? containerId : containerId
                .replaceAll ( "", " " ) );
        // The SoapFilter array is added as one list element, not spread into separate parameters,
        // because List.add takes it as a single Object; a null array becomes one null parameter,
        // and an empty array is still sent as one parameter.
        paramList.add ( filters );

        final Call call = this.getServiceCall ( "" );
        // Two registrations are made on the same Call, one for the filter elements in the request
        // and one for the returned review list type, and both must happen before invoke.
        SoapFilter.registerTypeMappings ( call );
        DocumentReviewSoapList.registerTypeMappings ( call );
        final java.lang.Object o = call.invoke ( paramList.toArray () );
        return ( ( DocumentReviewSoapList ) o );
    }
    
    /**
     * @param sessionId
     * @param documentId
     * @param version
     * @param title
     * @param description
     * @param dueDate
     * @param requiredReviewers
     * @param optionalReviewers
     * @param attachDocument
     * @throws RemoteException
     */ 
    public DocumentReviewSoapDO createReview 
    ( final java.lang.String sessionId, final java.lang.String documentId,
            final int version, final java.lang.String title, final java.lang.String description,
            final java.util.Date dueDate, java.lang.String[] requiredReviewers,
            final java.lang.String[] optionalReviewers, final boolean attachDocument )
            throws RemoteException
    {

        // Nine parameters go out in declaration order: session, document id, version, title,
        // description, due date, required reviewers, optional reviewers and the attach flag.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( documentId == null ) ? documentId : documentId
                .replaceAll ( "", " " ) );
        // The int version is boxed explicitly into an Integer, while the boolean at the end relies
        // on autoboxing; either way invoke receives wrapper objects.
        paramList.add ( new java.lang.Integer ( version ) );
        paramList.add ( ( title == null ) ? title : title.replaceAll ( "", " " ) );
        paramList.add ( ( description == null ) ? description : description
                .replaceAll ( "", " " ) );
        // The Date and both reviewer arrays are added unchanged, so reviewer names inside the
        // arrays never pass through replaceAll; a null date or array is sent as a null parameter.
        paramList.add ( dueDate );
        paramList.add ( requiredReviewers );
        paramList.add ( optionalReviewers );
        paramList.add ( attachDocument );

        final Call call = this.getServiceCall ( "" );
        // Only the review result type is registered, and the arrays and Date rely on whatever
        // handling the Call already has.
        DocumentReviewSoapDO.registerTypeMappings ( call );
        final java.lang.Object o = call.invoke ( paramList.toArray () );
        return ( ( DocumentReviewSoapDO ) o );
    }
    
    /**
     * @param sessionId
     * @param parentId
     * @param filters
     * @throws RemoteException
     */ 
    public DocumentSoapList getDocumentList 
    ( final java.lang.String sessionId, final java.lang.String parentId,
            final SoapFilter[] filters )
    throws RemoteException
    {

        // The request is session, parent id and filter array, in that order, with the array kept
        // as a single element.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( parentId == null ) ? parentId : parentId.replaceAll (
                "", " " ) );
        paramList.add ( filters );

        final Call call = this.getServiceCall ( "" );        
        // The filter type is registered before the list type, and both precede invoke; the order
        // between the two registrations is not otherwise constrained by this code.
        SoapFilter.registerTypeMappings ( call );
        DocumentSoapList.registerTypeMappings ( call );
        final java.lang.Object o = call.invoke ( paramList.toArray () );
        return ( ( DocumentSoapList ) o );
    }

    /**
     * @param sessionId
     * @param parentId
     * @param filters
     * @throws RemoteException
     */
    public Document2SoapList getDocumentList2(final java.lang.String sessionId,
		    final java.lang.String parentId, final SoapFilter[] filters)
		    throws RemoteException {

	 // Builds the same request as getDocumentList; only the registered and returned type differs,
	 // Document2SoapList instead of DocumentSoapList.
	 final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( parentId == null ) ? parentId : parentId.replaceAll (
                "", " " ) );
        paramList.add ( filters );

        final Call call = this.getServiceCall ( "" );        
        SoapFilter.registerTypeMappings ( call );
        Document2SoapList.registerTypeMappings ( call );
        final java.lang.Object o = call.invoke ( paramList.toArray () );
        // A caller that expects DocumentSoapList must use getDocumentList, because this cast
        // accepts only Document2SoapList.
        return ( ( Document2SoapList ) o );
    }
    
    /**
     * @param sessionId
     * @param queryString
     * @param projectId
     * @param searchAttachments
     * @param currentVersionsOnly
     * @throws RemoteException
     */ 
    public DocumentSoapList findDocuments 
    ( final java.lang.String sessionId, final java.lang.String queryString,
            final java.lang.String projectId, final boolean searchAttachments,
            final boolean currentVersionsOnly )
            throws RemoteException
    {

        // Three Strings come first, then the two search flags as autoboxed Booleans; exchanging
        // the searchAttachments and currentVersionsOnly adds would swap their meaning at the
        // server with no error on the client.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( queryString == null ) ? queryString : queryString
                .replaceAll ( "", " " ) );
        paramList.add ( ( projectId == null ) ? projectId : projectId.replaceAll (
                "", " " ) );
        paramList.add ( searchAttachments );
        paramList.add ( currentVersionsOnly );

        final Call call = this.getServiceCall ( "" );        
        // No SoapFilter registration is made here, since this request sends no filter array.
        DocumentSoapList.registerTypeMappings ( call );
        final java.lang.Object o = call.invoke ( paramList.toArray () );
        return ( ( DocumentSoapList ) o );
    }
    
    
    /**
     * @param sessionId
     * @param queryString
     * @param projectId
     * @param searchAttachments
     * @param currentVersionsOnly
     * @throws RemoteException
     */ 
    public Document2SoapList findDocuments2 
    ( final java.lang.String sessionId, final java.lang.String queryString,
            final java.lang.String projectId, final boolean searchAttachments,
            final boolean currentVersionsOnly )
            throws RemoteException
    {

        // Uses the same five parameters in the same order as findDocuments; only the registered
        // and cast result type, Document2SoapList, differs.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( queryString == null ) ? queryString : queryString
                .replaceAll ( "", " " ) );
        paramList.add ( ( projectId == null ) ? projectId : projectId.replaceAll (
                "", " " ) );
        paramList.add ( searchAttachments );
        paramList.add ( currentVersionsOnly );

        final Call call = this.getServiceCall ( "" );        
        Document2SoapList.registerTypeMappings ( call );
        final java.lang.Object o = call.invoke ( paramList.toArray () );
        return ( ( Document2SoapList ) o );
    }    
    
    /**
     * @param sessionId
     * @param parentId
     * @param title
     * @param description
     * @throws RemoteException
     */ 
    public DocumentFolderSoapDO createDocumentFolder 
    ( final java.lang.String sessionId, final java.lang.String parentId,
            final java.lang.String title, final java.lang.String description )
            throws RemoteException
    {

        // Four Strings, each null-guarded, give the parent folder plus the title and description
        // of the new folder.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( parentId == null ) ? parentId : parentId.replaceAll (
                "", " " ) );
        paramList.add ( ( title == null ) ? title : title.replaceAll ( "", " " ) );
        paramList.add ( ( description == null ) ? description : description
                .replaceAll ( "", " " ) );

        final Call call = this.getServiceCall ( "" );        
        // The folder type is registered for the created folder that this method casts and returns.
        DocumentFolderSoapDO.registerTypeMappings ( call );
        final java.lang.Object o = call.invoke ( paramList.toArray () );
        return ( ( DocumentFolderSoapDO ) o );
    }
    
    /**
     * @param sessionId
     * @param folderId
     * @param destFolderId
     * @throws RemoteException
     */ 
    public DocumentFolderSoapDO moveDocumentFolder 
    ( final java.lang.String sessionId, final java.lang.String folderId,
            final java.lang.String destFolderId )
            throws RemoteException
    {

        // Three Strings: session, the folder to move and the destination folder id, in that order.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( folderId == null ) ? folderId : folderId.replaceAll (
                "", " " ) );
        paramList.add ( ( destFolderId == null ) ? destFolderId : destFolderId
                .replaceAll ( "", " " ) );
        
        final Call call = this.getServiceCall ( "" );        
        DocumentFolderSoapDO.registerTypeMappings ( call );
        final java.lang.Object o = call.invoke ( paramList.toArray () );
        // The reply is cast to a folder object, so the caller gets back the moved folder as the
        // server reports it.
        return ( ( DocumentFolderSoapDO ) o );
    }
    
    /**
     * @param sessionId
     * @param folderId
     * @throws RemoteException
     */ 
    public void deleteDocumentFolder 
    ( final java.lang.String sessionId, final java.lang.String folderId )
            throws RemoteException
    {

        // The request holds only the session and folder id, both null-guarded Strings.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( folderId == null ) ? folderId : folderId.replaceAll (
                "", " " ) );
        
        // No type mappings are registered because every argument is a String and no result is
        // read; only a RemoteException signals failure.
        final Call call = this.getServiceCall ( "" );        
        call.invoke ( paramList.toArray () );
    }
    
    /**
     * @param sessionId
     * @param parentId
     * @param title
     * @param description
     * @param versionComment
     * @param status
     * @param createLocked
     * @param fileName
     * @param mimeType
     * @param fileId
     * @param associationId
     * @param associationDesc
     * @throws RemoteException
     */ 
    public DocumentSoapDO createDocument 
    ( final java.lang.String sessionId, final java.lang.String parentId,
            final java.lang.String title, final java.lang.String description,
            final java.lang.String versionComment, final java.lang.String status,
            final boolean createLocked, final java.lang.String fileName,
            final java.lang.String mimeType, final java.lang.String fileId,
            final java.lang.String associationId, final java.lang.String associationDesc )
            throws RemoteException
    {

        // Twelve parameters. createLocked is the only non-String value and sits seventh, between
        // status and fileName, so the server reads it by that position.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( parentId == null ) ? parentId : parentId.replaceAll (
                "", " " ) );
        paramList.add ( ( title == null ) ? title : title.replaceAll ( "", " " ) );
        paramList.add ( ( description == null ) ? description : description
                .replaceAll ( "", " " ) );
        paramList.add ( ( versionComment == null ) ? versionComment : versionComment
                .replaceAll ( "", " " ) );
        paramList.add ( ( status == null ) ? status : status.replaceAll ( "", " " ) );
        paramList.add ( createLocked );
        // The file is referred to through three Strings (name, MIME type and file id) rather than
        // its content, and each of them goes through the same null-guarded replaceAll.
        paramList.add ( ( fileName == null ) ? fileName : fileName.replaceAll (
                "", " " ) );
        paramList.add ( ( mimeType == null ) ? mimeType : mimeType.replaceAll (
                "", " " ) );
        paramList.add ( ( fileId == null ) ? fileId : fileId.replaceAll ( "", " " ) );
        paramList.add ( ( associationId == null ) ? associationId : associationId
                .replaceAll ( "", " " ) );
        paramList.add ( ( associationDesc == null ) ? associationDesc
                : associationDesc.replaceAll ( "", " " ) );

        final Call call = this.getServiceCall ( "" );
        // The single-document type is registered because the method casts the reply to
        // DocumentSoapDO.
        DocumentSoapDO.registerTypeMappings ( call );
        final java.lang.Object o = call.invoke ( paramList.toArray () );
        return ( ( DocumentSoapDO ) o );
    }
    
    /** 
     * @param sessionId 
     * @param parentId 
     * @param title 
     * @param description 
     * @param versionComment 
     * @param status 
     * @param createLocked 
     * @param createDownloadRestricted 
     * @param allowForceUnlock
     * @param fileName 
     * @param mimeType 
     * @param fileId 
     * @param associationId 
     * @param associationDesc 
     * @throws RemoteException 
     */
    public Document2SoapDO createDocument2(
            final java.lang.String sessionId, final java.lang.String parentId,
            final java.lang.String title, final java.lang.String description,
            final java.lang.String versionComment, final java.lang.String status,
            final boolean createLocked, final boolean createDownloadRestricted,
            final boolean allowForceUnlock, final java.lang.String fileName,
            final java.lang.String mimeType, final java.lang.String fileId,
            final java.lang.String associationId, final java.lang.String associationDesc)
            throws RemoteException
    {

        // The layout is that of createDocument with createDownloadRestricted and allowForceUnlock
        // placed right after createLocked, making fourteen parameters.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( parentId == null ) ? parentId : parentId.replaceAll (
                "", " " ) );
        paramList.add ( ( title == null ) ? title : title.replaceAll ( "", " " ) );
        paramList.add ( ( description == null ) ? description : description
                .replaceAll ( "", " " ) );
        paramList.add ( ( versionComment == null ) ? versionComment : versionComment
                .replaceAll ( "", " " ) );
        paramList.add ( ( status == null ) ? status : status.replaceAll ( "", " " ) );
        // The three flags must stay in this order, createLocked, createDownloadRestricted,
        // allowForceUnlock; each is autoboxed and none of them is null-checked, since primitives
        // cannot be null.
        paramList.add ( createLocked );
        paramList.add ( createDownloadRestricted );
        paramList.add ( allowForceUnlock );
        paramList.add ( ( fileName == null ) ? fileName : fileName.replaceAll (
                "", " " ) );
        paramList.add ( ( mimeType == null ) ? mimeType : mimeType.replaceAll (
                "", " " ) );
        paramList.add ( ( fileId == null ) ? fileId : fileId.replaceAll ( "", " " ) );
        paramList.add ( ( associationId == null ) ? associationId : associationId
                .replaceAll ( "", " " ) );
        paramList.add ( ( associationDesc == null ) ? associationDesc
                : associationDesc.replaceAll ( "", " " ) );

        final Call call = this.getServiceCall ( "" );
        // Registers and casts to Document2SoapDO rather than DocumentSoapDO, which is the only
        // difference in handling from createDocument.
        Document2SoapDO.registerTypeMappings ( call );
        final java.lang.Object o = call.invoke ( paramList.toArray () );
        return ( ( Document2SoapDO ) o );
    }
    
    /**
     * @param sessionId
     * @param parentId
     * @param title
     * @param description
     * @param versionComment
     * @param status
     * @param createLocked
     * @param fileUrl
     * @param associationId
     * @param associationDesc
     * @throws RemoteException
     */ 
    public DocumentSoapDO createDocumentWithUrl 
    ( final java.lang.String sessionId, final java.lang.String parentId,
        final java.lang.String title, final java.lang.String description,
        final java.lang.String versionComment, final java.lang.String status,
        final boolean createLocked, final java.lang.String fileUrl,
        final java.lang.String associationId, final java.lang.String associationDesc )
    throws RemoteException
    {

        // Follows createDocument except that fileName, mimeType and fileId are replaced by a
        // single fileUrl, leaving ten parameters.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( parentId == null ) ? parentId : parentId.replaceAll (
                "", " " ) );
        paramList.add ( ( title == null ) ? title : title.replaceAll ( "", " " ) );
        paramList.add ( ( description == null ) ? description : description
                .replaceAll ( "", " " ) );
        paramList.add ( ( versionComment == null ) ? versionComment : versionComment
                .replaceAll ( "", " " ) );
        paramList.add ( ( status == null ) ? status : status.replaceAll ( "", " " ) );
        paramList.add ( createLocked );
        // fileUrl gets the same null check and replaceAll as the other Strings, so a null URL is
        // sent as a null parameter.
        paramList.add ( ( fileUrl == null ) ? fileUrl : fileUrl.replaceAll (
                "", " " ) );
        paramList.add ( ( associationId == null ) ? associationId : associationId
                .replaceAll ( "", " " ) );
        paramList.add ( ( associationDesc == null ) ? associationDesc
                : associationDesc.replaceAll ( "", " " ) );

        final Call call = this.getServiceCall ( "" );
        DocumentSoapDO.registerTypeMappings ( call );
        final java.lang.Object o = call.invoke ( paramList.toArray () );
        return ( ( DocumentSoapDO ) o );
    }

    /**
     * @param sessionId
     * @param parentId
     * @param title
     * @param description
     * @param versionComment
     * @param status
     * @param createLocked
     * @param createDownloadRestricted
     * @param allowForceUnlock
     * @param fileUrl
     * @param associationId
     * @param associationDesc
     * @throws RemoteException
     */
    public Document2SoapDO createDocumentWithUrl2(
            final java.lang.String sessionId, final java.lang.String parentId,
            final java.lang.String title, final java.lang.String description,
            final java.lang.String versionComment, final java.lang.String status,
            final boolean createLocked, final boolean createDownloadRestricted,
            final boolean allowForceUnlock, final java.lang.String fileUrl,
            final java.lang.String associationId, final java.lang.String associationDesc)
            throws RemoteException
    {

        // Twelve parameters: the createDocumentWithUrl layout with the two extra flags after
        // createLocked, in the same positions as in createDocument2.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( parentId == null ) ? parentId : parentId.replaceAll (
                "", " " ) );
        paramList.add ( ( title == null ) ? title : title.replaceAll ( "", " " ) );
        paramList.add ( ( description == null ) ? description : description
                .replaceAll ( "", " " ) );
        paramList.add ( ( versionComment == null ) ? versionComment : versionComment
                .replaceAll ( "", " " ) );
        paramList.add ( ( status == null ) ? status : status.replaceAll ( "", " " ) );
        paramList.add ( createLocked );
	// These two flags follow createLocked and come before fileUrl; moving them would shift every
	// later parameter by one position.
	paramList.add ( createDownloadRestricted );
	paramList.add ( allowForceUnlock );
        paramList.add ( ( fileUrl == null ) ? fileUrl : fileUrl.replaceAll (
                "", " " ) );
        paramList.add ( ( associationId == null ) ? associationId : associationId
                .replaceAll ( "", " " ) );
        paramList.add ( ( associationDesc == null ) ? associationDesc
                : associationDesc.replaceAll ( "", " " ) );

        final Call call = this.getServiceCall ( "" );
        Document2SoapDO.registerTypeMappings ( call );
        // The reply is cast to Document2SoapDO, matching the type registered just before invoke.
        final java.lang.Object o = call.invoke ( paramList.toArray () );
        return ( ( Document2SoapDO ) o );
    }

    /**
     * @param sessionId
     * @param documentId
     * @param targetFolderId
     * @throws RemoteException
     */ 
    public DocumentSoapDO moveDocument 
    ( final java.lang.String sessionId, final java.lang.String documentId,
            final java.lang.String targetFolderId )
            throws RemoteException
    {

        // Three Strings: session, the document to move and the target folder id.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( documentId == null ) ? documentId : documentId
                .replaceAll ( "", " " ) );
        paramList.add ( ( targetFolderId == null ) ? targetFolderId : targetFolderId
                .replaceAll ( "", " " ) );

        final Call call = this.getServiceCall ( "" );        
        DocumentSoapDO.registerTypeMappings ( call );
        final java.lang.Object o = call.invoke ( paramList.toArray () );
        // The moved document comes back as a DocumentSoapDO; use moveDocument2 for the
        // Document2SoapDO form.
        return ( ( DocumentSoapDO ) o );
    }

    /**
     * @param sessionId
     * @param documentId
     * @param targetFolderId
     * @throws RemoteException
     */
    public Document2SoapDO moveDocument2
    ( final java.lang.String sessionId, final java.lang.String documentId,
      final java.lang.String targetFolderId)
            throws RemoteException
    {

        // Sends the same request as moveDocument; only the registered and returned type differs.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( documentId == null ) ? documentId : documentId
                .replaceAll ( "", " " ) );
        paramList.add ( ( targetFolderId == null ) ? targetFolderId : targetFolderId
                .replaceAll ( "", " " ) );

        final Call call = this.getServiceCall ( "" );
        Document2SoapDO.registerTypeMappings ( call );
        final java.lang.Object o = call.invoke ( paramList.toArray () );
        return ( ( Document2SoapDO ) o );
    }

    /**
     * @param sessionId
     * @param documentId
     * @throws RemoteException
     */ 
    public void deleteDocument 
    ( final java.lang.String sessionId, final java.lang.String documentId )
    throws RemoteException
    {

        // Only the session and document id are sent, both as null-guarded Strings.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( documentId == null ) ? documentId : documentId
                .replaceAll ( "", " " ) );

        // The Call is invoked without any type registration and its result is discarded.
        final Call call = this.getServiceCall ( "" );        
        call.invoke ( paramList.toArray () );
    }
    
    /**
     * @param sessionId
     * @param documentId
     * @param documentVersion
     * @throws RemoteException
     */ 
    public DocumentSoapDO getDocumentData 
    ( final java.lang.String sessionId, final java.lang.String documentId,
            final int documentVersion )
            throws RemoteException
    {

        // The version is passed as a plain int, boxed into an Integer, since the method signature
        // offers no null or absent value for it.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( documentId == null ) ? documentId : documentId
                .replaceAll ( "", " " ) );
        // The boxed version takes third position, after the two Strings.
        paramList.add ( new java.lang.Integer ( documentVersion ) );

        final Call call = this.getServiceCall ( "" );
        // Registers the single-document type because the reply is cast to DocumentSoapDO.
        DocumentSoapDO.registerTypeMappings ( call );
        final java.lang.Object o = call.invoke ( paramList.toArray () );
        return ( ( DocumentSoapDO ) o );
    }

    /**
     * @param sessionId
     * @param documentId
     * @param documentVersion
     * @throws RemoteException
     */
    public Document2SoapDO getDocumentData2
    ( final java.lang.String sessionId, final java.lang.String documentId,
            final int documentVersion )
            throws RemoteException
    {

        // The request matches getDocumentData exactly; the registration and the cast switch to
        // Document2SoapDO.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( documentId == null ) ? documentId : documentId
                .replaceAll ( "", " " ) );
        paramList.add ( new java.lang.Integer ( documentVersion ) );

        final Call call = this.getServiceCall ( "" );
        Document2SoapDO.registerTypeMappings ( call );
        final java.lang.Object o = call.invoke ( paramList.toArray () );
        return ( ( Document2SoapDO ) o );
    }
    /**
     * @param sessionId
     * @param documentData
     * @param fileId
     * @throws RemoteException
     */ 
    public void setDocumentData 
    ( final java.lang.String sessionId, final DocumentSoapDO documentData,
            final java.lang.String fileId )
            throws RemoteException
    {

        // Order is session, the document data object, then fileId; only the two Strings go through
        // replaceAll.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        // The document object is added unchanged, so fields inside it are sent as they stand,
        // without the String processing used for top-level arguments.
        paramList.add ( documentData );
        paramList.add ( ( fileId == null ) ? fileId : fileId.replaceAll ( "", " " ) );

        final Call call = this.getServiceCall ( "" );
        DocumentSoapDO.registerTypeMappings ( call );
        // The reply is ignored, so no cast is done and a completed call with no RemoteException is
        // the only sign of success.
        call.invoke ( paramList.toArray () );
    }

    /**
     * @param sessionId
     * @param documentData
     * @param fileId
     * @throws RemoteException
     */
    public void setDocumentData2
    ( final java.lang.String sessionId, final Document2SoapDO documentData,
            final java.lang.String fileId )
            throws RemoteException
    {

        // The request has the same shape as setDocumentData but takes a Document2SoapDO, which is
        // the type registered below.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( documentData );
        paramList.add ( ( fileId == null ) ? fileId : fileId.replaceAll ( "", " " ) );

        final Call call = this.getServiceCall ( "" );
        Document2SoapDO.registerTypeMappings ( call );
        // As in setDocumentData, the invoke result is discarded.
        call.invoke ( paramList.toArray () );
    }

    /**
     * @param sessionId
     * @param documentData
     * @param fileId
     * @param associationId
     * @param associationComment
     * @throws RemoteException
     */ 
    public void setDocumentDataWithAssociation 
    ( final java.lang.String sessionId, final DocumentSoapDO documentData,
        final java.lang.String fileId,
        final java.lang.String associationId, final java.lang.String associationComment )
    throws RemoteException
    {

        // Extends setDocumentData with associationId and associationComment, appended after fileId
        // for five parameters.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( documentData );
        paramList.add ( ( fileId == null ) ? fileId : fileId.replaceAll ( "", " " ) );
        // Both association Strings are null-guarded, so either may be left null and is then sent
        // as a null parameter.
        paramList.add ( ( associationId == null ) ? associationId : associationId
                .replaceAll ( "", " " ) );
        paramList.add ( ( associationComment == null ) ? associationComment
                : associationComment.replaceAll ( "", " " ) );

        final Call call = this.getServiceCall ( "" );
        DocumentSoapDO.registerTypeMappings ( call );
        // Only the document type is registered; the remaining four arguments are Strings.
        call.invoke ( paramList.toArray () );
    }

    /**
     * @param sessionId
     * @param documentData
     * @param fileId
     * @param associationId
     * @param associationComment
     * @throws RemoteException
     */
    public void setDocumentDataWithAssociation2
    ( final java.lang.String sessionId, final Document2SoapDO documentData,
        final java.lang.String fileId,
        final java.lang.String associationId, final java.lang.String associationComment )
    throws RemoteException
    {

        // This is setDocumentDataWithAssociation with a Document2SoapDO in second position; the
        // order of the Strings is unchanged.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( documentData );
        paramList.add ( ( fileId == null ) ? fileId : fileId.replaceAll ( "", " " ) );
        paramList.add ( ( associationId == null ) ? associationId : associationId
                .replaceAll ( "", " " ) );
        paramList.add ( ( associationComment == null ) ? associationComment
                : associationComment.replaceAll ( "", " " ) );

        final Call call = this.getServiceCall ( "" );
        Document2SoapDO.registerTypeMappings ( call );
        // The result is discarded here as in the other setters.
        call.invoke ( paramList.toArray () );
    }

    
    /**
     * @param sessionId
     * @param documentId
     * @param documentVersion
     * @throws RemoteException
     */ 
    public java.lang.String getDocumentFileId 
    ( final java.lang.String sessionId, final java.lang.String documentId,
            final int documentVersion )
            throws RemoteException
    {

        // Session, document id and boxed version are sent in that order, as in getDocumentData.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( documentId == null ) ? documentId : documentId
                .replaceAll ( "", " " ) );
        paramList.add ( new java.lang.Integer ( documentVersion ) );

        // No type is registered before invoke; the reply is treated as a plain String.
        final Call call = this.getServiceCall ( "" );
        final java.lang.Object o = call.invoke ( paramList.toArray () );
        // A null reply is returned as null, and a reply that is not a String throws
        // ClassCastException.
        return ( ( java.lang.String ) o );
    }

    /**
     * @param sessionId
     * @param documentId
     * @param includeDeletedVersions
     * @throws RemoteException
     */ 
    public Document2SoapList getDocumentVersions 
    ( final java.lang.String sessionId, final java.lang.String documentId,
     final boolean includeDeletedVersions)
            throws RemoteException
    {

        // The third parameter is the includeDeletedVersions flag, autoboxed to a Boolean.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( documentId == null ) ? documentId : documentId
                .replaceAll ( "", " " ) );
        paramList.add ( includeDeletedVersions );

        final Call call = this.getServiceCall ( "" );
        // Registers Document2SoapList even though there is no DocumentSoapList variant of this
        // method; the cast below relies on the reply having that type.
        Document2SoapList.registerTypeMappings ( call );
        final java.lang.Object o = call.invoke ( paramList.toArray () );
        return ( ( Document2SoapList ) o );
    }


    /**
     * @param sessionId
     * @param documentId
     * @param versionNumbers
     * @throws RemoteException
     */
    public void deleteDocumentByVersions(final java.lang.String sessionId,
                                          final java.lang.String documentId,
                                          final int[] versionNumbers)
            throws RemoteException
    {

        // Session and document id are null-guarded Strings; the version numbers follow as the
        // third parameter.
        final java.util.List paramList = new java.util.ArrayList ();
        paramList.add ( ( sessionId == null ) ? sessionId : sessionId.replaceAll (
                "", " " ) );
        paramList.add ( ( documentId == null ) ? documentId : documentId
                .replaceAll ( "", " " ) );
        // The int array is added as one list element; an empty array still counts as one
        // parameter, and a null array is sent as a null parameter.
        paramList.add ( versionNumbers );

        final Call call = this.getServiceCall ( "" );
        // No mappings are registered and the reply is discarded, so this method reports failure
        // only through RemoteException.
        call.invoke ( paramList.toArray () );
    }


}
