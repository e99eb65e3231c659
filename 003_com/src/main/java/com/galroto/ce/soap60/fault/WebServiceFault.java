package com.galroto.ce.soap60.fault;

import com.vasoftware.sf.common.SfException;
import com.vasoftware.sf.common.events.AbortEventException;
import com.vasoftware.sf.events.EventFeedback;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;

/**
 * An AXIS fault, as thrown by the web service.
 */
public class WebServiceFault extends AxisFault {
    /** Prefix for fault string when fault occurs at event triggering **/
    private static final String ABORT_EVENT_ERRORSTRING = "Error processing event: ";
    
    /**
     * @param faultCode the fault code QName of the exception
     * @param faultString the fault string message of the exception
     */
    public WebServiceFault(QName faultCode, String faultString) {
        // The fault is built with no actor and no detail elements.
        super(faultCode, faultString, null, null);
    }

    /**
     * @param faultCode the fault code QName of the exception
     * @param cause the cause of the fault
     */
    public WebServiceFault(QName faultCode, Throwable cause) {
        // A null cause throws NullPointerException here. A cause with no message starts from a
        // null fault string.
        this(faultCode, cause.getMessage());
        
        // Special fault string handling if the cause is a AbortEventException
        setFaultStringIfAbortEventException(cause);
        
        // Special handling for the server call stack problem:
        // if the Throwable is an SfException and it has an exceptionId, append it to the fault string
        // in order to let the client know the id of the nested server side exception
        if (cause instanceof SfException && ((SfException)cause).getExceptionId() != null) {
            // This runs after the abort-event handling, so the bracketed id goes after the joined
            // event messages. For example, fault string "Boom" with id "X1" becomes "Boom[X1]".
            setFaultStringWithExceptionId(cause);
        }
    }

    /**
     * Extract all the error messages of a Abort Event Exception and store them 
     * in the fault string.
     * @param cause Throwable object which is checked and then maybe retrieved 
     * for the error strings.
     */
    private void setFaultStringIfAbortEventException(Throwable cause) {
        // If cause of Fault is AbortEventException dig deeper to extract error message strings:
        if (cause instanceof AbortEventException) {
            AbortEventException aee = (AbortEventException) cause;
            EventFeedback eF = aee.getEventFeedback();
            if (eF != null) {
                String[] errorMessages = eF.getErrorMessages();
                StringBuffer errorMsgBuffer = new StringBuffer();
                // Every message gets a trailing newline. For example, {"a","b"} gives "Error
                // processing event: a\nb\n".
                for (int i = 0; i < errorMessages.length; i++) {
                    String message = errorMessages[i];
                    errorMsgBuffer.append(message).append("\n");
                }
                // This replaces the cause message. Without event feedback, the cause message is
                // kept.
                setFaultString(ABORT_EVENT_ERRORSTRING + errorMsgBuffer.toString());
            }
        }
    }

    /**
     * Extracts the exception id from the cause and puts the id into the fault string to 
     * let the client know the id of the nested server side exception.
     * The pattern is that the id is added at the end of the fault string enclosed by brackets.
     * Here is the java code of the pattern:
     * 
     *      buffer.append("[").append(getExceptionId()).append("]");
     * 
     * @param cause the SfException whose fault cause is to be prepared
     */
    private void setFaultStringWithExceptionId(Throwable cause) {
        // A null fault string counts as empty, giving just "[id]". No separator is inserted before
        // the bracket.
        StringBuilder buffer = new StringBuilder(getFaultString() != null ? getFaultString() : "");
        buffer.append("[");
        buffer.append(((SfException)cause).getExceptionId());
        buffer.append("]");
        setFaultString(buffer.toString());
    }

    /**
     * @param faultCode the fault code QName of the exception
     * @param faultSummary the summary of the event that caused the fault
     * @param cause the cause of the fault
     */
    public WebServiceFault(QName faultCode, FaultSummary faultSummary, Throwable cause) {
        // Neither the abort-event messages nor the exception id are added on this path. A null
        // summary concatenates as "null".
        this(faultCode, faultSummary + " " + cause.getMessage());
    }
}
