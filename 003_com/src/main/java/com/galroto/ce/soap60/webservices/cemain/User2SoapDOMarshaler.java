/*
 * Copies user data field by field between the SOAP object User2SoapDO and the server-side UserDO,
 * in both directions. Callers obtain the one shared instance through getInstance. soapToRmi and
 * rmiToSoap each create the target object and hand both objects to a protected copy method, and
 * that method finishes by calling the ObjectSoapDOMarshaler superclass for the fields it handles.
 * Locale and time zone travel as strings and are converted by LocaleHandler and TimeZoneHandler,
 * while status is converted through UserStatusMarshaler.
 */
package com.galroto.ce.soap60.webservices.cemain;

import com.galroto.ce.soap60.marshaling.SoapMarshaler;
import com.galroto.ce.soap60.marshaling.SoapMarshalingException;
import com.vasoftware.sf.common.util.LicenseType;
import com.vasoftware.sf.server.services.user.UserDO;
import com.vasoftware.sf.server.services.user.UserStatus;
import com.vasoftware.sf.server.types.LocaleHandler;
import com.vasoftware.sf.server.types.TimeZoneHandler;

import java.util.Locale;
import java.util.TimeZone;

public class User2SoapDOMarshaler extends ObjectSoapDOMarshaler
{

    //////////
    // Constructors
    //////////

    private User2SoapDOMarshaler()
    {
        // Do nothing
    }

    //////////
    // Static Methods
    //////////

    public static SoapMarshaler getInstance()
    {
        // smInstance is assigned by a static initializer when the class is initialized, which
        // happens before any static method can run, so this returns a non-null instance.
        return smInstance;
    }

    //////////
    // SoapMarshaler Implementation
    //////////

    public Object soapToRmi(Object from) throws SoapMarshalingException
    {
        User2SoapDO soapDO = (User2SoapDO)from;
        UserDO rmiDO = new UserDO();
        protectedSoapToRmi(soapDO, rmiDO);
        return rmiDO;
    }

    /**
     * Here from is the User2SoapDO being read and to is the UserDO being filled, matching the call
     * order in soapToRmi.
     */
    protected void protectedSoapToRmi(Object from, Object to) throws SoapMarshalingException
    {
        LocaleHandler localeHandler = new LocaleHandler();
        TimeZoneHandler timeZoneHandler = new TimeZoneHandler();
        User2SoapDO soapDO = (User2SoapDO)from;
        UserDO rmiDO = (UserDO)to;

        rmiDO.setUsername(soapDO.getUsername());
        rmiDO.setEmail(soapDO.getEmail());
        rmiDO.setFullName(soapDO.getFullName());
        rmiDO.setCompanyName(soapDO.getOrganization());
        rmiDO.setLocale((Locale)localeHandler.convertFromString(soapDO.getLocale()));
        rmiDO.setTimeZone((TimeZone)timeZoneHandler.convertFromString(soapDO.getTimeZone()));
        try
        {
            // Any IllegalArgumentException from LicenseType.getInstance is rethrown as
            // SoapMarshalingException with the same message, so callers see only marshaling
            // failures.
            rmiDO.setLicenseType(LicenseType.getInstance(soapDO.getLicenseType()));
        }
        catch (IllegalArgumentException e)
        {
            throw new SoapMarshalingException(e.getMessage());
        }
        rmiDO.setIsRestrictedUser(soapDO.getRestrictedUser());
        rmiDO.setIsSuperUser(soapDO.getSuperUser());
        rmiDO.setStatus((UserStatus)UserStatusMarshaler.getInstance().soapToRmi(soapDO.getStatus()));
        rmiDO.setAlternateEmail1(soapDO.getAlternateEmail1());
        rmiDO.setAlternateEmail2(soapDO.getAlternateEmail2());
        rmiDO.setAlternateEmail3(soapDO.getAlternateEmail3());
        rmiDO.setProfilePictureLink(soapDO.getProfilePictureLink());
        // The superclass copy runs last, after all user-specific fields are set.
        super.protectedSoapToRmi(from, to);
    }

    public Object rmiToSoap(Object from) throws SoapMarshalingException
    {
        User2SoapDO soapDO = new User2SoapDO();
        UserDO rmiDO = (UserDO)from;
        // The SOAP object is passed first, so inside protectedRmiToSoap the parameter named from
        // is the object written to and to is the UserDO read from.
        protectedRmiToSoap(soapDO, rmiDO);
        return soapDO;
    }

    protected void protectedRmiToSoap(Object from, Object to) throws SoapMarshalingException
    {
        LocaleHandler localeHandler = new LocaleHandler();
        TimeZoneHandler timeZoneHandler = new TimeZoneHandler();
        User2SoapDO soapDO = (User2SoapDO)from;
        UserDO rmiDO = (UserDO)to;

        soapDO.setUsername(rmiDO.getUsername());
        soapDO.setEmail(rmiDO.getEmail());
        soapDO.setFullName(rmiDO.getFullName());
        soapDO.setOrganization(rmiDO.getCompanyName());
        soapDO.setLocale(localeHandler.convertToString(rmiDO.getLocale()));
        soapDO.setTimeZone(timeZoneHandler.convertToString(rmiDO.getTimeZone()));
        soapDO.setLicenseType(rmiDO.getLicenseType().toString());
        soapDO.setRestrictedUser(rmiDO.getIsRestrictedUser());
        soapDO.setSuperUser(rmiDO.getIsSuperUser());
        soapDO.setStatus((String)UserStatusMarshaler.getInstance().rmiToSoap(rmiDO.getStatus()));
        // Last login is copied only toward SOAP; protectedSoapToRmi does not set it, so it cannot
        // be changed through this marshaler.
        soapDO.setLastLogin(rmiDO.getLastLogin());
        soapDO.setAlternateEmail1(rmiDO.getAlternateEmail1());
        soapDO.setAlternateEmail2(rmiDO.getAlternateEmail2());
        soapDO.setAlternateEmail3(rmiDO.getAlternateEmail3());
        soapDO.setProfilePictureLink(rmiDO.getProfilePictureLink());
        super.protectedRmiToSoap(from, to);
    }

    //////////
    // Fields
    //////////

    private static SoapMarshaler smInstance = new User2SoapDOMarshaler();
}
