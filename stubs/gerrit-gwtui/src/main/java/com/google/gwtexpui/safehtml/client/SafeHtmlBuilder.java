// Stand-in for gwtexpui's SafeHtmlBuilder (served by no registry): builds HTML from elements and trusted
// fragments.
package com.google.gwtexpui.safehtml.client;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;

public class SafeHtmlBuilder {
  /** Takes {@code html} as it is: the caller vouches for it. */
  public static SafeHtml asis(String html) {
    return SafeHtmlUtils.fromTrustedString(html);
  }

  private final StringBuilder html = new StringBuilder();

  public SafeHtmlBuilder append(SafeHtml fragment) {
    html.append(fragment.asString());
    return this;
  }

  public SafeHtmlBuilder openElement(String tag) {
    html.append('<').append(tag).append('>');
    return this;
  }

  public SafeHtmlBuilder closeElement(String tag) {
    html.append("</").append(tag).append('>');
    return this;
  }

  public SafeHtml toSafeHtml() {
    return SafeHtmlUtils.fromTrustedString(html.toString());
  }

  public Widget toBlockWidget() {
    return new HTML(toSafeHtml());
  }
}
