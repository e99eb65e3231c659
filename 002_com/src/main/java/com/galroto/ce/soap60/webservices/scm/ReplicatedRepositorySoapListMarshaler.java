/*
 * Converts an RMI list of repository replica-server rows into a SOAP list. SOAP-to-RMI is refused
 * both by soapToRmi and by the protectedSoapToRmi override. Unlike the singleton marshalers, this
 * one is constructed per use with a checkout-command username and a master repository. Those two
 * values are passed to a new ReplicatedRepositorySoapRowMarshaler for each list conversion.
 * rmiToSoap only creates the empty SOAP list; protectedRmiToSoap does the work: it converts the
 * rows in iteration order, sets them, and then calls the base-class step.
 */
package com.galroto.ce.soap60.webservices.scm;

import com.galroto.ce.soap60.marshaling.AbstractSoapMarshaler;
import com.galroto.ce.soap60.marshaling.SoapMarshalingException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.vasoftware.sf.server.services.scm.RepositoryDO;
import com.vasoftware.sf.server.services.scm.RepositoryReplicaServerList;
import com.vasoftware.sf.server.services.scm.RepositoryReplicaServerRow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Marshals a list of RepositoryReplicaServerRows to a SOAP object
 * 
 * 
 */
public class ReplicatedRepositorySoapListMarshaler extends
        AbstractSoapMarshaler {

    /**
     * This value and the master repository below are handed unchanged to every row marshaler this
     * instance creates.
     */
    private String mCheckoutCommandUsername;

    private RepositoryDO mMasterRepositoryDO;

    public ReplicatedRepositorySoapListMarshaler(String checkoutCommandUsername,
                                                 RepositoryDO masterRepositoryDO) {
        mCheckoutCommandUsername = checkoutCommandUsername;
        mMasterRepositoryDO = masterRepositoryDO;
    }

    public Object soapToRmi(Object soapObject) throws SoapMarshalingException {
        throw new SoapMarshalingException("DataList marshaling (SOAP->RMI) not supported!");
    }

    /**
     * This override makes the inherited SOAP-to-RMI hook fail as well, so neither path can build
     * RMI objects.
     */
    @Override
    protected void protectedSoapToRmi(Object soapObject, Object rmiObject)
            throws SoapMarshalingException {
        throw new SoapMarshalingException("DataList marshaling (SOAP->RMI) not supported!");
    }

    public Object rmiToSoap(Object rmiObject) throws SoapMarshalingException {
        ReplicatedRepositorySoapList soapObject = new ReplicatedRepositorySoapList();
        RepositoryReplicaServerList rmi = (RepositoryReplicaServerList) rmiObject;
        // All the row handling lives in the protectedRmiToSoap override. Here the only step is to
        // create the target object.
        protectedRmiToSoap(soapObject, rmi);
        return soapObject;
    }

    @Override
    protected void protectedRmiToSoap(Object soapObject, Object rmiObject)
            throws SoapMarshalingException {
        ReplicatedRepositorySoapList soapList = (ReplicatedRepositorySoapList) soapObject;
        RepositoryReplicaServerList rmiList = (RepositoryReplicaServerList) rmiObject;
        // This default means a null RMI list leaves a zero-length row array, not null. Casting
        // null above is harmless.
        ReplicatedRepositorySoapRow[] soapListRows = new ReplicatedRepositorySoapRow[0];
        if (null != rmiObject) {
            Iterator rmiRowObjects = rmiList.iterator();
            List soapRowObjects = new ArrayList();
            try {
                // One row marshaler is made per list conversion, and all rows share its username
                // and master repository.
                ReplicatedRepositorySoapRowMarshaler marshaler = new ReplicatedRepositorySoapRowMarshaler(mCheckoutCommandUsername,
                                                                                                         mMasterRepositoryDO);
                while (rmiRowObjects.hasNext()) {
                    RepositoryReplicaServerRow rmiRow = (RepositoryReplicaServerRow) rmiRowObjects.next();
                    ReplicatedRepositorySoapRow soapRow = (ReplicatedRepositorySoapRow) marshaler.rmiToSoap(rmiRow);
                    soapRowObjects.add(soapRow);
                }
                soapListRows = (ReplicatedRepositorySoapRow[]) soapRowObjects.toArray(new ReplicatedRepositorySoapRow[0]);
            } catch (NoSuchObjectException e) {
                throw new SoapMarshalingException("Error in getting replication objects.",
                                                  e);
            }
        }
        soapList.setDataRows(soapListRows);
        // The base-class step runs after the rows are set, and it runs for a null RMI list too.
        super.protectedRmiToSoap(soapObject, rmiObject);
    }
}
// ReplicatedRepositorySoapListMarshaler
