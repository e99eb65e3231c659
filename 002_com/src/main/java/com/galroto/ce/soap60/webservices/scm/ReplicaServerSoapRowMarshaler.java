/*
 * Maps one RMI replica-server object to a flat SOAP row; soapToRmi always throws. The two
 * identifiers, the server's own id and the master system id, are reduced to their GUIDs. The
 * remaining fields are copied unchanged: descriptive text, host, ports and paths, approval and
 * pending flags, SSL, command polling and concurrency settings, last-contact date and health. The
 * inherited protectedRmiToSoap step runs after all the fields are set.
 */
package com.galroto.ce.soap60.webservices.scm;

import com.galroto.ce.soap60.marshaling.AbstractSoapMarshaler;
import com.galroto.ce.soap60.marshaling.SoapMarshaler;
import com.galroto.ce.soap60.marshaling.SoapMarshalingException;
import com.vasoftware.sf.server.services.scm.ReplicaServerDO;

/**
 * Marshals a ReplicaServerDO to a SOAP object
 * 
 * 
 */
public class ReplicaServerSoapRowMarshaler extends AbstractSoapMarshaler {

    private static ReplicaServerSoapRowMarshaler instance = new ReplicaServerSoapRowMarshaler();

    public static SoapMarshaler getInstance() {
        return instance;
    }

    private ReplicaServerSoapRowMarshaler() {
    }

    public Object soapToRmi(Object soapObject) throws SoapMarshalingException {
        throw new SoapMarshalingException("Marshaling (SOAP->RMI) not supported!");
    }

    public Object rmiToSoap(Object rmiObject) throws SoapMarshalingException {
        ReplicaServerDO rmiRow = (ReplicaServerDO) rmiObject;
        ReplicaServerSoapRow soapRow = new ReplicaServerSoapRow();
        // getGuid is called without a null check, so the server id must be non-null.
        soapRow.setId(rmiRow.getId().getGuid());
        soapRow.setName(rmiRow.getName());
        soapRow.setDescription(rmiRow.getDescription());
        soapRow.setHostname(rmiRow.getHostname());
        // The master system id is also reduced to its GUID and must likewise be non-null.
        soapRow.setMasterSystemId(rmiRow.getMasterSystemId().getGuid());
        soapRow.setMasterSystemTitle(rmiRow.getMasterSystemTitle());
        soapRow.setManagedByUsername(rmiRow.getManagedByUsername());
        soapRow.setManagedByFullName(rmiRow.getManagedByFullName());
        soapRow.setApproved(rmiRow.getApproved());
        soapRow.setPending(rmiRow.getPending());
        soapRow.setSsl(rmiRow.getSsl());
        soapRow.setContextPath(rmiRow.getContextPath());
        soapRow.setViewerPath(rmiRow.getViewerPath());
        soapRow.setConsolePort(rmiRow.getConsolePort());
        soapRow.setPort(rmiRow.getPort());
        soapRow.setCommandPollPeriod(rmiRow.getCommandPollPeriod());
        // The long and short concurrency values are copied separately, each to its own SOAP field.
        soapRow.setCommandConcurrencyLong(rmiRow.getCommandConcurrencyLong());
        soapRow.setCommandConcurrencyShort(rmiRow.getCommandConcurrencyShort());
        soapRow.setDateLastContact(rmiRow.getDateLastContact());
        soapRow.setHealth(rmiRow.getHealth());
        // The base-class step comes last, so it sees a fully populated row.
        protectedRmiToSoap(soapRow, rmiObject);
        return soapRow;
    }
}
// ReplicaServerSoapRowMarshaler
