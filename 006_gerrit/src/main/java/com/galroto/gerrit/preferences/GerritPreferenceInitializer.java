package com.galroto.gerrit.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class GerritPreferenceInitializer extends AbstractPreferenceInitializer {

    public GerritPreferenceInitializer() {
    }
    
    /**
     * Defaults for the "com.galroto.gerrit" node. The preference page treats any open-with value
     * other than "Repository Browser" as Gerrit.
     */
    public void initializeDefaultPreferences() {
        IEclipsePreferences node = new DefaultScope().getNode("com.galroto.gerrit");
        node.put("gerrit_connector", "com.galroto.gerrit.mylyn.MylynGerritConnector");
        node.put("gerrit_open_with", "gerrit");
    }

}
