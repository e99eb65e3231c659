/*
 * Wraps a JGit Ref together with the RevObject it resolves to. Only the ref name, a GitObject
 * summary, _type "ref" and _links are exposed for serialization, while ignored helpers give date,
 * messages, author and tag details. The three-argument constructor is required for the name-based
 * methods and the object helpers, because the no-arg constructor leaves reference and
 * referencedObject null. Equality and hashing go by ref name, while ordering goes by date.
 */
package com.galroto.gerrit.repository.browser.model;

import static org.eclipse.jgit.lib.Constants.OBJ_BLOB;
import static org.eclipse.jgit.lib.Constants.OBJ_COMMIT;
import static org.eclipse.jgit.lib.Constants.OBJ_TAG;
import static org.eclipse.jgit.lib.Constants.OBJ_TREE;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;

@XmlRootElement
@XmlType (propOrder={"object", "ref", "_type", "_links"})
@JsonIgnoreProperties (value={"displayName", "referencedObject", "reference"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Reference implements Comparable<Reference> {
	
	private String ref;
	
	private String displayName;
	private RevObject referencedObject;
	private GitObject object;
		
	private String _type;
	private Links _links;
	
	private transient Ref reference;
	
	public static final String TYPE ="ref";

	public Reference(){
		set_type("ref");
	}

	// obj_ must be non-null since its id supplies the sha, which for an annotated tag is the tag
	// object's own id. The type word, however, comes from getReferencedObjectType, so a tag on a
	// commit is typed "commit", and "tag" appears only when a tag points at another tag.
	public Reference(String displayName_, Ref ref_, RevObject obj_) {
		this();
		this.displayName = displayName_;
		this.reference = ref_;
		this.referencedObject = obj_;
		this.object = new GitObject();
		object.setSha(obj_.getId().getName());
		switch (getReferencedObjectType()) {
		case OBJ_COMMIT:
			object.setType("commit");
			break;
		case OBJ_TREE:
			object.setType("tree");
			break;
		case OBJ_BLOB:
			object.setType("blob");
			break;
		case OBJ_TAG:
			object.setType("tag");
			break;
		default:
			object.setType("unknown");
			break;
		}
	}
	
	@JsonIgnore
	public Date getDate() {
		// Starts at the epoch, Date(0), which stays the result for trees, blobs and tags without a
		// tagger identity, so such references sort first in compareTo.
		Date date = new Date(0);
		if (referencedObject != null) {
			if (referencedObject instanceof RevTag) {
				RevTag tag = (RevTag)referencedObject;
				// prevent NPE when tagger has no identity
				if (tag.getTaggerIdent() != null) {
					date = tag.getTaggerIdent().getWhen();
				}
			} else if (referencedObject instanceof RevCommit) {
				date = ((RevCommit)referencedObject).getCommitterIdent().getWhen();
			}
		}
		return date;
	}

	public String getRef() {
		// Falls back to the full name of the wrapped Ref on first read and caches it, so an
		// explicit setRef value takes precedence.
		if (ref == null) {
			ref = getName();
		}
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}
	
	public String get_type() {
  	return _type;
  }

	public void set_type(String type) {
  	this._type = type;
  }

	public Links get_links() {
		// Created on first read so callers can add links straight away. As a result the getter
		// never returns null, and serialization writes an _links object even when it is empty.
		if (_links == null) {
			_links = new Links();
		}
  	return _links;
  }

	public void set_links(Links links) {
  	this._links = links;
  }

	@JsonIgnore
	public String getName() {
		return reference.getName();
	}
	
	@JsonIgnore
	public int getReferencedObjectType() {
		// For a RevTag this reports the type of the object it tags, peeling only one level, rather
		// than the tag's own type.
		int type = referencedObject.getType();
		if (referencedObject instanceof RevTag) {
			type = ((RevTag)referencedObject).getObject().getType();
		}
		return type;
	}
	
	@JsonIgnore
	public ObjectId getReferencedObjectId() {
		// Peels a tag one level to the id of the tagged object. For any other object it returns
		// that object's own id.
		if (referencedObject instanceof RevTag) {
			return ((RevTag)referencedObject).getObject().getId();
		}
		return referencedObject.getId();
	}
	
	@JsonIgnore
	public String getShortMessage() {
		// Returns an empty string rather than null for trees and blobs.
		String message = "";
		if (referencedObject instanceof RevTag) {
			message = ((RevTag)referencedObject).getShortMessage();
		} else if (referencedObject instanceof RevCommit) {
			message = ((RevCommit)referencedObject).getShortMessage();
		}
		return message;
	}

	@JsonIgnore
	public String getFullMessage() {
		String message = "";
		if (referencedObject instanceof RevTag) {
			message = ((RevTag)referencedObject).getFullMessage();
		} else if (referencedObject instanceof RevCommit) {
			message = ((RevCommit)referencedObject).getFullMessage();
		}
		return message;
	}
	
	@JsonIgnore
	public PersonIdent getAuthorIdent() {
		// Returns the tagger for tags and the author (not the committer) for commits, and null for
		// anything else. A tag's tagger can itself be null.
		if (referencedObject instanceof RevTag) {
			return ((RevTag)referencedObject).getTaggerIdent();
		} else if (referencedObject instanceof RevCommit) {
			return ((RevCommit)referencedObject).getAuthorIdent();
		}
		return null;
	}
	
	@JsonIgnore
	public ObjectId getObjectId() {
		return reference.getObjectId();
	}
	
	@JsonIgnore
	public boolean isAnnotatedTag() {
		// For a RevTag, this is true when the tagged object id differs from the ref's own target
		// id, i.e. when the ref points at a tag object. Otherwise it relies on whether the Ref
		// carries a peeled id.
		if (referencedObject instanceof RevTag) {
			return !getReferencedObjectId().equals(getObjectId());
		}
		return reference.getPeeledObjectId() != null;
	}
	
	public GitObject getObject() {
  	return object;
  }

	public void setObject(GitObject object) {
  	this.object = object;
  }
	
    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Two references are equal when their full ref names match. Any other object falls back to
        // identity comparison.
        if (o instanceof Reference) {
            Reference other = (Reference)o;
            return getName().equals(other.getName());
        }
        return super.equals(o);
    }
    
	@Override
	public int compareTo(Reference o) {
		// Orders oldest first by date, so two different refs with the same date compare as 0.
		return getDate().compareTo(o.getDate());
	}
	
	@Override
	public String toString() {
		// Returns displayName, which is null for instances made with the no-arg constructor.
		return displayName;
	}

}
