// Stand-in for the Gerrit web UI's REST client (Gerrit's GWT UI is served by no registry): builds a path of the
// Gerrit REST API, sends the call to the REST base the host page sets (window.Gerrit.url, same origin) and hands
// the answer, with Gerrit's ")]}'" guard line stripped and parsed as JSON, to the callback; any status but
// 200/201 (or 204, no result) is a failure carrying the status and Gerrit's message.
package com.google.gerrit.client.rpc;

import com.google.gerrit.client.RpcStatus;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.StatusCodeException;

public class RestApi {
  private static final String JSON_PREFIX = ")]}'";

  private final StringBuilder path = new StringBuilder();
  private final StringBuilder query = new StringBuilder();

  public RestApi(String name) {
    path.append(name);
  }

  public RestApi view(String name) {
    path.append('/').append(name);
    return this;
  }

  public RestApi id(String id) {
    path.append('/').append(id);
    return this;
  }

  public RestApi addParameter(String name, String value) {
    query.append(query.length() == 0 ? '?' : '&')
        .append(URL.encodeQueryString(name)).append('=').append(URL.encodeQueryString(value));
    return this;
  }

  public <T extends JavaScriptObject> void get(AsyncCallback<T> callback) {
    if (RpcStatus.INSTANCE != null) {
      RpcStatus.INSTANCE.onRpcStart(null);
    }
    send(this, "GET", path + query.toString(), callback);
  }

  private static native void send(RestApi api, String method, String path, AsyncCallback<?> callback) /*-{
    var r = new $wnd.XMLHttpRequest;
    r.open(method, $wnd.Gerrit.url + "/" + path, true);
    r.setRequestHeader("Accept", "application/json");
    r.onreadystatechange = $entry(function() {
      if (r.readyState == 4) {
        @com.google.gerrit.client.rpc.RestApi::completed()();
        @com.google.gerrit.client.rpc.RestApi::finish(Lcom/google/gerrit/client/rpc/RestApi;Lcom/google/gwt/user/client/rpc/AsyncCallback;Lcom/google/gwt/core/client/JavaScriptObject;Lcom/google/gwt/http/client/Response;)(api, callback, null, r);
      }
    });
    r.send();
  }-*/;

  /**
   * Ends a call: {@code response} is the finished XMLHttpRequest; {@code result}, when not null, is the
   * already parsed answer.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  static void finish(RestApi api, AsyncCallback callback, JavaScriptObject result, Response response) {
    int status = status(response);
    String text = text(response);
    if (status == 204) {
      callback.onSuccess(null);
      return;
    }
    if (status != 200 && status != 201) {
      callback.onFailure(new StatusCodeException(status, trim(text)));
      return;
    }
    if (result == null) {
      if (text.startsWith(JSON_PREFIX)) {
        text = text.substring(JSON_PREFIX.length());
      }
      try {
        result = parse(text);
      } catch (RuntimeException e) {
        callback.onFailure(new RuntimeException("Invalid JSON from server: " + trim(text)));
        return;
      }
    }
    callback.onSuccess(result);
  }

  private static void completed() {
    if (RpcStatus.INSTANCE != null) {
      RpcStatus.INSTANCE.onRpcComplete(null);
    }
  }

  private static String trim(String text) {
    return text == null ? "" : text.trim();
  }

  private static native int status(Object xhr) /*-{
    return xhr.status;
  }-*/;

  private static native String text(Object xhr) /*-{
    return xhr.responseText || "";
  }-*/;

  private static native JavaScriptObject parse(String json) /*-{
    return JSON.parse(json);
  }-*/;
}
