/*
 * Converts a collection of RMI replica-server objects into a SOAP list; soapToRmi always throws.
 * Each server goes through the ReplicaServerSoapRowMarshaler singleton, and the resulting rows are
 * stored in the collection's iteration order. A null or empty collection produces a list with a
 * zero-length row array.
 */
package com.galroto.ce.soap60.webservices.scm;

import com.galroto.ce.soap60.marshaling.AbstractSoapMarshaler;
import com.galroto.ce.soap60.marshaling.SoapMarshaler;
import com.galroto.ce.soap60.marshaling.SoapMarshalingException;
import com.vasoftware.sf.server.services.scm.ReplicaServerDO;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Marshals a collection of ReplicaServerDOs to a SOAP object
 * 
 */
public class ReplicaServerSoapListMarshaler extends AbstractSoapMarshaler {

    private static ReplicaServerSoapListMarshaler instance = new ReplicaServerSoapListMarshaler();

    public static SoapMarshaler getInstance() {
        return instance;
    }

    private ReplicaServerSoapListMarshaler() {
    }

    public Object soapToRmi(Object soapObject) throws SoapMarshalingException {
        throw new SoapMarshalingException("DataList marshaling (SOAP->RMI) not supported!");
    }

    public Object rmiToSoap(Object rmiObject) throws SoapMarshalingException {
        @SuppressWarnings("unchecked")
        Collection<ReplicaServerDO> rmiList = (Collection<ReplicaServerDO>) rmiObject;
        ReplicaServerSoapList soapList = new ReplicaServerSoapList();
        ArrayList<ReplicaServerSoapRow> replicas = new ArrayList<ReplicaServerSoapRow>();
        // Null and empty input both return early with a zero-length array, so the SOAP list never
        // holds null rows.
        if (rmiList == null || rmiList.isEmpty()) {
            soapList.setDataRows(replicas.toArray(new ReplicaServerSoapRow[0]));
            return soapList;
        }
        for (ReplicaServerDO server : rmiList) {
            // Rows are converted one at a time and in order. Any SoapMarshalingException from a
            // row aborts the whole list.
            ReplicaServerSoapRow replica = (ReplicaServerSoapRow) ReplicaServerSoapRowMarshaler.getInstance().rmiToSoap(server);
            replicas.add(replica);
        }
        soapList.setDataRows(replicas.toArray(new ReplicaServerSoapRow[0]));
        return soapList;
    }
}
// ReplicaServerSoapListMarshaler
