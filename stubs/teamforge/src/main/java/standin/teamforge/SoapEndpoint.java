/*
 * TeamForge stand-in (stubs/teamforge): serves ce-soap60/services/<Service> to the stand-in SDK
 * client (ClientSoapStubFactory): reads the operation and its arguments in the SDK's wire form,
 * calls the service's method of that name, and answers the result or the fault. An operation the
 * service lacks, or one the reported API version does not have yet, is answered as an Axis server
 * answers an unknown operation.
 */
package standin.teamforge;

import com.galroto.ce.soap60.webservices.SoapWire;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;

class SoapEndpoint implements HttpHandler {
  static final String PREFIX = "/ce-soap60/services/";

  /** Operations that came with a later API version: the lowest "major.minor" level having them. */
  private static final Map<String, Integer> SINCE = new LinkedHashMap<>();

  static {
    SINCE.put("ScmApp.getReplicableScmExternalSystemList2", 81);
    SINCE.put("TeamApp.getTeamListForProject", 80);
    SINCE.put("TeamApp.getTeamData", 80);
    SINCE.put("TeamApp.getTeamMemberList", 80);
  }

  private final State state;
  private final Map<String, Object> services = new LinkedHashMap<>();

  SoapEndpoint(State state, Sessions sessions) {
    this.state = state;
    services.put("GalroTo", new GalroToService(state, sessions));
    services.put("RbacApp", new RbacAppService(state, sessions));
    services.put("ScmApp", new ScmAppService(state, sessions));
    services.put("TeamApp", new TeamAppService(state, sessions));
    services.put("DiscussionApp", new DiscussionAppService(state, sessions));
    services.put("SimpleFileStorageApp", new SimpleFileStorageAppService(state, sessions));
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String name = exchange.getRequestURI().getPath().substring(PREFIX.length());
    Object service = services.get(name);
    if (service == null || !"POST".equals(exchange.getRequestMethod())) {
      StandIn.send(exchange, service == null ? 404 : 405, "text/plain", "No such service");
      return;
    }
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    int status = 200;
    try {
      SoapWire.Call call = SoapWire.readCall(exchange.getRequestBody());
      Object result;
      synchronized (state) {
        result = invoke(name, service, call);
      }
      SoapWire.writeResult(reply, result);
    } catch (AxisFault fault) {
      status = 500;
      SoapWire.writeFault(reply, fault);
    }
    exchange.getResponseHeaders().set("Content-Type", SoapWire.CONTENT_TYPE);
    exchange.sendResponseHeaders(status, reply.size());
    try (OutputStream out = exchange.getResponseBody()) {
      reply.writeTo(out);
    }
  }

  private Object invoke(String serviceName, Object service, SoapWire.Call call)
      throws AxisFault {
    Integer since = SINCE.get(serviceName + "." + call.operation);
    Method method = since != null && state.apiLevel() < since ? null
        : find(service.getClass(), call.operation, call.args.length);
    if (method == null) {
      throw new AxisFault(new QName("Client"), "No such operation '" + call.operation + "'",
          null, null);
    }
    try {
      return method.invoke(service, call.args);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof AxisFault) {
        throw (AxisFault) cause;
      }
      throw new AxisFault(new QName("Server"), String.valueOf(cause), null, null);
    } catch (IllegalAccessException | IllegalArgumentException e) {
      throw new AxisFault(new QName("Client"), "Bad arguments for '" + call.operation + "': "
          + e.getMessage(), null, null);
    }
  }

  private static Method find(Class<?> type, String name, int arity) {
    for (Method m : type.getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterTypes().length == arity
          && Modifier.isPublic(m.getModifiers()) && !m.isSynthetic()) {
        return m;
      }
    }
    return null;
  }
}
