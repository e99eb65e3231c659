package com.galroto.gerrit;

import java.sql.Timestamp;

/**
 * Interface for Gerrit Changes. The concrete implementation is provided by
 * the Gerrit Connector implementations.
 */

public interface IGerritChange {

    /**
     * Implementations come from the connector that ran the query.
     */
    public String getId();

    public String getAbbreviatedId();

    public String getProject();

    public String getSubject();

    public String getStatus();

    public Timestamp getUpdated();
    
    public int getNumber();

}
