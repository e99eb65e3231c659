/*
 * Converts a DocumentList into a Document2SoapList for the SOAP layer by passing each DocumentRow
 * through the Document2SoapRowMarshaler singleton and storing the results as an array. Only the
 * RMI-to-SOAP direction works; both SOAP-to-RMI methods always throw.
 */
package com.galroto.ce.soap60.webservices.docman;

import com.galroto.ce.soap60.marshaling.AbstractSoapMarshaler;
import com.galroto.ce.soap60.marshaling.SoapMarshaler;
import com.galroto.ce.soap60.marshaling.SoapMarshalingException;
import com.vasoftware.sf.server.services.docman.DocumentList;
import com.vasoftware.sf.server.services.docman.DocumentRow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Document2SoapListMarshaler extends AbstractSoapMarshaler {
    /**
     * Built once when the class loads; with the private constructor, getInstance is the only way
     * to reach a marshaler.
     */
    private static SoapMarshaler smInstance = new Document2SoapListMarshaler();

    private Document2SoapListMarshaler() {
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
        Document2SoapList soapList = new Document2SoapList();
        // A non-DocumentList argument fails here with a ClassCastException before any conversion
        // starts.
        DocumentList rmiList = (DocumentList)rmiObject;
        protectedRmiToSoap(soapList, rmiList);
        return soapList;
    }

    protected void protectedRmiToSoap(Object soapObject, Object rmiObject)
            throws SoapMarshalingException {
        Document2SoapList soapList = (Document2SoapList) soapObject;
        DocumentList rmiList = (DocumentList) rmiObject;
        //  convert data rows using data row marshaler
        Iterator rmiRows = rmiList.iterator();
        // Rows keep the iteration order of the source list; an empty list yields a zero-length
        // array, not null.
        List soapRows = new ArrayList();

        while (rmiRows.hasNext()) {
            DocumentRow rmiRow = (DocumentRow)rmiRows.next();
            Document2SoapRow soapRow = (Document2SoapRow) (Document2SoapRowMarshaler.getInstance().rmiToSoap(rmiRow));
            soapRows.add(soapRow);
        }

        // The typed zero-length array makes toArray return Document2SoapRow[], so the cast
        // succeeds; a plain toArray() would return Object[] and fail the cast.
        soapList.setDataRows((Document2SoapRow[])soapRows.toArray(new Document2SoapRow[0]));

        // The base class step runs only after the data rows have been set.
        super.protectedRmiToSoap(soapObject, rmiObject);
    }

    /**
     * Always throws, so callers cannot turn SOAP lists back into RMI objects.
     */
    public Object soapToRmi(Object soapObject) throws SoapMarshalingException {
        //  overall data not supported
        throw new SoapMarshalingException("DataList marshaling (SOAP->RMI) not supported!");
    }

    protected void protectedSoapToRmi(Object soapObject, Object rmiObject)
            throws SoapMarshalingException {
        //  overall data not supported
        throw new SoapMarshalingException("DataList marshaling (SOAP->RMI) not supported!");
    }
}
