/*
 * Maps a single replica-repository row from its RMI form to a SOAP row; soapToRmi always throws.
 * The replica and repository identifiers are reduced to their GUIDs, the status is copied as-is,
 * and then the inherited protectedRmiToSoap step runs on the pair.
 */
package com.galroto.ce.soap60.webservices.scm;

import com.galroto.ce.soap60.marshaling.AbstractSoapMarshaler;
import com.galroto.ce.soap60.marshaling.SoapMarshaler;
import com.galroto.ce.soap60.marshaling.SoapMarshalingException;
import com.vasoftware.sf.server.services.scm.ReplicaRepositoryRow;

public class ReplicaRepositorySoapRowMarshaler extends AbstractSoapMarshaler {
    
    private static ReplicaRepositorySoapRowMarshaler instance =
                                            new ReplicaRepositorySoapRowMarshaler();
    
    public static SoapMarshaler getInstance() {
        return instance;
    }
    
    private ReplicaRepositorySoapRowMarshaler() {
    }

    public Object soapToRmi( Object soapObject )
            throws SoapMarshalingException {
        throw new SoapMarshalingException("Marshaling (SOAP->RMI) not supported!");
    }

    public Object rmiToSoap( Object rmiObject  )
            throws SoapMarshalingException {
        ReplicaRepositoryRow rmiRow = (ReplicaRepositoryRow) rmiObject;
        ReplicaRepositorySoapRow soapRow = new ReplicaRepositorySoapRow();
        // getGuid is called directly on both identifiers, so each must be non-null or a
        // NullPointerException follows.
        soapRow.setReplicaId(rmiRow.getReplicaId().getGuid());
        soapRow.setRepositoryId(rmiRow.getRepositoryId().getGuid());
        soapRow.setStatus(rmiRow.getStatus());
        // The base-class step runs last, after the row-specific fields are set.
        protectedRmiToSoap(soapRow, rmiObject);
        return soapRow;
    }
}
// ReplicaRepositorySoapRowMarshaler
