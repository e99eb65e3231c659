/*
 * Shows and saves two plugin preferences: which Gerrit connector to use, and whether changes open
 * in the web browser through Gerrit or through a repository browser. createContents loads the
 * connector array, fills a read-only combo from it and reads the current values from the
 * activator's preference store. performOk writes the chosen connector id and the open-with choice
 * back to the store. performDefaults only resets the widgets. The combo's items are added in the
 * array's order, so a combo selection index is also an index into gerritConnectors.
 */
package com.galroto.gerrit.preferences;

import com.galroto.gerrit.Activator;
import com.galroto.gerrit.IGerritConnector;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class GerritPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    private Combo connectorCombo;

    private Button gerritButton;

    private Button repoBrowserButton;

    /**
     * Set once in createContents. It stays null if loading fails, which leaves the combo empty.
     */
    private IGerritConnector[] gerritConnectors;

    /**
     * The same store that createContents reads from; performOk writes to it.
     */
    private IPreferenceStore store = Activator.getDefault().getPreferenceStore();

    public static final String ID = "com.galroto.gerrit.preferences";

    public GerritPreferencePage() {
        super();
    }

    public GerritPreferencePage(String title) {
        super(title);
    }

    public GerritPreferencePage(String title, ImageDescriptor image) {
        super(title, image);
    }

    public void init(IWorkbench workbench) {
    }

    protected Control createContents(Composite parent) {
        try {
            gerritConnectors = Activator.getGerritConnectors();
        } catch (Exception e) {
            // On failure the error is reported and the page is still built, with no connectors to
            // choose from.
            com.galroto.desktop.Activator.handleError(e);
        }

        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);
        GridData gd = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(gd);

        Label connectorLabel = new Label(composite, SWT.NONE);
        connectorLabel.setText("Gerrit connector:");
        connectorCombo = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        connectorCombo.setLayoutData(gd);

        if (gerritConnectors != null) {
            for (IGerritConnector gerritConnector : gerritConnectors) {
                connectorCombo.add(gerritConnector.getName());
            }

            // The stored value is a connector id but the combo holds names, so the id is matched
            // first and then its name's index is selected. When no id matches, nothing is
            // selected.
            String preferredConnector = Activator.getDefault().getPreferenceStore()
                    .getString("gerrit_connector");
            if (preferredConnector != null) {
                for (IGerritConnector gerritConnector : gerritConnectors) {
                    if (gerritConnector.getId().equals(preferredConnector)) {
                        connectorCombo.select(connectorCombo.indexOf(gerritConnector.getName()));
                        break;
                    }
                }
            }
        }

        Group openGroup = new Group(composite, SWT.NONE);
        openGroup.setText("Open in web browser with:");
        GridLayout openLayout = new GridLayout();
        openLayout.numColumns = 1;
        openGroup.setLayout(openLayout);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        openGroup.setLayoutData(gd);
        

        gerritButton = new Button(openGroup, SWT.RADIO);
        gerritButton.setText("Gerrit");
        repoBrowserButton = new Button(openGroup, SWT.RADIO);
        repoBrowserButton.setText("Repository Browser");
        
        // Only the exact string "Repository Browser" selects that button. Any other stored value,
        // including an empty one, shows Gerrit as selected.
        if( "Repository Browser".equals( Activator.getDefault().getPreferenceStore().getString("gerrit_open_with") ) ) {
            repoBrowserButton.setSelection(true);
        }
        else {
            gerritButton.setSelection(true);
        }

        return composite;
    }

    @Override
    public boolean performOk() {
        int index = connectorCombo.getSelectionIndex();
        // -1 means nothing is selected, either because the stored id matched nothing or because
        // there are no connectors. In that case the stored connector id is left as it was.
        if (index != -1) {
            IGerritConnector gerritConnector = gerritConnectors[index];
            store.setValue("gerrit_connector", gerritConnector.getId());
        }
        if(repoBrowserButton.getSelection())
        {
            store.setValue("gerrit_open_with", "Repository Browser");
        } else {
            // Saved as "Gerrit"; the page reads any value other than "Repository Browser" back as
            // Gerrit.
            store.setValue("gerrit_open_with", "Gerrit");
        }
        return super.performOk();
    }

    @Override
    protected void performDefaults() {
        // The defaults are only shown in the widgets here; they reach the store only when
        // performOk runs.
        if (gerritConnectors != null) {
            for (IGerritConnector gerritConnector : gerritConnectors) {
                if (gerritConnector.getId().equals("com.galroto.gerrit.mylyn.MylynGerritConnector")) {
                    connectorCombo.setText(gerritConnector.getName());
                    break;
                }
            }
        }
        repoBrowserButton.setSelection(false);
        gerritButton.setSelection(true);
        super.performDefaults();
    }


}
