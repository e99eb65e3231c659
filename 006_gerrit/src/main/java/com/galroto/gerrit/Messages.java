package com.galroto.gerrit;

import org.eclipse.osgi.util.NLS;

/**
 * NLS.initializeMessages fills each public static field from the entry with the same key in the
 * com.galroto.gerrit.messages bundle. Renaming a field requires renaming its key.
 */
public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.galroto.gerrit.messages"; //$NON-NLS-1$
    public static String GerritQuerySite_0;
    public static String GerritQuerySite_1;
    public static String GerritQuerySite_2;
    public static String GerritQueryWizard_0;
    public static String GerritQueryWizard_1;
    public static String GerritQueryWizard_3;
    public static String GerritQueryWizardMainPage_0;
    public static String GerritQueryWizardMainPage_tip;
    public static String NewTrackerQueryDialog_queryTitle;
    public static String TrackerQueryCrossTrackerCriteriaPage_enterTitleAndCriteria;
    static {
	// initialize resource bundle
	NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Never instantiated; only the static fields are used.
     */
    private Messages() {
    }
}
