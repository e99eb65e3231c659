/*
 * Provides chunked file transfer over SOAP. An upload is started with startFileUpload, filled by
 * repeated write calls and finished with endFileUpload. Every call after the first names the same
 * fileStorageId, which maps to a FileObject held in the web service session. Downloads use getSize
 * and repeated read calls against an id already in the session. Each read resolves the item,
 * checks view permission and the locked-document rule before returning the byte range.
 */
package com.galroto.ce.soap60.webservices.filestorage;

import com.galroto.ce.soap60.fault.IllegalArgumentFault;
import com.galroto.ce.soap60.fault.InvalidSessionFault;
import com.galroto.ce.soap60.fault.NoSuchObjectFault;
import com.galroto.ce.soap60.fault.PermissionDeniedFault;
import com.galroto.ce.soap60.fault.SystemFault;
import com.galroto.ce.soap60.webservices.WebService;
import com.galroto.ce.soap60.webservices.cemain.WebServiceSession;
import com.vasoftware.sf.common.filestorage.ClientSideFileStorageFactory;
import com.vasoftware.sf.common.filestorage.RawFileStorage;
import com.vasoftware.sf.server.services.docman.DocumentDO;
import com.vasoftware.sf.server.types.DocumentType;
import com.vasoftware.sf.server.types.GuidKey;
import com.vasoftware.sf.server.types.ItemKey;
import com.vasoftware.sf.server.types.ItemPath;
import com.vasoftware.sf.server.types.UserSessionKey;

import java.io.IOException;

/**
 * Handles file upload and download in byte[] chunks.
 */
public class SimpleFileStorageAppSoap extends WebService implements ISimpleFileStorageAppSoap {

    public String startFileUpload(String sessionId) throws InvalidSessionFault, SystemFault {
        // Must come before getSessionKey and getSession, as in every method here.
        checkAndSaveSessionId(sessionId);
        RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(getSessionKey());
        GuidKey fileKey = null;
        try {
            // An empty temporary file is created now; its content arrives through later write
            // calls.
            fileKey = fileStorage.createTempFile();
        } catch (IOException e) {
            throw new SystemFault(e);
        }
        //put object in session
        WebServiceSession session = getSession();
        FileObject fileObject = new FileObject(fileKey, 1);
        // The FileObject is keyed by its own id, and every later call finds it by that id in the
        // same session.
        session.setAttribute(fileObject.getId(), fileObject);
        return fileObject.getId();
    }


    public void write(String sessionId, String fileStorageId, byte[] data) throws InvalidSessionFault, SystemFault, IllegalArgumentFault {
        checkAndSaveSessionId(sessionId);
        WebServiceSession session = getSession();
        FileObject fileObject = (FileObject)session.getAttribute(fileStorageId);
        if (fileObject == null) {
            // An id not found in this session is reported as a bad argument, not a system error.
            throw new IllegalArgumentFault("fileStorageId");
        }
        try {
            // Each call appends one chunk, so chunks must be sent in file order.
            fileObject.appendData(session, data);
        } catch (IOException e) {
            throw new SystemFault(e);
        }
    }


    public void endFileUpload(String sessionId, String fileStorageId) throws InvalidSessionFault, SystemFault, IllegalArgumentFault {
        checkAndSaveSessionId(sessionId);
        WebServiceSession session = getSession();
        FileObject fileObject = (FileObject)session.getAttribute(fileStorageId);
        if (fileObject == null) {
            throw new IllegalArgumentFault("fileStorageId");
        }
        try {
            // Finishes the upload started by startFileUpload; the work is done by
            // FileObject.endUpload using the session.
            fileObject.endUpload(session);
        } catch (IOException e) {
            throw new SystemFault(e);
        }
    }


    public long getSize(String sessionId, String fileStorageId) throws InvalidSessionFault, SystemFault, IllegalArgumentFault {
        checkAndSaveSessionId(sessionId);
        WebServiceSession session = getSession();
        FileObject fileObject = (FileObject)session.getAttribute(fileStorageId);
        if (fileObject == null) {
            throw new IllegalArgumentFault("fileStorageId");
        }
        try {
            // Lets a client know the total length before fetching it chunk by chunk with read.
            return fileObject.getSize(session);
        } catch (IOException e) {
            throw new SystemFault(e);
        }
    }


    public byte[] read(String sessionId, String fileStorageId, int offset, int length) throws InvalidSessionFault, PermissionDeniedFault, SystemFault, IllegalArgumentFault {
        checkAndSaveSessionId(sessionId);
        WebServiceSession session = getSession();
        FileObject fileObject = (FileObject)session.getAttribute(fileStorageId);
        if (fileObject == null) {
            throw new IllegalArgumentFault("fileStorageId");
        }
        ItemPath itemPath = null;
        try {
            //this method returns full path
            itemPath = getItemPath(fileObject.getObjectId());
        } catch (NoSuchObjectFault e) {
            throw new SystemFault(e);
        }
        // Permission is checked on every read, so a client that loses access partway through stops
        // getting chunks.
        checkPermission(itemPath, fileObject.getViewOperation());
        ItemKey itemKey = getCoreService().getItemKey(itemPath, new UserSessionKey[]{getSessionKey()});
        if (DocumentType.getType().equals(itemKey.getObjectType())) {
            DocumentDO documentData = getDocMan().getDocumentData(itemPath, new UserSessionKey[]{getSessionKey()});
            //documents locked with restricted download need the lock owner, a super user or force unlock permission
            if (documentData.getLockedBy() != null && documentData.getDownloadRestricted()) {
                if (!documentData.getLockedBy().equals(getUserName()) && !isSuperUser()) {
                    if (!documentData.getAllowForceUnlock()) {
                        throw new PermissionDeniedFault("You do not have permission " +
                                "to download a locked document.");
                    } else {
                        checkPermission(itemPath,
                                DocumentType.CATEGORY_ADMIN.FORCE_UNLOCK);
                    }
                }
            }
        }
        try {
            // offset and length are passed unchanged to FileObject.readData, which decides how
            // out-of-range values are handled; I/O errors become a SystemFault.
            return fileObject.readData(session, offset, length);
        } catch (IOException e) {
            throw new SystemFault(e);
        }
    }
}
