/*
 * Handles whole-file upload and download over SOAP attachments. An upload stores the stream as a
 * temporary file, wraps its key in a FileObject, saves that object in the web service session
 * under its own id, and returns the id. A later downloadFile call looks up that id in the same
 * session, resolves the target item, checks permissions and then returns the data. It also records
 * downloads: a release download count for FRS files, and a project statistic for documents.
 * downloadFileDirect skips the session lookup and instead checks that a raw file id is an
 * attachment of a given artifact or wiki page.
 */
package com.galroto.ce.soap60.webservices.filestorage;

import com.galroto.ce.soap60.fault.InvalidSessionFault;
import com.galroto.ce.soap60.fault.NoSuchObjectFault;
import com.galroto.ce.soap60.fault.PermissionDeniedFault;
import com.galroto.ce.soap60.fault.SystemFault;
import com.galroto.ce.soap60.webservices.WebService;
import com.galroto.ce.soap60.webservices.cemain.WebServiceSession;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.statistics.service.StatisticsService;
import com.vasoftware.sf.common.filestorage.ClientSideFileStorageFactory;
import com.vasoftware.sf.common.filestorage.RawFileStorage;
import com.vasoftware.sf.server.services.ServiceUtil;
import com.vasoftware.sf.server.services.attachment.AttachmentList;
import com.vasoftware.sf.server.services.attachment.AttachmentRow;
import com.vasoftware.sf.server.services.docman.DocumentDO;
import com.vasoftware.sf.server.types.ArtifactType;
import com.vasoftware.sf.server.types.DocumentType;
import com.vasoftware.sf.server.types.FolderKey;
import com.vasoftware.sf.server.types.FrsFileType;
import com.vasoftware.sf.server.types.GuidKey;
import com.vasoftware.sf.server.types.ItemKey;
import com.vasoftware.sf.server.types.ItemPath;
import com.vasoftware.sf.server.types.ReleaseKey;
import com.vasoftware.sf.server.types.UserSessionKey;
import com.vasoftware.sf.server.types.WikiPageType;

import java.io.IOException;
import java.util.Iterator;

import javax.activation.DataHandler;

/**
 * Implements the IFileStorageAppSoap interface.
 */
public class FileStorageAppSoap extends WebService implements IFileStorageAppSoap {

    public String uploadFile(String sessionId, DataHandler file) throws InvalidSessionFault, SystemFault {
        // Runs first in every entry point, before the session key or session is used.
        checkAndSaveSessionId(sessionId);
        RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(getSessionKey());
        GuidKey fileKey = null;
        try {
            // An I/O failure while reading the uploaded stream becomes a SystemFault, so no
            // FileObject is registered.
            fileKey = fileStorage.storeTempInputStream(file.getInputStream());
        } catch (IOException e) {
            throw new SystemFault(e);
        }
        FileObject fileObject = new FileObject(fileKey, 2);
        WebServiceSession session = getSession();
        // The returned id is only valid within this web service session, because downloadFile
        // looks it up with session.getAttribute.
        session.setAttribute(fileObject.getId(), fileObject);
        return fileObject.getId();
    }

    public DataHandler downloadFile(String sessionId, String fileStorageId) throws InvalidSessionFault, PermissionDeniedFault, SystemFault {
        checkAndSaveSessionId(sessionId);
        WebServiceSession session = getSession();
        FileObject fileObject = (FileObject)session.getAttribute(fileStorageId);
        if (fileObject == null) {
            // An id never registered in this session, or no longer present, is rejected before any
            // item lookup.
            throw new SystemFault("Unknown file storage id: " + fileStorageId);
        }
        ItemPath itemPath = null;
        try {
            //this method returns full path
            itemPath = getItemPath(fileObject.getObjectId());
        } catch (NoSuchObjectFault e) {
            throw new SystemFault(e);
        }
        // The view operation comes from the FileObject, so the permission checked depends on the
        // kind of object it was created for.
        checkPermission(itemPath, fileObject.getViewOperation());
        // The data handler is built before the type-specific checks, but it is returned only if
        // none of them throw.
        DataHandler dataHandler = downloadFile(fileObject.getFileKey());

        ItemKey itemKey = getCoreService().getItemKey(itemPath, new UserSessionKey[]{getSessionKey()});

        // FRS files count the download against their release, which is the folder containing the
        // file. The folder key is cast through Object to ReleaseKey.
        if (FrsFileType.getType().equals(itemKey.getObjectType())) {
            FrsService frs = ServiceUtil.getFrsService();
            FolderKey releaseKey = getCoreService()
                    .getFolderKey(itemPath.getFolderPath(),
                            new UserSessionKey[]{getSessionKey()});
            frs.incrementDownloadCount((ReleaseKey) (Object) releaseKey,
                    new UserSessionKey[]{getSessionKey()});
        } else if (DocumentType.getType().equals(itemKey.getObjectType())) {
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
            // The download is counted only after every permission check has passed.
            StatisticsService statistics = ServiceUtil.getStatisticsService();
            statistics.countDocumentDownload(itemPath.getProjectPath(),
                    new UserSessionKey[]{getSessionKey()});
        }
        return dataHandler;
    }
    
    public DataHandler downloadFileDirect(String sessionId,String containerId, String rawFileId)
    			throws InvalidSessionFault, PermissionDeniedFault, SystemFault
    {
    	checkAndSaveSessionId(sessionId);
    	getSession();
        ItemPath itemPath = null;
        try {
            //this method returns full path			
            itemPath = getItemPath(containerId);
        } catch (NoSuchObjectFault e) {
            throw new SystemFault(e);
        }
        ItemKey itemKey = getCoreService().getItemKey(itemPath, new UserSessionKey[]{getSessionKey()});
        // Only artifacts and wiki pages are accepted, each checked against its own VIEW
        // permission; any other type is rejected with a SystemFault.
        if(ArtifactType.getType().equals(itemKey.getObjectType())) {
        	checkPermission(itemPath, ArtifactType.CATEGORY_VIEW.VIEW);
        } else if(WikiPageType.getType().equals(itemKey.getObjectType())) {
        	checkPermission(itemPath, WikiPageType.CATEGORY_VIEW.VIEW);
        } else {
			throw new SystemFault("Unknown type for document passed: " + rawFileId + " in folder: " + containerId);        	
        }
		//Now check if the rawFileId is valid associated with a given container
		AttachmentList attachmentList = getAttachment().listAttachments(itemKey, false, new UserSessionKey[]{getSessionKey()});
		boolean rawFileIdBelongsToItemId = false;
		for (Iterator i = attachmentList.iterator(); i.hasNext(); )
		{
			AttachmentRow currentAttachment = (AttachmentRow)i.next();
			if(currentAttachment.getRawFileId().getGuid().equals(rawFileId))
			{
				rawFileIdBelongsToItemId = true;
				break;
			}
		}
		if(!rawFileIdBelongsToItemId)
			throw new SystemFault("Raw file id : " + rawFileId + " doesn't belong to container:  " + containerId);
		
        // Reached only after a match was found, so the raw id is known to belong to the container.
        DataHandler dataHandler = downloadFile(new GuidKey(rawFileId));
        return dataHandler;
    }
}
