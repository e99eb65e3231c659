package com.galroto.ce.soap60.webservices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;

/*
 * Stand-in for the TeamForge SOAP SDK's stub factory (stubs/teamforge-sdk). The client it hands
 * out sends each call of the service interface to the TeamForge stand-in server at the service's
 * URL (a "?wsdl" suffix is dropped) in the plain form of SoapWire, and throws the faults the
 * server answers with. A transport failure is an AxisFault whose detail is the java.net
 * exception; an HTTP answer that is not a reply is an AxisFault with the code "HTTP", as an Axis
 * client reports them.
 */
public final class ClientSoapStubFactory {
  private static final int CONNECT_TIMEOUT_MS = 30000;
  private static final int READ_TIMEOUT_MS = 600000;

  private ClientSoapStubFactory() {
  }

  public static Object getSoapStub(Class<?> serviceInterface, String url) {
    int query = url.indexOf('?');
    final String endpoint = query < 0 ? url : url.substring(0, query);
    final String service = serviceInterface.getSimpleName();
    return Proxy.newProxyInstance(serviceInterface.getClassLoader(),
        new Class<?>[] {serviceInterface}, new InvocationHandler() {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
              switch (method.getName()) {
                case "equals":
                  return proxy == args[0];
                case "hashCode":
                  return System.identityHashCode(proxy);
                default:
                  return service + "@" + endpoint;
              }
            }
            return call(endpoint, method.getName(), args);
          }
        });
  }

  private static Object call(String endpoint, String operation, Object[] args)
      throws AxisFault {
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
      conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
      conn.setReadTimeout(READ_TIMEOUT_MS);
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", SoapWire.CONTENT_TYPE);
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      SoapWire.writeCall(body, operation, args);
      conn.setFixedLengthStreamingMode(body.size());
      try (OutputStream out = conn.getOutputStream()) {
        body.writeTo(out);
      }
      int status = conn.getResponseCode();
      String type = conn.getContentType();
      if (type == null || !type.startsWith(SoapWire.CONTENT_TYPE)) {
        conn.disconnect();
        throw new AxisFault(new QName("HTTP"), "(" + status + ")" + conn.getResponseMessage(),
            null, null);
      }
      try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
        return SoapWire.readReply(in);
      }
    } catch (AxisFault e) {
      throw e;
    } catch (IOException e) {
      throw AxisFault.makeFault(e);
    }
  }
}
