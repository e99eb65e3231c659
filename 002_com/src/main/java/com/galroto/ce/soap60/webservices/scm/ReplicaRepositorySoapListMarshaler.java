/*
 * Converts an RMI list of replica-repository rows into a SOAP list; soapToRmi always throws. Each
 * row goes through the ReplicaRepositorySoapRowMarshaler singleton, and the results are gathered
 * in iteration order into the SOAP row array. After that, the inherited protectedRmiToSoap
 * receives the whole pair of lists.
 */
package com.galroto.ce.soap60.webservices.scm;

import com.galroto.ce.soap60.marshaling.AbstractSoapMarshaler;
import com.galroto.ce.soap60.marshaling.SoapMarshaler;
import com.galroto.ce.soap60.marshaling.SoapMarshalingException;
import com.vasoftware.sf.server.services.scm.ReplicaRepositoryList;
import com.vasoftware.sf.server.services.scm.ReplicaRepositoryRow;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Marshals a list of ReplicaRepositoryRows to a SOAP object
 * 
 */
public class ReplicaRepositorySoapListMarshaler extends AbstractSoapMarshaler {

    private static ReplicaRepositorySoapListMarshaler instance = new ReplicaRepositorySoapListMarshaler();

    public static SoapMarshaler getInstance() {
        return instance;
    }

    private ReplicaRepositorySoapListMarshaler() {
    }

    public Object soapToRmi(Object soapObject) throws SoapMarshalingException {
        // Only RMI-to-SOAP is supported.
        throw new SoapMarshalingException("DataList marshaling (SOAP->RMI) not supported!");
    }

    public Object rmiToSoap(Object rmiObject) throws SoapMarshalingException {
        // This is an unchecked cast. Unlike ReplicaServerSoapListMarshaler, there is no null check
        // here, so a null rmiObject throws NullPointerException at iterator().
        ReplicaRepositoryList<ReplicaRepositoryRow> rmiList = (ReplicaRepositoryList<ReplicaRepositoryRow>) rmiObject;
        ReplicaRepositorySoapList soapList = new ReplicaRepositorySoapList();
        ArrayList<ReplicaRepositorySoapRow> list = new ArrayList<ReplicaRepositorySoapRow>();
        for (Iterator<ReplicaRepositoryRow> iterator = rmiList.iterator(); iterator.hasNext();) {
            ReplicaRepositoryRow rmiRow = iterator.next();
            ReplicaRepositorySoapRow soapRow = (ReplicaRepositorySoapRow) ReplicaRepositorySoapRowMarshaler.getInstance().rmiToSoap(rmiRow);
            list.add(soapRow);
        }
        // The typed zero-length array lets toArray allocate a result of exactly the list's size.
        // An empty RMI list gives an empty row array.
        soapList.setDataRows(list.toArray(new ReplicaRepositorySoapRow[0]));
        // The base-class step runs after the rows are filled in, and it receives the list objects
        // rather than individual rows.
        protectedRmiToSoap(soapList, rmiList);
        return soapList;
    }
}
// ReplicaRepositorySoapListMarshaler
