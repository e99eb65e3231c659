/*
 * Checked exception that carries an HTTP status, an application error code and messages for the
 * REST layer, where AppExceptionMapper turns it into a JSON error response. The code is normally
 * one of the string constants below, which give clients an identifier that stays the same whatever
 * the readable message says.
 */
package com.galroto.gerrit.repository.browser.errorhandling;

/**
 * Exception carrying an HTTP status and error code for the webservice
 */

public class AppException extends Exception {
  private static final long serialVersionUID = -8999932578270387647L;
  /**
   * Sent as the response status by AppExceptionMapper, and 0 unless set.
   */
  int status;

  /**
   * Returned to the client next to the message.
   */
  String code;
  /**
   * Stored on the exception but, like developerMessage, not written into the response by
   * AppExceptionMapper.
   */
  String link;
  String developerMessage;

  /**
   * System specific error codes
   */
  public final static String CODE_NO_REPOSITORIES_FOUND = "NoRepositoriesFound";
  /**
   * These values reach clients verbatim as the code of error responses, so renaming one changes
   * what clients receive and match on.
   */
  public final static String CODE_REPOSITORY_NOT_FOUND = "RepositoryNotFound";
  public final static String CODE_BRANCH_NOT_FOUND = "BranchNotFound";
  public final static String CODE_CANNOT_DELETE_BRANCH = "CannotDeleteBranch";
  public final static String CODE_TAG_NOT_FOUND = "TagNotFound";
  public final static String CODE_REF_NOT_FOUND = "RefNotFound";
  public final static String CODE_TREE_NOT_FOUND = "TreeNotFound";
  public final static String CODE_BLOB_NOT_FOUND = "BlobNotFound";
  public final static String CODE_PATH_NOT_FOUND = "PathNotFound";
  public final static String CODE_FILE_NOT_FOUND = "FileNotFound";
  public final static String CODE_CHANGE_NOT_FOUND = "ChangeNotFound";
  public final static String CODE_PATCH_SET_NOT_FOUND = "PatchSetNotFound";
  public final static String CODE_COMMENT_NOT_FOUND = "CommentNotFound";
  public final static String CODE_UNCHANGED_COMMIT_MESSAGE = "UnchangedCommitMessage";
  public final static String CODE_REVIEWER_NOT_FOUND = "ReviewerNotFound";
  public final static String CODE_INVALID_REVIEWER = "InvalidReviewer";
  public final static String CODE_REBASE_NEEDED = "RebaseNeeded";
  public final static String CHANGE_NOT_REBASED = "ChangeNotRebased";
  public final static String CODE_TEAMFORGE_PROJECT_NOT_FOUND = "TeamForgeProjectNotFound";
  public final static String CODE_REJECTED_BY_TEAMFORGE = "RejectedByTeamForge";
  public final static String CODE_PARENT_COMMIT_NOT_FOUND = "ParentCommitNotFound";
  public final static String CODE_INVALID_SHA = "InvalidSha";
  public final static String CODE_INVALID_REFSPEC = "InvalidRefspec";
  public static final String CODE_INVALID_LIMIT = "InvalidLimit";
  public static final String CODE_INVALID_NUMERIC = "InvalidNumeric";
  public static final String CODE_INVALID_STATUS = "InvalidStatus";
  public static final String CODE_NOT_YET_IMPLEMENTED = "NotYetImplemented";
  public static final String CODE_INVALID_BOOLEAN = "InvalidBoolean";
  public static final String CODE_INVALID_REWRITE_REF = "InvalidRewriteRef";
  public static final String CODE_INVALID_QUERY_PARAMETER = "InvalidQueryParameter";
  public static final String CODE_INVALID_QUALITY_GATE_XML = "InvalidQualityGateXml";
  public static final String CODE_CONFIG_ACCESS_ERROR = "AccessConfigError";
  public static final String CODE_TOPIC_CHANGE_NOT_PERMITTED = "TopicChangeNotPermitted";

  /**
   * message becomes Throwable's message, which the mapper sends to the client, while
   * developerMessage and link are only stored.
   */
  public AppException(int status, String code, String message,
      String developerMessage, String link) {
    super(message);
    this.status = status;
    this.code = code;
    this.developerMessage = developerMessage;
    this.link = link;
  }

  /**
   * Leaves status at 0 and code, link and developerMessage null, so the setters must fill them in
   * before the exception is thrown.
   */
  public AppException() {
    super();
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getDeveloperMessage() {
    return developerMessage;
  }

  public void setDeveloperMessage(String developerMessage) {
    this.developerMessage = developerMessage;
  }

  public String getLink() {
    return link;
  }

  public void setLink(String link) {
    this.link = link;
  }
}
