/*
 * Describes a change or pull request for JSON or XML output, with null fields left out of the
 * JSON. Most members are plain properties filled by callers. Every constructor sets _type to
 * "change", and the CreateChangeInput constructor also copies the request fields and marks the
 * change a pull request when a source branch is given. The related, same-topic, cherry-pick,
 * conflicting and submitted-together lists nest further Change objects. Warnings and links are
 * created lazily, on the first addWarning and the first get_links call.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Change {

    /**
     * Value of _type for every instance, set by the no-argument constructor that the other
     * constructors call first.
     */
    public static final String TYPE = "change";

    /**
     * changeId has a getter but no setter; only the Change(String) constructor assigns it.
     */
    private String changeId;
    /**
     * number and the boolean flags below are primitives, so NON_NULL never omits them and they
     * show 0 or false when unset.
     */
    private int number;
    private String project;
    private String targetBranch;
    private String sourceBranch;
    private String topic;
    private String subject;
    private String description;
    private String status;
    private boolean open;
    /**
     * True for a change that names a source branch, as the CreateChangeInput constructor decides.
     */
    private boolean pullRequest;
    private boolean mergeable;
    private boolean submittable;
    private boolean conflicted;
    private boolean rebaseNeeded;
    private boolean commonAncestorChanged;
    private String submitBlockedBy;
    private Person owner;
    private String created;
    private String updated;
    /**
     * patchSet is an Integer and is omitted from JSON until set, while currentPatchSet is an int
     * and always appears.
     */
    private Integer patchSet;
    private int currentPatchSet;
    private Shas shas;
    private ChangeAccess changeAccess;
    /**
     * File here is this package's model class, not java.io.File, since nothing imports the latter.
     */
    private List<File> files;
    private int insertions;
    private int deletions;
    private int notIncludedCount;
    private List<HiddenFile> hiddenFiles;
    private List<Commit> commits;
    private List<Person> reviewers;
    private List<Vote> votes;
    private List<VoteSummary> voteTotals;
    private String relationship;
    /**
     * Each of these lists holds Change objects, and each nested change is serialized with its own
     * fields and lists.
     */
    private List<Change> relatedChanges;
    private List<Change> sameTopicChanges;
    private List<Change> cherryPickChanges;
    private List<Change> conflictsWithChanges;
    private List<Change> submittedTogetherChanges;
    /**
     * Null until addWarning adds the first entry, so a change without warnings omits the field.
     */
    private List<String> warnings;
    private String _type;
    private Links _links;

    /**
     * Every other constructor chains here, so _type is set no matter which one is used.
     */
    public Change() {
        this.set_type(TYPE);
    }

    public String getChangeId() {
        return changeId;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getTargetBranch() {
        return targetBranch;
    }

    public void setTargetBranch(String targetBranch) {
        this.targetBranch = targetBranch;
    }

    public String getSourceBranch() {
        return sourceBranch;
    }

    public void setSourceBranch(String sourceBranch) {
        this.sourceBranch = sourceBranch;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isPullRequest() {
        return pullRequest;
    }

    public void setPullRequest(boolean pullRequest) {
        this.pullRequest = pullRequest;
    }

    public boolean isMergeable() {
        return mergeable;
    }

    public void setMergeable(boolean mergeable) {
        this.mergeable = mergeable;
    }

    public boolean isSubmittable() {
        return submittable;
    }

    public void setSubmittable(boolean submittable) {
        this.submittable = submittable;
    }

    public boolean isConflicted() {
        return conflicted;
    }

    public void setConflicted(boolean conflicted) {
        this.conflicted = conflicted;
    }

    public boolean isRebaseNeeded() {
        return rebaseNeeded;
    }

    public void setRebaseNeeded(boolean rebaseNeeded) {
        this.rebaseNeeded = rebaseNeeded;
    }

    public boolean isCommonAncestorChanged() {
        return commonAncestorChanged;
    }

    public void setCommonAncestorChanged(boolean commonAncestorChanged) {
        this.commonAncestorChanged = commonAncestorChanged;
    }

    public String getSubmitBlockedBy() {
        return submitBlockedBy;
    }

    public void setSubmitBlockedBy(String submitBlockedBy) {
        this.submitBlockedBy = submitBlockedBy;
    }

    public Person getOwner() {
        return owner;
    }

    public void setOwner(Person owner) {
        this.owner = owner;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public Integer getPatchSet() {
        return patchSet;
    }

    public void setPatchSet(Integer patchSet) {
        this.patchSet = patchSet;
    }

    public int getCurrentPatchSet() {
        return currentPatchSet;
    }

    public void setCurrentPatchSet(int currentPatchSet) {
        this.currentPatchSet = currentPatchSet;
    }

    public Shas getShas() {
        return shas;
    }

    public void setShas(Shas shas) {
        this.shas = shas;
    }

    public ChangeAccess getChangeAccess() {
        return changeAccess;
    }

    public void setChangeAccess(ChangeAccess changeAccess) {
        this.changeAccess = changeAccess;
    }

    public List<File> getFiles() {
        return files;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }

    public int getInsertions() {
        return insertions;
    }

    public void setInsertions(int insertions) {
        this.insertions = insertions;
    }

    public int getDeletions() {
        return deletions;
    }

    public void setDeletions(int deletions) {
        this.deletions = deletions;
    }

    public int getNotIncludedCount() {
        return notIncludedCount;
    }

    public void setNotIncludedCount(int notIncludedCount) {
        this.notIncludedCount = notIncludedCount;
    }

    public List<HiddenFile> getHiddenFiles() {
        return hiddenFiles;
    }

    public void setHiddenFiles(List<HiddenFile> hiddenFiles) {
        this.hiddenFiles = hiddenFiles;
    }

    public List<Commit> getCommits() {
        return commits;
    }

    public void setCommits(List<Commit> commits) {
        this.commits = commits;
    }

    public List<Person> getReviewers() {
        return reviewers;
    }

    public void setReviewers(List<Person> reviewers) {
        this.reviewers = reviewers;
    }

    public List<Vote> getVotes() {
        return votes;
    }

    public void setVotes(List<Vote> votes) {
        this.votes = votes;
    }

    public List<VoteSummary> getVoteTotals() {
        return voteTotals;
    }

    public void setVoteTotals(List<VoteSummary> voteTotals) {
        this.voteTotals = voteTotals;
    }

    public String getRelationship() {
        return relationship;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public List<Change> getRelatedChanges() {
        return relatedChanges;
    }

    public void setRelatedChanges(List<Change> relatedChanges) {
        this.relatedChanges = relatedChanges;
    }

    public List<Change> getSameTopicChanges() {
        return sameTopicChanges;
    }

    public void setSameTopicChanges(List<Change> sameTopicChanges) {
        this.sameTopicChanges = sameTopicChanges;
    }

    public List<Change> getCherryPickChanges() {
        return cherryPickChanges;
    }

    public void setCherryPickChanges(List<Change> cherryPickChanges) {
        this.cherryPickChanges = cherryPickChanges;
    }

    public List<Change> getConflictsWithChanges() {
        return conflictsWithChanges;
    }

    public void setConflictsWithChanges(List<Change> conflictsWithChanges) {
        this.conflictsWithChanges = conflictsWithChanges;
    }

    public List<Change> getSubmittedTogetherChanges() {
        return submittedTogetherChanges;
    }

    public void setSubmittedTogetherChanges(List<Change> submittedTogetherChanges) {
        this.submittedTogetherChanges = submittedTogetherChanges;
    }

    /**
     * Returns the list itself, not a copy, or null before the first addWarning.
     */
    public List<String> getWarnings() {
        return warnings;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    /**
     * Creates an empty Links on first call so links can be added without a null check; the getter
     * therefore never returns null and _links is always serialized.
     */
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
     * Only constructor that sets changeId; it calls this() first so _type is still set.
     */
    public Change(String changeId) {
        this();
        this.changeId = changeId;
    }

    /**
     * A change about to be created from the input; it is a pull request when it names a source
     * branch.
     */
    public Change(CreateChangeInput input) {
        // this() runs first so _type is set before the request fields are copied.
        this();
        this.project = input.getProject();
        this.sourceBranch = input.getSourceBranch();
        this.targetBranch = input.getTargetBranch();
        this.subject = input.getSubject();
        // A null source branch means a plain change; any non-null value, even an empty string,
        // makes it a pull request.
        this.pullRequest = input.getSourceBranch() != null;
    }

    /**
     * Creates the list on first call; entries keep insertion order and duplicates are kept.
     */
    public void addWarning(String warning) {
        if (warnings == null) {
            warnings = new ArrayList<String>();
        }
        warnings.add(warning);
    }
}
