/*
 * Copies one DocumentRow into a new Document2SoapRow field by field, turning key objects into
 * their GUID strings and filling in defaults for attachment data. The list marshaler calls it once
 * per row. SOAP-to-RMI conversion always throws.
 */
package com.galroto.ce.soap60.webservices.docman;

import com.galroto.ce.soap60.marshaling.AbstractSoapMarshaler;
import com.galroto.ce.soap60.marshaling.SoapMarshaler;
import com.galroto.ce.soap60.marshaling.SoapMarshalingException;
import com.vasoftware.sf.common.util.StringUtil;
import com.vasoftware.sf.server.services.docman.DocumentRow;
import com.vasoftware.sf.server.types.UserKey;

public class Document2SoapRowMarshaler extends AbstractSoapMarshaler {
    /**
     * Singleton shared by every caller, including the list marshaler's per-row loop.
     */
    private static SoapMarshaler smInstance = new Document2SoapRowMarshaler();

    private Document2SoapRowMarshaler() {
    }

    //--------------------------------------------------------------------------
    //  Public class methods
    //--------------------------------------------------------------------------
    public static SoapMarshaler getInstance() {
        return smInstance;
    }

    //--------------------------------------------------------------------------
    //  Public methods
    //--------------------------------------------------------------------------

    public Object rmiToSoap(Object rmiObject) throws SoapMarshalingException {
        Document2SoapRow soapRow = new Document2SoapRow();
        DocumentRow rmiRow = (DocumentRow)rmiObject;
        // The same protected method does the copying whether the SOAP row is created here or
        // handed in by a caller.
        protectedRmiToSoap(soapRow, rmiRow);
        return soapRow;
    }

    protected void protectedRmiToSoap(Object soapObject, Object rmiObject)
            throws SoapMarshalingException {
        Document2SoapRow soapRow = (Document2SoapRow) soapObject;
        DocumentRow rmiRow = (DocumentRow) rmiObject;
        //  marshal information from content document
        if (rmiRow.getId() != null) {
            soapRow.setId(rmiRow.getId().getGuid());
        }
        if (rmiRow.getVersionId() != null) {
            soapRow.setVersionId(rmiRow.getVersionId().getGuid());
        }
        // Plain values such as version number, titles and path strings are copied as they are,
        // nulls included.
        soapRow.setVersionNumber(rmiRow.getVersionNumber());
        soapRow.setProjectPathString(rmiRow.getProjectPathString());
        soapRow.setProjectTitle(rmiRow.getProjectTitle());
        //  marshal information from item data
        if (rmiRow.getProjectId() != null) {
            soapRow.setProjectId(rmiRow.getProjectId().getGuid());
        }
        soapRow.setFolderTitle(rmiRow.getFolderTitle());
        if (rmiRow.getFolderId() != null) {
            soapRow.setFolderId(rmiRow.getFolderId().getGuid());
        }
        soapRow.setFolderPathString(rmiRow.getFolderPathString());
        soapRow.setTitle(rmiRow.getTitle());
        soapRow.setDescription(rmiRow.getDescription());
        soapRow.setCreatedBy(rmiRow.getCreatedBy());
        soapRow.setDateCreated(rmiRow.getDateCreated());
        soapRow.setLastModifiedBy(rmiRow.getLastModifiedBy());
        soapRow.setLastModifiedByFullName(rmiRow.getLastModifiedByFullName());
        soapRow.setDateLastModified(rmiRow.getDateLastModified());
        //  marshal information from version chain
        soapRow.setCurrentVersion(rmiRow.getCurrentVersion());
        soapRow.setDateVersionCreated(rmiRow.getDateVersionCreated());
        soapRow.setVersionCreatedBy(rmiRow.getVersionCreatedBy());
        soapRow.setVersionStatus(rmiRow.getVersionStatus());
        soapRow.setVersionComment(rmiRow.getVersionComment());
        soapRow.setVersionCreatedByFullname(rmiRow.getVersionCreatedByFullname());
        //  marshal information from attachment
        if (StringUtil.isEmpty(rmiRow.getStoredFileUrl())) {
            soapRow.setMimeType(rmiRow.getMimeType());
        } else {
            soapRow.setMimeType("EXTERNAL_URL");
        }
        soapRow.setFileName(rmiRow.getFileName());
        // The size is a Long that may be null, but the SOAP field takes a primitive long. Null
        // becomes -1, so -1 means "size unknown": a null size gives -1, and a size of 2048 gives
        // 2048.
        Long fileSize = rmiRow.getFileSize();
        if (fileSize == null) {
            soapRow.setFileSize(-1L);
        } else {
            soapRow.setFileSize(fileSize.longValue());
        }
        soapRow.setFileUrl(rmiRow.getStoredFileUrl());
        //  marshal locking user
        UserKey lockedBy = rmiRow.getLockedBy();
        if (lockedBy != null)
        {
            soapRow.setLockedBy(lockedBy.getGuid());
        }
        // These two flags are what the download services check for locked documents with
        // restricted download.
        soapRow.setDownloadRestricted(rmiRow.getDownloadRestricted());
        soapRow.setAllowForceUnlock(rmiRow.getAllowForceUnlock());
        super.protectedRmiToSoap(soapObject, rmiObject);
    }

    /**
     * Always throws; SOAP rows cannot be converted back.
     */
    public Object soapToRmi(Object soapObject) throws SoapMarshalingException {
        //  SOAP -> RMI currently not supported
        throw new SoapMarshalingException("DataList marshaling (SOAP->RMI) not supported!");
    }

    protected void protectedSoapToRmi(Object soapObject, Object rmiObject)
            throws SoapMarshalingException {
        //  SOAP -> RMI currently not supported
        throw new SoapMarshalingException("DataList marshaling (SOAP->RMI) not supported!");
    }
}
