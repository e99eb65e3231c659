/*
 * Builds the REST view of one Git tag from a JGit ref. The constructor reads what the ref points
 * to, keeps the annotated tag object if there is one along with the commit it peels to, and
 * derives short and full names from them. The commit is either filled in through Utilities or cut
 * down to its sha. setTagDetail must be called afterwards to attach an annotated tag's message,
 * tagger and links. Tags sort newest first by a date taken from the commit or the tagger.
 */
package com.galroto.gerrit.repository.browser.model;

import com.galroto.gerrit.repository.browser.Utilities;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.IOException;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;

@XmlRootElement
@XmlType(propOrder = { "name", "fullName", "tag", "commit", "_type", "_links" })
@JsonIgnoreProperties({"repository", "revTag", "date", "ref", "revCommit"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Tag
        implements Comparable<Tag> {

    public static final String TYPE = "tag";

    // repository, ref, revTag and revCommit are only filled by the full constructor and are
    // excluded from JSON. With the no-argument constructor they stay null, so setTagDetail does
    // nothing and getName returns null.
    private Repository repository;
    private RevTag revTag;
    // Cache for getDate, filled on its first call.
    private Date date;
    private Ref ref;

    private String name;
    private String fullName;
    private TagDetail tag;
    private RevCommit revCommit;
    private Commit commit;
    private String _type;
    private Links _links;
    private Utilities utilities;

    public Tag() {
        this.set_type(TYPE);
    }

    public Tag(Repository repository, Ref ref, String baseUrl, String repoKey, boolean fullCommit, Utilities utilities) {
        this();
        this.repository = repository;
        this.ref = ref;
        this.utilities = utilities;
        // parseCommit must run before getName, because it sets revTag for annotated tags and
        // getName reads it.
        this.revCommit = parseCommit();
        // The ref name wins over the tag object's name. For example, ref refs/tags/v1.0 gives name
        // v1.0 and fullName refs/tags/v1.0.
        this.name = getName(false, false);
        this.fullName = getName(true, false);
        // A tag on a tree or blob, or an object that could not be read, leaves revCommit null.
        // commit then stays null and is left out of output.
        if (revCommit != null) {
            if (fullCommit) {
                commit = utilities.getCommit(baseUrl, repoKey, this.revCommit, false);
            }
            else {
                // The light form carries only the commit's hex id.
                commit = new Commit();
                commit.setSha(this.revCommit.getId().getName());
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public TagDetail getTag() {
        return tag;
    }

    public void setTag(TagDetail tag) {
        this.tag = tag;
    }

    /**
     * Creates an instance of TagDetail.
     * This TagDetail will be linked from the Tag object as 'tag'.
     */
    public void setTagDetail(String baseUrl, String repoKey)
    {
        // A lightweight tag has no revTag, so tag stays null and is omitted from output.
        if (this.revTag != null) {
            this.tag = new TagDetail();

            this.tag.setMessage(this.revTag.getFullMessage());
            // The short name is reused, e.g. v1.0 rather than refs/tags/v1.0.
            this.tag.setTag(this.getName());
            // Set tagger
            Person tagger = new Person();
            // The date goes through the stored Utilities, so this needs an instance built by the
            // full constructor.
            tagger.setDate(utilities.getUtcDateString(this.revTag.getTaggerIdent()));
            tagger.setEmail(this.revTag.getTaggerIdent().getEmailAddress());
            tagger.setName(this.revTag.getTaggerIdent().getName());
            this.tag.setTagger(tagger);
            // Set sha
            this.tag.setSha(this.ref.getObjectId().getName());
            // Set self link
            this.tag.get_links().setSelf(
                    new Link(baseUrl + "repos/" + repoKey + "/tag-by-sha/" + this.ref.getObjectId().getName() + "/"));

            // Set referenced object
            GitObject object = new GitObject();
            // With no peeled commit, for example an annotated tag of a tree, the referenced object
            // is recorded as the tag object's own id with type "tag".
            if (this.revCommit == null) {
                object.setSha(this.ref.getObjectId().getName());
                object.setType("tag");
            }
            else {
                // For an annotated tag of commit C, the object sha is C with type "commit", while
                // the detail's own sha stays the tag object's id from the ref.
                object.setSha(this.revCommit.getId().getName());
                object.setType("commit");
            }
            // Set selflink of referenced object
            object.get_links().setSelf(new Link(baseUrl + "repos/" + repoKey + "/commits/" + object.getSha() + "/"));
            this.tag.setObject(object);
        }
    }

    public Commit getCommit() {
        return commit;
    }

    public void setCommit(Commit commit) {
        this.commit = commit;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    // Links are created on first read, so callers can set links without a null check. Because the
    // serializer reads this getter, _links is always present in output.
    public Links get_links() {
        if (_links == null) {
            _links = new Links();
        }
        return _links;
    }

    public void set_links(Links _links) {
        this._links = _links;
    }

    /**
     * @return The internal RevTag object.
     */
    public RevTag getRevTag() {
        return revTag;
    }

    /**
     * Returns the date of the tag. The committer date of the referenced commit is used;
     * if there is none, the tagger date of an annotated tag, otherwise the epoch.
     * @return Date
     */
    @JsonIgnore
    public Date getDate() {
        // The result is cached, so later changes to revCommit or revTag are not seen. The epoch
        // fallback makes undated tags sort last under compareTo.
        if (this.date == null) {
            if (this.revCommit != null && this.revCommit.getCommitterIdent() != null) {
                date = this.revCommit.getCommitterIdent().getWhen();
            }
            else if (this.revTag != null && this.revTag.getTaggerIdent() != null) {
                date = this.revTag.getTaggerIdent().getWhen();
            }
            else {
                date = new Date(0);
            }
        }
        return date;
    }

    /**
     * Tries to get the commit that the tag is pointing to.
     * If the RevCommit is already present, it is returned as is.
     * @return A RevCommit object. If no RevCommit could be found for the tag (tag is a blob or tree), the method will return null.
     */
    private RevCommit parseCommit() {
        // An annotated tag is kept in revTag and peeled, and a commit at the end of the peel is
        // stored. A lightweight tag on a commit stores that commit directly. Trees and blobs leave
        // both fields unset.
        if (this.revCommit == null) {
            try (RevWalk rw = new RevWalk(repository)) {
                RevObject any = rw.parseAny(ref.getObjectId());
                if(any instanceof RevTag) {
                    this.revTag = (RevTag) any;
                    RevObject o = rw.peel(any);
                    if(o instanceof RevCommit) {
                        revCommit = (RevCommit) rw.peel(any);
                    }
                }
                else if (any instanceof RevCommit) {
                    this.revCommit = (RevCommit) any;
                }
            } catch (IOException ioe) {
                // The object could not be read; no commit is returned.
            }
        }
        return revCommit;
    }

    /*----------
     * Private helpers.
     * ----------*/
    private String getName(boolean full, boolean encode) {
        // Both callers in this class pass encode as false, so utilities.encode is not reached from
        // here. The result is null only when neither revTag nor ref is set.
        String tagName = null;
        if (this.revTag != null) {
            tagName = (full ? "refs/tags/" + this.revTag.getTagName() : this.revTag.getTagName());
        }
        if (this.ref != null) {
            // shortenRefName strips the refs/tags/ prefix, so refs/tags/v1.0 becomes v1.0. This
            // assignment overrides any name taken from revTag.
            tagName = (full ? this.ref.getName() : Repository.shortenRefName(this.ref.getName()));
        }
        if (tagName == null) {
            return null;
        }
        else {
            if (encode) {
                tagName = this.utilities.encode(tagName);
            }
        }
        return tagName;
    }

    @Override
    public int compareTo(Tag compareTo) {
        // The operands are reversed so sorting is newest first: a tag dated later compares as
        // smaller, and equal dates give 0 even for different tags.
        return compareTo.getDate().compareTo(this.getDate());
    }
}
