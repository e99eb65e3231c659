/*
 * Converts integrated-application resource bundles between the SOAP form and the RMI form, in both
 * directions. soapToRmi copies the locale, turns the SOAP resources into NamedValues through the
 * NamedValuesMarshaler singleton, and then copies those entries into a plain HashMap for the RMI
 * object. rmiToSoap takes the reverse path: it copies the RMI map into a NamedValues before
 * handing it to the same marshaler. The static array helpers run the single-object conversions
 * element by element through this class's singleton and treat a null array as empty.
 */
package com.galroto.ce.soap60.webservices.pluggable;

import com.galroto.ce.soap60.marshaling.SoapMarshaler;
import com.galroto.ce.soap60.marshaling.SoapMarshalingException;
import com.galroto.ce.soap60.types.NamedValuesMarshaler;
import com.galroto.ce.soap60.types.SoapNamedValues;
import com.galroto.ce.soap60.webservices.cemain.ObjectSoapDOMarshaler;
import com.vasoftware.sf.server.services.pluggable.IntegratedAppResourceBundleDO;
import com.vasoftware.sf.server.types.NamedValues;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class IntegratedAppResourceBundleSoapDOMarshaler extends ObjectSoapDOMarshaler {

    /**
     * Created eagerly at class load. Because the constructor is private, getInstance is the only
     * way to obtain this marshaler, and the static array helpers go through it too.
     */
    private static SoapMarshaler smInstance = new IntegratedAppResourceBundleSoapDOMarshaler();

    private IntegratedAppResourceBundleSoapDOMarshaler() {
    }

    public static SoapMarshaler getInstance() {
        return smInstance;
    }

    /**
     * The argument must be an IntegratedAppResourceBundleSoapDO. Any other type fails the cast
     * with a ClassCastException, not a SoapMarshalingException.
     */
    public Object soapToRmi(Object soapObject) throws SoapMarshalingException {
        IntegratedAppResourceBundleSoapDO soapDO = (IntegratedAppResourceBundleSoapDO) soapObject;
        IntegratedAppResourceBundleDO rmiDO = new IntegratedAppResourceBundleDO();

        rmiDO.setLocale(soapDO.getLocale());

        // Conversion takes two steps. The SOAP resources become NamedValues first, and then
        // convertToMap copies them into a plain Map, which is what the RMI object stores.
        NamedValues namedValues = (NamedValues) NamedValuesMarshaler.getInstance().soapToRmi(soapDO.getResources());
        rmiDO.setResources(convertToMap(namedValues));

        return rmiDO;
    }

    @SuppressWarnings("unchecked")
    private Map convertToMap(NamedValues namedValues) {
        // A null input stays null, so missing resources are not turned into an empty map.
        if (namedValues == null) {
            return null;
        }

        Map map = new HashMap();
        Set entry = namedValues.entrySet();
        for (Iterator i = entry.iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // Every key and value is cast to String, so a non-String entry throws
            // ClassCastException. For example, a single entry "title" -> "Hello" becomes a
            // one-entry HashMap. Entry order is not kept.
            map.put((String) e.getKey(), (String) e.getValue());
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private NamedValues convertToNamedValues(Map resources) {
        // This mirrors convertToMap: null stays null.
        if (resources == null) {
            return null;
        }
        NamedValues namedValues = new NamedValues();
        Set entry = resources.entrySet();
        for (Iterator i = entry.iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            // Entries are copied without casts, so keys and values keep whatever types the map
            // held.
            namedValues.put(e.getKey(), e.getValue());
        }
        return namedValues;
    }

    public Object rmiToSoap(Object rmiObject) throws SoapMarshalingException {
        IntegratedAppResourceBundleSoapDO soapDO = new IntegratedAppResourceBundleSoapDO();
        IntegratedAppResourceBundleDO rmiDO = (IntegratedAppResourceBundleDO) rmiObject;
        soapDO.setLocale(rmiDO.getLocale());
        // The RMI map is wrapped back into NamedValues first, because that is the type handed to
        // NamedValuesMarshaler. The result is then cast to SoapNamedValues.
        soapDO.setResources((SoapNamedValues) NamedValuesMarshaler.getInstance().rmiToSoap(convertToNamedValues(rmiDO.getResources())));

        return soapDO;
    }

    /**
     * Convenience method to handle null arrays.
     * 
     * @param soapDOs
     *            the SOAP array of DOs to convert
     * @return the RMI array of DOs
     */
    public static IntegratedAppResourceBundleDO[] soapToRmiBundles(IntegratedAppResourceBundleSoapDO[] soapDOs) {
        // A null array gives a zero-length result rather than null. A null element inside a
        // non-null array is passed to soapToRmi, which dereferences it.
        if (soapDOs == null) {
            soapDOs = new IntegratedAppResourceBundleSoapDO[0];
        }
        IntegratedAppResourceBundleDO[] rmiDOs = new IntegratedAppResourceBundleDO[soapDOs.length];
        for (int i = 0; i < soapDOs.length; i++) {
            // Order is preserved: element i of the input becomes element i of the result.
            rmiDOs[i] = (IntegratedAppResourceBundleDO) getInstance().soapToRmi(soapDOs[i]);
        }
        return rmiDOs;
    }

    /**
     * Convenience method to handle null arrays.
     * 
     * @param rmiDOs
     *            the RMI array of DOs to convert
     * @return the SOAP array of DOs
     */
    public static IntegratedAppResourceBundleSoapDO[] rmiToSoapBundles(IntegratedAppResourceBundleDO[] rmiDOs) {
        // Same contract as soapToRmiBundles in the other direction. A null array gives an empty
        // result, and the element order is kept.
        if (rmiDOs == null) {
            rmiDOs = new IntegratedAppResourceBundleDO[0];
        }
        IntegratedAppResourceBundleSoapDO[] soapDOs = new IntegratedAppResourceBundleSoapDO[rmiDOs.length];
        for (int i = 0; i < rmiDOs.length; i++) {
            soapDOs[i] = (IntegratedAppResourceBundleSoapDO) getInstance().rmiToSoap(rmiDOs[i]);
        }
        return soapDOs;
    }

}
// IntegratedAppResourceBundleSoapDOMarshaler
