/*
 * TeamForge stand-in (stubs/teamforge): serves the SOAP services under ce-soap/services/ with an
 * Apache Axis 1.4 engine (ScmListener, RPC style): POST carries a call, GET with "?wsdl" answers
 * the service's WSDL as Axis generates it.
 */
package standin.teamforge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.server.AxisServer;
import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.Document;

class AxisEndpoint implements HttpHandler {
  static final String PREFIX = "/ce-soap/services/";
  static final String NAMESPACE = "urn:ScmListener";

  private static final String WSDD =
      "<deployment xmlns='http://xml.apache.org/axis/wsdd/'"
      + " xmlns:java='http://xml.apache.org/axis/wsdd/providers/java'>"
      + "<service name='ScmListener' provider='java:RPC'>"
      + "<namespace>" + NAMESPACE + "</namespace>"
      + "<parameter name='className' value='" + ScmListenerEndpoint.class.getName() + "'/>"
      + "<parameter name='allowedMethods' value='*'/>"
      + "<parameter name='scope' value='Application'/>"
      + "</service>"
      + "</deployment>";

  private final AxisServer engine;

  AxisEndpoint(StandIn standIn) {
    engine = new AxisServer(new FileProvider(
        new ByteArrayInputStream(WSDD.getBytes(StandardCharsets.UTF_8))));
    engine.setOption(ScmListenerEndpoint.ENGINE_OPTION, standIn);
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String service = exchange.getRequestURI().getPath().substring(PREFIX.length());
    String query = exchange.getRequestURI().getQuery();
    MessageContext context = new MessageContext(engine);
    context.setTransportName("http");
    context.setProperty(MessageContext.TRANS_URL, "http://"
        + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath());
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(AxisEndpoint.class.getClassLoader());
    try {
      context.setTargetService(service);
      if (context.getService() == null) {
        StandIn.send(exchange, 404, "text/plain", "No such service: " + service);
      } else if ("GET".equals(exchange.getRequestMethod()) && "wsdl".equalsIgnoreCase(query)) {
        engine.generateWSDL(context);
        ByteArrayOutputStream wsdl = new ByteArrayOutputStream();
        XMLUtils.DocumentToStream((Document) context.getProperty("WSDL"), wsdl);
        StandIn.send(exchange, 200, "text/xml; charset=utf-8", wsdl.toByteArray());
      } else if ("POST".equals(exchange.getRequestMethod())) {
        call(exchange, context);
      } else {
        // A GET without ?wsdl is refused with 405 here, whereas Axis's own servlet answers such a
        // GET with a short HTML page naming the service.
        StandIn.send(exchange, 405, "text/plain", "POST a SOAP call or GET ?wsdl");
      }
    } catch (AxisFault fault) {
      StandIn.send(exchange, 500, "text/plain", String.valueOf(fault.getFaultString()));
    } finally {
      Thread.currentThread().setContextClassLoader(loader);
    }
  }

  private void call(HttpExchange exchange, MessageContext context) throws IOException {
    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    context.setRequestMessage(new Message(exchange.getRequestBody(), false, contentType, null));
    Message response;
    int status = 200;
    try {
      engine.invoke(context);
      response = context.getResponseMessage();
    } catch (AxisFault fault) {
      status = 500;
      response = new Message(fault);
      response.setMessageContext(context);
    }
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try {
      if (response != null) {
        response.writeTo(body);
      }
    } catch (Exception e) {
      throw new IOException(e);
    }
    String type = response == null ? "text/xml; charset=utf-8"
        : response.getContentType(context.getSOAPConstants());
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.size() == 0 ? -1 : body.size());
    try (OutputStream out = exchange.getResponseBody()) {
      body.writeTo(out);
    }
  }
}
