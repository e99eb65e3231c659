/*
 * Text column that can wrap each cell in a div whose title attribute holds a per-row tooltip;
 * subclasses supply getValue and getTooltip.
 */
package com.galroto.gerrit.client;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.cellview.client.TextColumn;

public abstract class TooltipTextColumn<T> extends TextColumn<T> {

    interface Templates extends SafeHtmlTemplates {
        /**
         * SafeHtmlTemplates escape the {0} argument, so tooltip text cannot break out of the
         * attribute.
         */
        @Template("<div title=\"{0}\">")
        SafeHtml startToolTip(final String tooltip);

        @Template("</div>")
        SafeHtml endToolTip();
    }

    private static final Templates TEMPLATES = GWT.create(Templates.class);

    public abstract String getTooltip(final T object);

    @Override
    public void render(final Cell.Context context, final T object, final SafeHtmlBuilder sb) {
        final String tooltip = getTooltip(object);
        // A null or empty tooltip renders the plain cell with no wrapper div; otherwise the cell
        // text sits between the opening and closing tags.
        if (Strings.isNullOrEmpty(tooltip)) {
            super.render(context, object, sb);
        } else {
            sb.append(TEMPLATES.startToolTip(tooltip));
            super.render(context, object, sb);
            sb.append(TEMPLATES.endToolTip());
        }
    }
}
