// Stand-in for the patched Gerrit's HTTP authentication request (user name, password and the
// servlet request that may carry single-sign-on parameters), which stock Gerrit 2.14 lacks.
// Called members only.
package com.google.gerrit.httpd.auth;

import com.google.gerrit.server.auth.AuthRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpAuthRequest extends AuthRequest {
  private final HttpServletRequest request;
  private final HttpServletResponse response;

  public HttpAuthRequest(String username, String password, HttpServletRequest request,
      HttpServletResponse response) {
    super(username, password);
    this.request = request;
    this.response = response;
  }

  public HttpServletRequest getRequest() {
    return request;
  }

  public HttpServletResponse getResponse() {
    return response;
  }
}
