package com.galroto.gerrit;

/**
 * Interface for Gerrit Connector implementations, e.g. based on Mylyn or
 * EGerrit.
 */
public interface IGerritConnector {

    /**
     * Known connector ids, in the form of fully qualified class names.
     */
    public static final String ID_MYLYN = "com.galroto.gerrit.mylyn.MylynGerritConnector";
    public static final String ID_EGERRIT = "com.galroto.gerrit.egerrit.EgerritGerritConnector";

    /**
     * Return an identifier for this connector.
     */
    public String getId();
    
    public void setId(String id);

    /**
     * Return a human readable name for this connector. 
     */
    public String getName();
    
    public void setName(String name);

    /**
     * Open Gerrit change editor.
     * 
     * @param gerritChangeSite
     */
    public void openChangeEditor(GerritChangeSite gerritChangeSite);

    /**
     * Query for Gerrit changes.
     * 
     * @param gerritQuerySite
     */
    public IGerritChange[] getChanges(GerritQuerySite gerritQuerySite) throws Exception;

}
