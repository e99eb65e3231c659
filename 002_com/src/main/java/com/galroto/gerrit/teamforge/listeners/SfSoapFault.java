package com.galroto.gerrit.teamforge.listeners;

import org.apache.axis.AxisFault;

/**
 * SOAP fault answered by the ScmListener service.
 */
public class SfSoapFault extends AxisFault {
	private static final long serialVersionUID = 1L;

	public SfSoapFault(final AxisFault fault) {
		super(fault.getFaultString(), fault);
		setFaultCode(fault.getFaultCode());
	}
}
