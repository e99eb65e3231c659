/*
 * Builds the site tree for a TeamForge site against the servers Fixtures.servers starts, then
 * checks its Gerrit branch. It covers a project's query nodes and one node per Gerrit server when
 * a project has two. It also covers queries under each repository and the Gerrit node's repository
 * lookup before it is expanded. The last two tests check the strikethrough of closed changes and
 * the page a double click opens. The static helpers child, texts and numbers walk the tree by node
 * text and are used by the other test classes of this package.
 */
package com.galroto.gerrit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.gerrit.testhost.Fixtures;
import com.galroto.gerrit.testhost.OsgiRunner;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The site tree's Gerrit branch against the Gerrit host and the TeamForge stand-in, through the default
 * (Mylyn) connector.
 */
@RunWith(OsgiRunner.class)
public class SiteTreeTest {

    /**
     * Both servers the tree is built against; the Gerrit URL in the asserts comes from gerritUrl.
     */
    private static Fixtures.Servers servers;

    private static SourceForgeSite site;

    @BeforeClass
    public static void start() throws Exception {
        servers = Fixtures.servers("site-tree");
        site = com.galroto.ee.Activator.getDefault().addSourceForgeSite("SiteTree", servers.teamForge.url(), "admin",
                "secret");
    }

    @AfterClass
    public static void stop() {
        if (servers != null) {
            servers.close();
        }
    }

    /**
     * Asks for the children on every lookup; when none matches, it fails with the texts of all
     * children, showing what the tree held instead.
     */
    static IGalroToSite child(IGalroToSite parent, String text) {
        for (IGalroToSite child : parent.getChildren()) {
            if (text.equals(child.getText())) {
                return child;
            }
        }
        throw new AssertionError("no " + text + " under " + parent.getText() + ": " + texts(parent));
    }

    static List<String> texts(IGalroToSite parent) {
        List<String> texts = new ArrayList<String>();
        for (IGalroToSite child : parent.getChildren()) {
            texts.add(child.getText());
        }
        return texts;
    }

    /**
     * Each child must be a GerritChangeSite; the numbers are sorted, so the asserts do not depend
     * on the order the server returns them in.
     */
    static List<Integer> numbers(IGalroToSite query) {
        List<Integer> numbers = new ArrayList<Integer>();
        for (IGalroToSite child : query.getChildren()) {
            numbers.add(((GerritChangeSite) child).getChangeInfo().getNumber());
        }
        Collections.sort(numbers);
        return numbers;
    }

    @Test
    public void projectShowsGerritQueriesAndTheirChanges() {
        // Demo has one Gerrit server, so its node is a GerritSiteWithSingleServer and its URL is
        // that server's.
        IGalroToSite gerritNode = child(child(site, "Demo"), "Gerrit");
        assertTrue(gerritNode instanceof GerritSiteWithSingleServer);
        assertEquals(servers.gerritUrl(), gerritNode.getSiteUrl());
        assertEquals(List.of("My changes", "My watched changes", "My open changes", "Assigned to me",
                "All open changes", "My pull requests"), texts(gerritNode));
        assertEquals(List.of(1, 2, 3, 4, 5), numbers(child(gerritNode, "My changes")));
        // All open changes leaves out 2 and 3 of the five, and only 4 is a pull request.
        assertEquals(List.of(1, 4, 5), numbers(child(gerritNode, "All open changes")));
        assertEquals(List.of(4), numbers(child(gerritNode, "My pull requests")));
    }

    @Test
    public void projectWithTwoServersShowsAServerNodeEach() {
        IGalroToSite gerritNode = child(child(site, "Multi"), "Gerrit");
        // The second server node is the same host and port under the name localhost.
        String other = servers.gerritUrl().replace("127.0.0.1", "localhost");
        assertEquals(List.of(servers.gerritUrl(), other), texts(gerritNode));
        // the queries go to the server of their node, not to the Gerrit node's (no) URL
        assertEquals(List.of(1, 4, 5), numbers(child(child(gerritNode, other), "All open changes")));
    }

    @Test
    public void repositoryShowsQueriesForItsChangesOnly() {
        IGalroToSite sourceCode = child(child(site, "Demo"), "Source Code");
        assertEquals(List.of("demo", "docs"), texts(sourceCode));
        IGalroToSite demo = child(sourceCode, "demo");
        // Only repository demo's changes: 1 and 4 out of the project's open 1, 4 and 5.
        assertEquals(List.of(1, 4), numbers(child(demo, "All open changes")));
        assertEquals(List.of(4), numbers(child(demo, "My pull requests")));
        assertFalse(texts(child(sourceCode, "docs")).contains("My pull requests"));
    }

    @Test
    public void unexpandedGerritNodeKnowsItsRepositories() {
        ProjectSite project = (ProjectSite) child(site, "Demo");
        // Built straight from the provider with an empty row array and never expanded, so the
        // repository lookups below work from what the provider gave the node.
        GerritSite gerritNode = (GerritSite) new GerritIntegratedAppChildSiteProvider()
                .getChildSites(project, new LinkPluggableComponentRow[0], false)[0];
        assertTrue(gerritNode.isForProject("docs"));
        assertFalse(gerritNode.isForProject("other"));
        assertEquals("default", gerritNode.getRepository("docs").getParamValue("RepoCategory"));
    }

    @Test
    public void closedChangesAreStruckThrough() {
        Display display = Display.getDefault();
        // Set on the ee plug-in's store before the nodes' fonts are asked for.
        com.galroto.ee.Activator.getDefault().getPreferenceStore().setValue("pref_strikeout_closed_artifacts", true);
        GerritChangeSite open = null;
        GerritChangeSite merged = null;
        for (IGalroToSite child : child(child(child(site, "Demo"), "Gerrit"), "My changes").getChildren()) {
            int number = ((GerritChangeSite) child).getChangeInfo().getNumber();
            if (number == 1) {
                open = (GerritChangeSite) child;
            } else if (number == 2) {
                merged = (GerritChangeSite) child;
            }
        }
        assertTrue(merged.isClosed());
        // The closed change gets the desktop plug-in's shared strikethrough font, and the open one
        // has no font of its own (null).
        assertSame(com.galroto.desktop.Activator.getDefault().getStrikethroughFont(), merged.getFont());
        assertFalse(open.isClosed());
        assertNull(open.getFont());

        // the tree listener draws the line through the closed change's text
        Shell shell = new Shell(display);
        try {
            // A real, shown tree is needed so getTextBounds returns the laid-out position of the
            // text.
            shell.setSize(400, 200);
            Tree tree = new Tree(shell, SWT.NONE);
            tree.setBounds(0, 0, 400, 200);
            TreeItem item = new TreeItem(tree, SWT.NONE);
            item.setText(merged.getText());
            item.setData(merged);
            shell.open();
            // readAndDispatch returns false once no events are left, ending the layout.
            while (display.readAndDispatch()) {
                // lay the tree out
            }
            Rectangle text = item.getTextBounds(0);
            // Paints into an off-screen white image with a black foreground, then hands a
            // PaintItem event with that GC to the decorator.
            Image image = new Image(display, 400, 200);
            GC gc = new GC(image);
            gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
            gc.fillRectangle(0, 0, 400, 200);
            gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
            Event event = new Event();
            event.type = SWT.PaintItem;
            event.item = item;
            event.gc = gc;
            new ChangeDecorator().handleEvent(event);
            gc.dispose();
            // One pixel 5 to the right of the text's left edge at half its height. The item's text
            // itself is never painted into this image, so black there can only come from the
            // decorator. The mask keeps the 24 colour bits, and 0 is black.
            int pixel = image.getImageData().getPixel(text.x + 5, text.y + text.height / 2);
            image.dispose();
            assertEquals(0, pixel & 0xFFFFFF);
        } finally {
            shell.dispose();
        }
    }

    @Test
    public void changeOpensItsGerritPageInTheBrowser() {
        final List<String> messages = new ArrayList<String>();
        // Collects every logged message; the test reads the opened URL from the log instead of a
        // browser.
        ILogListener listener = (status, plugin) -> messages.add(status.getMessage());
        Platform.addLogListener(listener);
        try {
            for (IGalroToSite child : child(child(child(site, "Demo"), "Gerrit"), "All open changes").getChildren()) {
                if (((GerritChangeSite) child).getChangeInfo().getNumber() == 4) {
                    // Only change 4 is double-clicked, with a null argument.
                    child.doubleClick(null);
                }
            }
        } finally {
            // Removed in finally so later tests do not add to this list.
            Platform.removeLogListener(listener);
        }
        // The expected URL is the Gerrit URL followed by /4.
        assertTrue(messages.toString(), messages.contains("Opening " + servers.gerritUrl() + "/4"));
    }
}
