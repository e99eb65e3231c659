// Stand-in for the Gerrit web UI's RPC status indicator (Gerrit's GWT UI is served by no registry): shows
// "Loading ..." at the top of the page while calls are under way.
package com.google.gerrit.client;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwtjsonrpc.client.event.RpcCompleteEvent;
import com.google.gwtjsonrpc.client.event.RpcCompleteHandler;
import com.google.gwtjsonrpc.client.event.RpcStartEvent;
import com.google.gwtjsonrpc.client.event.RpcStartHandler;

public class RpcStatus implements RpcStartHandler, RpcCompleteHandler {
  public static RpcStatus INSTANCE;

  private final Element loading;
  private int active;

  RpcStatus() {
    loading = Document.get().createDivElement();
    loading.setId("gerrit_rpc_status");
    loading.setInnerText("Loading ...");
    loading.getStyle().setPosition(Style.Position.FIXED);
    loading.getStyle().setTop(0, Style.Unit.PX);
    loading.getStyle().setRight(0, Style.Unit.PX);
    loading.getStyle().setBackgroundColor("#fff1a8");
    loading.getStyle().setDisplay(Style.Display.NONE);
    Document.get().getBody().appendChild(loading);
  }

  @Override
  public void onRpcStart(RpcStartEvent event) {
    if (active++ == 0) {
      loading.getStyle().setDisplay(Style.Display.BLOCK);
    }
  }

  @Override
  public void onRpcComplete(RpcCompleteEvent event) {
    if (--active == 0) {
      loading.getStyle().setDisplay(Style.Display.NONE);
    }
  }
}
