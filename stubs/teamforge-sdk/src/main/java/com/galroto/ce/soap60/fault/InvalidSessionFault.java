package com.galroto.ce.soap60.fault;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;

/*
 * Stand-in for a TeamForge SOAP SDK fault (stubs/teamforge-sdk). Like the faults of an Axis
 * client, it is an AxisFault; its fault code's local part is the fault's name, which is what the
 * project's ExceptionWrapper looks at.
 */
public class InvalidSessionFault extends AxisFault {
  private static final long serialVersionUID = 1L;

  public InvalidSessionFault(String message) {
    super(new QName("InvalidSessionFault"), message, null, null);
  }
}
