/*
 * Hands out ScmListener ports as dynamic proxies. Each method called on a proxy builds a fresh
 * Axis Call, maps the parameter and return Java types to XML types, and invokes the call at the
 * port's URL. The no-argument getScmListener reads the address stored by
 * setScmListenerEndpointAddress. Without that call the address is null, new URL throws
 * MalformedURLException, and this surfaces as ServiceException.
 */
package com.galroto.gerrit.teamforge.listeners;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

/**
 * Axis 1.4 locator of the ScmListener service: each call of the returned port is an RPC/encoded
 * SOAP call of the operation of the same name in the ScmListener namespace, its arguments sent in
 * order as arg0, arg1, ...
 */
public class ScmListenerServiceLocator extends Service implements ScmListenerService {
	private static final long serialVersionUID = 1L;

	public static final String NAMESPACE = "urn:ScmListener";
	static final QName ROLE_PATHS_LIST = new QName(NAMESPACE, "RolePathsListDO");

	private String scmListenerAddress;

	public void setScmListenerEndpointAddress(final String address) {
		scmListenerAddress = address;
	}

	@Override
	public String getScmListenerAddress() {
		return scmListenerAddress;
	}

	@Override
	public ScmListener getScmListener() throws ServiceException {
		try {
			return getScmListener(new URL(scmListenerAddress));
		} catch (MalformedURLException e) {
			throw new ServiceException(e);
		}
	}

	@Override
	public ScmListener getScmListener(final URL portAddress) throws ServiceException {
		return (ScmListener) Proxy.newProxyInstance(ScmListener.class.getClassLoader(),
				new Class<?>[] {ScmListener.class}, new PortHandler(portAddress));
	}

	private final class PortHandler implements InvocationHandler {
		private final URL endpoint;

		PortHandler(final URL endpoint) {
			this.endpoint = endpoint;
		}

		@Override
		public Object invoke(final Object proxy, final Method method, final Object[] args)
				throws Throwable {
			// equals, hashCode and toString run on the handler itself instead of becoming SOAP
			// calls.
			if (method.getDeclaringClass() == Object.class) {
				return method.invoke(this, args);
			}
			// A new Call per invocation keeps the parameters added below from piling up across
			// calls.
			final Call call = (Call) createCall();
			call.setTargetEndpointAddress(endpoint);
			call.setOperationName(new QName(NAMESPACE, method.getName()));
			call.registerTypeMapping(RolePathsListDO.class, ROLE_PATHS_LIST,
					new BeanSerializerFactory(RolePathsListDO.class, ROLE_PATHS_LIST),
					new BeanDeserializerFactory(RolePathsListDO.class, ROLE_PATHS_LIST));
			final Class<?>[] types = method.getParameterTypes();
			for (int i = 0; i < types.length; i++) {
				// Parameters are named by position. For example, a method taking (String, int)
				// sends arg0 as xsd:string and arg1 as xsd:int.
				call.addParameter("arg" + i, xmlType(types[i]), types[i], ParameterMode.IN);
			}
			final Class<?> returnType = method.getReturnType();
			if (returnType == void.class) {
				call.setReturnType(XMLType.AXIS_VOID);
			} else {
				call.setReturnType(xmlType(returnType), returnType);
			}
			try {
				// A method with no arguments gets null args, so Axis is given an empty array
				// instead.
				return call.invoke(args == null ? new Object[0] : args);
			} catch (AxisFault fault) {
				// The fault is wrapped as SfSoapFault only when the interface method declares that
				// exception; otherwise the AxisFault is rethrown as it is.
				if (Arrays.asList(method.getExceptionTypes()).contains(SfSoapFault.class)) {
					throw new SfSoapFault(fault);
				}
				throw fault;
			}
		}
	}

	/**
	 * Only int, boolean, String and arrays have their own XML types here. Every other type, for
	 * example long or Integer, falls through to the RolePathsListDO type.
	 */
	private static QName xmlType(final Class<?> type) {
		if (type == int.class) {
			return XMLType.XSD_INT;
		} else if (type == boolean.class) {
			return XMLType.XSD_BOOLEAN;
		} else if (type == String.class) {
			return XMLType.XSD_STRING;
		} else if (type.isArray()) {
			return Constants.SOAP_ARRAY;
		}
		return ROLE_PATHS_LIST;
	}
}
