package com.galroto.gerrit.client;

import com.google.common.base.Strings;
import com.google.gerrit.client.Gerrit;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.RootPanel;

/**
 * Generic screen widget.
 * <p/>
 * The original Gerrit body node is hidden while this screen is shown
 * and restored when it is hidden again.
 * <pre>
 * rootPanel -> "screen" FlowPanel
 *               -> header -> Grid
 *               -> body -> FlowPanel
 * </pre>
 */
public abstract class GerritScreenUiExtension implements GerritUiExtension {

    /**
     * Header grid columns. ordinal() is used as the column index, so the order here sets the
     * layout.
     */
    private enum Cols {
        West, Title, East, FarEast;
    }

    protected final RootPanel rootPanel;
    protected final FlowPanel body;

    /** attribute marking which module has hidden the original Gerrit node */
    private static final String ATTRIB_HIDDEN_BY="hiddenBy";

    // name of this module, stored in the "hiddenBy" attribute
    private final String hiddenByString;

    // original Gerrit DOM element that has to be hidden
    private Element oldRootElement;

    /**
     * Binds to Gerrit's "gerrit_body" panel. The module name marks this plugin as the one that hid
     * the Gerrit node.
     */
    protected GerritScreenUiExtension() {
        rootPanel = RootPanel.get("gerrit_body");
        body = new FlowPanel();

        oldRootElement = null;
        hiddenByString = GWT.getModuleName();
    }

    @Override
    public void display(final String historyToken) {
        // The screen must be built before the subclass adds its data to body.
        prepareBody();
        addScreenUiExtensionData(historyToken);
    }

    /**
     * Handles caught history state.
     *
     * @param historyToken
     */
    protected abstract void addScreenUiExtensionData(String historyToken);

    @Override
    public final void hide() {
        // This screen's widgets are removed before the Gerrit node is shown again.
        rootPanel.clear();
        showOldNode();
    }

    /**
     * Prepares body DOM tree for our screen.
     */
    protected void prepareBody() {
        // hide the Gerrit DOM node before adding our screen
        hideOldNode();

        // body is reused across displays, so content from the previous display is removed first.
        body.clear();

        FlowPanel screen = new FlowPanel();
        rootPanel.add(screen);
        screen.setStyleName(Gerrit.RESOURCES.css().screen());

        // A new header grid and label are built on every display, which is why these fields cannot
        // be final.
        screen.add(header = new Grid(1, Cols.values().length));
        screen.add(body);

        headerText = new InlineLabel();

        FlowPanel title = new FlowPanel();
        title.add(headerText);
        title.setStyleName(Gerrit.RESOURCES.css().screenHeader());

        header.setWidget(0, Cols.Title.ordinal(), title);
        header.setStyleName(Gerrit.RESOURCES.css().screenHeader());
        // The FarEast cell takes the remaining width and right-aligns its content, pushing it to
        // the header's right edge.
        header.getCellFormatter().setHorizontalAlignment(0, Cols.FarEast.ordinal(), HasHorizontalAlignment.ALIGN_RIGHT);
        header.getCellFormatter().setWidth(0, Cols.FarEast.ordinal(), "100%");
    }

    /**
     * Call only after prepareBody, because headerText is created there.
     */
    protected void setPageTitle(String projectName) {
        projectName = CommonUtils.AM.project(projectName);
        Window.setTitle(CommonUtils.M.windowTitle2(projectName, Window.Location.getHostName()));
        headerText.setText(projectName);
    }

    private Grid header; // cannot be final
    private InlineLabel headerText; // cannot be final

    /**
     * Hides original Gerrit DOM node.
     */
    protected void hideOldNode() {
        // we're obtaining just the first immediate child element of root panel
        oldRootElement = rootPanel.getElement().getFirstChildElement();
        rootPanel.clear(); // now the element is not referenced by root panel!

        // mark the DOM element as hidden the same way Gerrit does
        oldRootElement.setAttribute(ATTRIB_HIDDEN_BY, hiddenByString);
        // This replaces the element's whole style attribute.
        oldRootElement.setAttribute("style", "display:none;");
        oldRootElement.setAttribute("aria-hidden", "true");
    }

    /**
     * "Unhides" original Gerrit DOM node.
     */
    private void showOldNode() {
        // restoring old root panel does not make sense if we've hidden
        // no element before!
        if (oldRootElement != null) {
            // If another module's name is in the attribute, that module hid the node last, and
            // this module leaves it hidden.
            final String currentHiddenBy = oldRootElement.getAttribute(ATTRIB_HIDDEN_BY);
            // only if the element is not hidden by another module
            if (Strings.isNullOrEmpty(currentHiddenBy)
                    || hiddenByString.equals(currentHiddenBy)) {
                // we have changed the "hiddenBy" attribute,
                // so be nice and remove it
                oldRootElement.setAttribute(ATTRIB_HIDDEN_BY, "");
                // The whole style attribute is cleared, not just the display rule.
                oldRootElement.setAttribute("style", "");
            }
        }
    }
}
