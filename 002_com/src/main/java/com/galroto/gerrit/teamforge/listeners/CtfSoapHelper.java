/*
 * Builds WSDL URL suffixes for several SOAP services from one shared services path, and fetches a
 * user's authorized keys through an SCM SOAP stub, returning them as one array entry per line.
 */
package com.galroto.gerrit.teamforge.listeners;

import com.galroto.ce.soap60.webservices.scm.IScmAppSoap;

import java.rmi.RemoteException;

public class CtfSoapHelper {

    private static final String CE_SOAP_SERVICES_URL_PART = "ce-soap60/services/";
    public static final String CE_SOAP_WSDL_SUFFIX_GALROTO = CE_SOAP_SERVICES_URL_PART
            + "GalroTo?wsdl";
    public static final String CE_SOAP_WSDL_SUFFIX_TRACKER_APP = CE_SOAP_SERVICES_URL_PART
            + "TrackerApp?wsdl";
    public static final String CE_SOAP_WSDL_SUFFIX_SCM_APP = CE_SOAP_SERVICES_URL_PART + "ScmApp?wsdl";
    public static final String CE_SOAP_WSDL_SUFFIX_RBAC_APP = CE_SOAP_SERVICES_URL_PART
            + "RbacApp?wsdl";


    public static String[] getAuthorizedKeysAndSplit(IScmAppSoap scmAppSoap,
            String scmSessionId, String username) throws RemoteException {

        // Call the SOAP method
        String authorizedKeysStr = scmAppSoap.getAuthorizedKeysForUser(scmSessionId,
                username);

        // Split the lines
        final String[] authorizedKeysList;
        // A null or empty response gives a zero-length array, never null. Otherwise "k1\nk2\n"
        // splits to ["k1","k2"], because split drops trailing empty strings; keys ending in \r\n
        // keep the \r.
        if (authorizedKeysStr != null && !"".equals(authorizedKeysStr)) {
            authorizedKeysList = authorizedKeysStr.split("\n");
        } else {
            authorizedKeysList = new String[] {};
        }

        return authorizedKeysList;
    }

}
