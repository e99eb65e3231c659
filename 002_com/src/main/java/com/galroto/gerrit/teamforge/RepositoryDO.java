/*
 * Presents an SCM repository record from the SOAP service as a read-only view, forwarding each
 * getter to the wrapped record.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.scm.RepositorySoapDO;
import com.google.common.base.Strings;

public class RepositoryDO {

    private final RepositorySoapDO obj;

    /**
     * Package-private, so only this package creates views. The record is held rather than copied,
     * so later changes to it show through.
     */
    RepositoryDO(RepositorySoapDO obj) {
        this.obj = obj;
    }

    public String getId() {
        return obj.getId();
    }

    public String getSystemId() {
        return obj.getSystemId();
    }

    public String getProjectId() {
        return obj.getProjectId();
    }

    public String getDescription() {
        // A null description becomes the empty string; every other getter passes null through
        // unchanged.
        return Strings.nullToEmpty(obj.getDescription());
    }

    public String getRepositoryDirectory() {
        return obj.getRepositoryDirectory();
    }

    public String getPath() {
        return obj.getPath();
    }

    public String getTitle() {
        return obj.getTitle();
    }

}
