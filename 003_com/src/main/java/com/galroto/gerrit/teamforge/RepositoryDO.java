/*
 * Read-only view over one repository record, created by ScmSoap.getRepositoryDataById. Each getter
 * forwards to the wrapped object; only the description is changed, with null turned into an empty
 * string.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.scm.RepositorySoapDO;
import com.google.common.base.Strings;

public class RepositoryDO {

    private final RepositorySoapDO obj;

    /**
     * Package-private, so only code in this package can wrap a record.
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
        return Strings.nullToEmpty(obj.getDescription());
    }

    public String getRepositoryDirectory() {
        return obj.getRepositoryDirectory();
    }
}
