/*
 * Wraps the JSON returned by the plugin's project REST endpoints, exposing its error code, project
 * name and notification configurations. It also has static helpers that issue those calls. Reads
 * and suggestions go through RestApi GET requests; update and delete build a POST by hand and hand
 * the response to RestApi's finish logic, so the callback receives this type. Each project name is
 * URL-encoded into the path before the request.
 */
package com.galroto.gerrit.client.notifications;

import com.google.gerrit.client.rpc.RestApi;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Class that is used for serializing configuration and error messages.
 * 
 *
 */
public class NotificationConfigResourceInfo extends JavaScriptObject {
    
    public static void getNotificationConfig(String pluginName, String projectName,
            AsyncCallback<NotificationConfigResourceInfo> callback) {
       // Requests projects/<encoded project>/<plugin>~notifications; the plugin prefix routes the
       // view to this plugin.
       final RestApi call = new RestApi("projects").view(URL.encodeQueryString(projectName)).id(pluginName+"~notifications");
       call.get(callback);
    }
    
    public static void updateNotificationConfig(String pluginName, String projectName,
            final NotificationConfig content,
            AsyncCallback<NotificationConfigResourceInfo> callback) {
        // Posts the configuration to the same notifications view that the read uses.
        doRestPost("projects", URL.encodeQueryString(projectName), pluginName + "~notifications",content, callback);
    }

    public static void delteNotificationConfig(String pluginName, String projectName,
            NotificationDelete content,
            AsyncCallback<NotificationConfigResourceInfo> callback) {
       // Deletion posts to the plugin's transport view rather than the notifications view, with a
       // body naming the transport ID.
       doRestPost("projects", URL.encodeQueryString(projectName), pluginName + "~transport",content, callback);
    }

    public static void suggest(String pluginName, String projectName,
            String prefix,AsyncCallback<? extends JavaScriptObject> callback) {
        final RestApi call = new RestApi("projects").view(URL.encodeQueryString(projectName)).id((pluginName + "~suggest"));
        // The typed prefix is sent as the q query parameter of the suggest view.
        call.addParameter("q", prefix);
        call.get(callback);
    }
    
    /**
     * "|| 0" turns a missing, null or false field into 0, the success code checked by
     * NotificationCallback.
     */
    public final native int errorCode() /*-{ return this.error_code || 0}-*/;
    public final native String projectName() /*-{return this.project_name;}-*/;
    /**
     * Read from the JSON field "notifications"; null when the field is absent.
     */
    public final native NotificationConfig[] notifications() /*-{return this.notifications;}-*/;
    
    protected NotificationConfigResourceInfo() {
    }
    
    /**
     * Builds the URL from the host page's Gerrit base URL plus "/resource/project/id", opens an
     * asynchronous POST with a JSON UTF-8 body, and once the request completes (readyState 4)
     * calls RestApi.finish with the callback and the raw request. If projectKey is null, only the
     * base URL and "/" are used.
     */
    private static native void doRestPost(String resource, String projectKey,
            String id, JavaScriptObject content, AsyncCallback<? extends JavaScriptObject> callback) /*-{
             var url = [$wnd.Gerrit.url];
                     url.push("/");

                     if (projectKey != null) {
                         url.push(resource);
                         url.push("/");
                         url.push(projectKey);
                         url.push("/");
                         url.push(id);
                     }

                     var r = new $wnd.XMLHttpRequest;
                     r.open("POST", url.join(""), true);
                     r.setRequestHeader("Content-Type", "application/json; charset=UTF-8");
                     r.onreadystatechange = function() {
                                  if (r.readyState == 4)
                                              @com.google.gerrit.client.rpc.RestApi::finish(Lcom/google/gerrit/client/rpc/RestApi;Lcom/google/gwt/user/client/rpc/AsyncCallback;Lcom/google/gwt/core/client/JavaScriptObject;Lcom/google/gwt/http/client/Response;)(this, callback, null, r);
                     };
                     r.send(JSON.stringify(content));
         }-*/;

}
