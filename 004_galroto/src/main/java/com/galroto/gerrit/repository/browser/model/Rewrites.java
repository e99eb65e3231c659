/*
 * Serializable list of Rewrite entries for one repository, with two flags saying whether deletion
 * and resurrection are allowed. _type is final and always "rewrites" and has no setter. The
 * repository name is set only through its setter, while the flags and collection can come from the
 * constructor or from setters.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collection;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"repository", "canDelete", "canResurrect", "rewrites", "_type"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Rewrites {
    public static final String TYPE = "rewrites";
    
    private final String _type;
    
    private String repository;
    private boolean canDelete;
    private boolean canResurrect;
    private Collection<Rewrite> rewrites;

    // Calling this() first assigns the final _type, which every constructor must do exactly once.
    // The rewrites collection is kept as passed, without copying.
    public Rewrites(boolean canDelete, boolean canResurrect, Collection<Rewrite> rewrites) {
        this();
        this.canDelete = canDelete;
        this.canResurrect = canResurrect;
        this.rewrites = rewrites;
    }
    
    public Rewrites() {
        this._type = Rewrites.TYPE;
    }

    public String getRepository() {
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    public boolean isCanResurrect() {
        return canResurrect;
    }

    public void setCanResurrect(boolean canResurrect) {
        this.canResurrect = canResurrect;
    }

    public Collection<Rewrite> getRewrites() {
        return rewrites;
    }

    public void setRewrites(Collection<Rewrite> rewrites) {
        this.rewrites = rewrites;
    }

    public String get_type() {
        return _type;
    }
}
