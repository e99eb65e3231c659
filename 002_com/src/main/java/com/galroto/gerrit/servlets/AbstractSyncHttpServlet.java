package com.galroto.gerrit.servlets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the sync servlets: a request is answered at once, the work it asks for is queued.
 */
public abstract class AbstractSyncHttpServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  protected void printResponse(HttpServletResponse resp) throws IOException {
    resp.setStatus(HttpServletResponse.SC_OK);
    resp.setContentType("text/plain; charset=UTF-8");
    resp.getOutputStream().write("OK\n".getBytes(StandardCharsets.UTF_8));
    resp.flushBuffer();
  }
}
