/*
 * Models Orc sources in two ways. OrcSource is a mutable shape that Gson fills from JSON
 * responses, either a list under sources or one newly created source under the key source. The
 * OrcSourceInput classes are immutable request bodies, each made by a builder that fixes its _type
 * value. The three predicates filter parsed OrcSource objects for an existing review, git-push or
 * commit source. Each predicate first compares _type ignoring case, then checks fields specific to
 * that kind. Builders and predicates take their type strings from the same place,
 * OrcEvent.QueueType or the commit constant, so the _type a builder writes is the string its
 * matching predicate looks for.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.OrcEvent;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * This object is a wrapper for a list of sources required to parse the json
 * response
 */
public class OrcSources {
  /**
   * Type string shared by CommitSourceBuilder and IsRepositoryCommitSource; the predicate compares
   * it ignoring case.
   */
  public static final String COMMMIT_SOURCE_TYPE = "CommitCTF";

  public List<OrcSource> sources;
  /**
   * Gson fills this from the JSON key source, the single entry returned when a source is created,
   * rather than from a key named createdSource.
   */
  @SerializedName("source")
  public OrcSource createdSource;

  /**
   * One source as parsed from JSON. It holds the fields of every source kind at once; _type tells
   * which group applies, and the rest stay null or false. It has no field for ctfId,
   * backgroundColorValue or iconUri, so those input values are not read back here.
   */
  static class OrcSource {
    public String id;
    public String _type;
    public String toolId;
    public boolean active;
    public String displayName;
    // GitPush- Commit source specific fields
    public String queueUsername;
    public String queuePassword;
    public String queueServer;
    public String sourceAssociationKey;

    // Gerrit review gerrit source specific fields
    public String commitAssociationPrefix;

    // GitPush schema specific fields
    public String customSchemaStoreId;
    public String associatedActivitySourceId;

    // Commit source specific fields
    public String repositoryUri;
  }

  abstract static class OrcSourceInput {
    public final String _type;
    public final String toolId;
    public final boolean active;
    public final String displayName;

    /**
     * Self-typed builder: each subclass passes itself as T, so the shared with methods return the
     * subclass and chaining can go on into its own setters. The unchecked casts hold only while
     * every subclass declares itself as T. active starts true, so inputs are active unless
     * withActive(false) is called.
     */
    abstract static class Builder<T extends Builder<?>> {
      protected final String _type;
      protected String toolId;
      protected boolean active = true;
      protected String displayName;

      /**
       * _type is final and set only here, so a builder cannot change its source kind after it is
       * created.
       */
      protected Builder(String _type) {
        this._type = _type;
      }

      @SuppressWarnings("unchecked")
      T withToolId(String toolId) {
        this.toolId = toolId;
        return (T) this;
      }

      @SuppressWarnings("unchecked")
      T withActive(boolean active) {
        this.active = active;
        return (T) this;
      }

      @SuppressWarnings("unchecked")
      T withDisplayName(String displayName) {
        this.displayName = displayName;
        return (T) this;
      }
    }

    /**
     * Private, so only the nested subclasses below, which share this top-level class, can create
     * instances.
     */
    private OrcSourceInput(String _type, String toolId, boolean active,
        String displayName) {
      this._type = _type;
      this.toolId = toolId;
      this.active = active;
      this.displayName = displayName;
    }

    /**
     * Adds the four base fields to a helper the subclass created, so each subclass toString can
     * append its own fields after them.
     */
    protected MoreObjects.ToStringHelper toString(
        MoreObjects.ToStringHelper helper) {
      return helper.add("_type", _type)
          .add("toolId", toolId)
          .add("active", active)
          .add("displayName", displayName);
    }
  }

  static class ReviewSourceInput extends OrcSourceInput {
    static class ReviewSourceBuilder extends Builder<ReviewSourceBuilder> {
      private String commitAssociationPrefix;

      ReviewSourceBuilder() {
        // The review kind's _type comes from OrcEvent.QueueType.REVIEW, the same value
        // IsReviewSourceOfProject checks.
        super(OrcEvent.QueueType.REVIEW.getSourceType());
      }

      OrcSourceInput build() {
        return new ReviewSourceInput(_type, toolId, active, displayName,
            commitAssociationPrefix);
      }

      ReviewSourceBuilder withCommitAssociationPrefix(
          String commitAssociationPrefix) {
        this.commitAssociationPrefix = commitAssociationPrefix;
        return this;
      }
    }

    public final String commitAssociationPrefix;

    private ReviewSourceInput(String _type, String toolId, boolean active,
        String displayName, String commitAssociationPrefix) {
      super(_type, toolId, active, displayName);
      this.commitAssociationPrefix = commitAssociationPrefix;
    }

    @Override
    public String toString() {
      return toString(MoreObjects.toStringHelper(this))
          .add("commitAssociationPrefix", commitAssociationPrefix)
          .toString();
    }
  }

  static class GitPushSourceInput extends OrcSourceInput {
    static class GitPushSourceBuilder
        extends Builder<GitPushSourceBuilder> {
      private String customSchemaStoreId;
      private String associatedActivitySourceId;
      private String backgroundColorValue;
      private String iconUri;

      GitPushSourceBuilder() {
        super(OrcEvent.QueueType.GIT_PUSH.getSourceType());
      }

      OrcSourceInput build() {
        return new GitPushSourceInput(_type, toolId, active, displayName,
            customSchemaStoreId, associatedActivitySourceId, backgroundColorValue, iconUri);
      }

      GitPushSourceBuilder withCustomSchemaStoreId(String customSchemaStoreId) {
        this.customSchemaStoreId = customSchemaStoreId;
        return this;
      }

      GitPushSourceBuilder withAssociatedActivitySourceId(
          String associatedActivitySourceId) {
        this.associatedActivitySourceId = associatedActivitySourceId;
        return this;
      }

      GitPushSourceBuilder withBackgroundColorValue(
          String backgroundColorValue) {
        this.backgroundColorValue = backgroundColorValue;
        return this;
      }

      GitPushSourceBuilder withIconUri(String iconUri) {
        this.iconUri = iconUri;
        return this;
      }
    }

    public final String customSchemaStoreId;
    public final String associatedActivitySourceId;
    public final String backgroundColorValue;
    public final String iconUri;

    private GitPushSourceInput(String _type, String toolId, boolean active,
        String displayName, String customSchemaStoreId,
        String associatedActivitySourceId,
        String backgroundColorValue,
        String iconUri) {
      super(_type, toolId, active, displayName);
      this.customSchemaStoreId = customSchemaStoreId;
      this.associatedActivitySourceId = associatedActivitySourceId;
      this.backgroundColorValue = backgroundColorValue;
      this.iconUri = iconUri;
    }

    @Override
    public String toString() {
      return toString(MoreObjects.toStringHelper(this))
          .add("customSchemaStoreId", customSchemaStoreId)
          .add("associatedActivitySourceId", associatedActivitySourceId)
          .add("backgroundColorValue", backgroundColorValue)
          .add("iconUri", iconUri)
          .toString();
    }
  }

  static class CommitSourceInput extends OrcSourceInput {
    static class CommitSourceBuilder extends Builder<CommitSourceBuilder> {
      private String repositoryUri;
      private String ctfId;

      CommitSourceBuilder() {
        // Uses the local constant rather than a QueueType value, unlike the review and git-push
        // builders.
        super(COMMMIT_SOURCE_TYPE);
      }

      OrcSourceInput build() {
        return new CommitSourceInput(_type, toolId, active, displayName,
            repositoryUri, ctfId);
      }

      CommitSourceBuilder withRepositoryUri(String repositoryUri) {
        this.repositoryUri = repositoryUri;
        return this;
      }

      CommitSourceBuilder withCtfId(String ctfId) {
        this.ctfId = ctfId;
        return this;
      }
    }

    public final String repositoryUri;
    public final String ctfId;

    private CommitSourceInput(String _type, String toolId, boolean active,
        String displayName, String repositoryUri, String ctfId) {
      super(_type, toolId, active, displayName);
      this.repositoryUri = repositoryUri;
      this.ctfId = ctfId;
    }

    @Override
    public String toString() {
      return toString(MoreObjects.toStringHelper(this))
          .add("repositoryUri", repositoryUri)
          .add("ctfId", ctfId)
          .toString();
    }
  }

  /**
   * Matches the review source of one project: _type must equal the review source type ignoring
   * case, and commitAssociationPrefix must equal the given project id exactly, case included.
   */
  static class IsReviewSourceOfProject implements Predicate<OrcSource> {
    private final String projectId;

    IsReviewSourceOfProject(String projectId) {
      this.projectId = projectId;

    }

    @Override
    public boolean apply(OrcSource input) {
      return OrcEvent.QueueType.REVIEW.getSourceType().equalsIgnoreCase(input._type) &&
          projectId.equals(input.commitAssociationPrefix);
    }
  }

  /**
   * Matches a git-push source tied to both a schema and a commit source: first the type ignoring
   * case, then exact equality of customSchemaStoreId and of associatedActivitySourceId with the
   * given commit source id. apply calls equals on both stored arguments, so a null one throws
   * NullPointerException.
   */
  static class IsGitPushSource implements Predicate<OrcSource> {
    private final String customSchemaStoreId;
    private final String commitSourceId;

    IsGitPushSource(String customSchemaStoreId, String commitSourceId) {
      this.customSchemaStoreId = customSchemaStoreId;
      this.commitSourceId = commitSourceId;
    }

    @Override
    public boolean apply(OrcSource input) {
      return OrcEvent.QueueType.GIT_PUSH.getSourceType().equalsIgnoreCase(input._type) &&
          customSchemaStoreId.equals(input.customSchemaStoreId) &&
          commitSourceId.equals(input.associatedActivitySourceId);
    }
  }

  static class IsRepositoryCommitSource implements Predicate<OrcSource> {
    private final String repoDir;

    IsRepositoryCommitSource(String repoDir) {
      // A leading slash is added so that only a whole last path segment matches: for repoDir
      // foo.git, a URI ending in /foo.git matches, but one ending in /barfoo.git does not.
      this.repoDir = "/" + repoDir;
    }

    @Override
    public boolean apply(OrcSource input) {
      // The null-or-empty check runs before endsWith, so sources without a repositoryUri are
      // skipped instead of throwing.
      return COMMMIT_SOURCE_TYPE.equalsIgnoreCase(input._type) &&
          !Strings.isNullOrEmpty(input.repositoryUri) &&
          input.repositoryUri.endsWith(repoDir);
    }
  }
}
