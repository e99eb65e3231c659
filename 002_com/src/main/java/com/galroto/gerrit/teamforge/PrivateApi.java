/*
 * Wraps calls to the forge's SCM listener web service that are outside its regular listener API,
 * and carries the value types for commits sent there. Each public method puts one remote operation
 * in a PrivateCallable and runs it through doRemoteCall. doRemoteCall borrows a service stub from
 * the pool and returns a Response holding either the result or the caught exception. Most methods
 * also wrap that in a MonitoredCallable handed to the ConnectionMonitor, while the two
 * API-discovery probes call doRemoteCall directly. Calls that need a user session fetch it through
 * handleSession, and a session fault on the first attempt refreshes the session and retries once.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.fault.LoginFault;
import com.galroto.gerrit.StopwatchUtil;
import com.galroto.gerrit.teamforge.ConnectionMonitor.MonitoredCallable;
import com.galroto.gerrit.teamforge.listeners.ScmListenerApi;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.axis.AxisFault;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to abstract private functions that are not part of the regular
 * TeamForge SCM listener API.
 */
@Singleton
public class PrivateApi extends AbstractTraceableCall {

  /**
   * A simple structure class to combine all the information about a file
   * modification. It will help to create a list of changes that will be
   * composed into a virtual commit on the forge side.
   */
  public static class FileChangeInfo implements Serializable {
    private static final long serialVersionUID = -7783100590911356145L;

    /**
     * Any setter left uncalled passes null to the constructor, which turns it into an empty
     * string.
     */
    public static class Builder {
      private String path, blobId, prevPath, prevBlobId, operation;

      public Builder setPath(String path) {
        this.path = path;
        return this;
      }

      public Builder setBlobId(String blobId) {
        this.blobId = blobId;
        return this;
      }

      public Builder setPrevPath(String prevPath) {
        this.prevPath = prevPath;
        return this;
      }

      public Builder setPrevBlobId(String prevBlobId) {
        this.prevBlobId = prevBlobId;
        return this;
      }

      public Builder setOperation(String operation) {
        this.operation = operation;
        return this;
      }

      public FileChangeInfo build() {
        return new FileChangeInfo(path, blobId, prevPath, prevBlobId, operation);
      }
    }

    /**
     * None of these fields is ever null, since the constructor maps null to "". A builder with
     * only setPath("a.txt") yields blobId, prevPath, prevBlobId and operation all equal to "".
     */
    public final String path, blobId, prevPath, prevBlobId, operation;

    private FileChangeInfo(String path, String blobId,
        String prevPath, String prevBlobId, String operation) {
      // Normalising here means getScmCommitData fills its lists with empty strings rather than
      // nulls for unset parts of a delta.
      this.path = Strings.nullToEmpty(path);
      this.blobId = Strings.nullToEmpty(blobId);
      this.prevPath = Strings.nullToEmpty(prevPath);
      this.prevBlobId = Strings.nullToEmpty(prevBlobId);
      this.operation = Strings.nullToEmpty(operation);
    }
  }

  /**
   * Describes one commit for isValidCommit and createCommit. Unlike FileChangeInfo, its string
   * fields are stored as given, so unset ones stay null.
   */
  public static class CommitSpecification implements Serializable {
    private static final long serialVersionUID = 249876028862203722L;

    public static class Builder {
      private String systemId, scmDirectory, author, comment, diff, commitId,
          operation, parentId;
      /**
       * Starts empty, so a commit built without deltas still produces the one trailing commit
       * record in getScmCommitData.
       */
      private LinkedList<FileChangeInfo> deltaFiles = Lists.newLinkedList();

      public Builder() {
      }

      /**
       * The deltaFiles list is taken by reference, not copied, so addFileDelta on this builder
       * also appends to commitSpec.deltaFiles.
       */
      public Builder(CommitSpecification commitSpec) {
        this.systemId = commitSpec.systemId;
        this.scmDirectory = commitSpec.scmDirectory;
        this.author = commitSpec.author;
        this.comment = commitSpec.comment;
        this.deltaFiles = commitSpec.deltaFiles;
        this.diff = commitSpec.diff;
        this.commitId = commitSpec.commitId;
        this.operation = commitSpec.operation;
        this.parentId = commitSpec.parentId;
      }

      public Builder setSystemId(String systemId) {
        this.systemId = systemId;
        return this;
      }

      public Builder setScmDirectory(String scmDirectory) {
        this.scmDirectory = scmDirectory;
        return this;
      }

      public Builder setAuthor(String author) {
        this.author = author;
        return this;
      }

      public Builder setComment(String comment) {
        this.comment = comment;
        return this;
      }

      /**
       * Appends to whatever list the builder currently holds, which after setDeltaFiles is the
       * caller's own list.
       */
      public Builder addFileDelta(FileChangeInfo fileDelta) {
        this.deltaFiles.add(fileDelta);
        return this;
      }

      /**
       * Stores the caller's list itself; later changes to it show up in any spec built from this
       * builder.
       */
      public Builder setDeltaFiles(LinkedList<FileChangeInfo> deltaFiles) {
        this.deltaFiles = deltaFiles;
        return this;
      }

      public Builder setDiff(String diff) {
        this.diff = diff;
        return this;
      }

      public Builder setCommitId(String commitId) {
        this.commitId = commitId;
        return this;
      }

      public Builder setOperation(String operation) {
        this.operation = operation;
        return this;
      }

      public Builder setParentId(String parentId) {
        this.parentId = parentId;
        return this;
      }

      /**
       * The spec receives the same list object the builder holds, so the final field fixes the
       * reference but not the list contents.
       */
      public CommitSpecification build() {
        return new CommitSpecification(systemId, scmDirectory, author, comment,
            deltaFiles, diff, commitId, operation, parentId);
      }
    }

    /**
     * Five parallel lists where index i across all of them describes one entry; createCommit turns
     * each list into an array of the same length.
     */
    static class ScmCommitData {
      final List<String> files = Lists.newLinkedList();
      final List<String> versions = Lists.newLinkedList();
      final List<String> operations = Lists.newLinkedList();
      final List<String> refFilenames = Lists.newLinkedList();
      final List<String> refVersions = Lists.newLinkedList();
    }

    public final String systemId, scmDirectory, author, comment, diff, commitId
        , operation, parentId;
    public final LinkedList<FileChangeInfo> deltaFiles;

    private CommitSpecification(String systemId, String scmDirectory,
        String author, String comment, LinkedList<FileChangeInfo> deltaFiles,
        String diff, String commitId, String operation, String parentId) {
      this.systemId = systemId;
      this.scmDirectory = scmDirectory;
      this.author = author;
      this.comment = comment;
      this.deltaFiles = deltaFiles;
      this.diff = diff;
      this.commitId = commitId;
      this.operation = operation;
      this.parentId = parentId;
    }

    /**
     * Walks the deltas in order, adding one value per delta to every list, then one closing record
     * for the commit itself. With two deltas each list ends with 3 entries, and the third files
     * entry is "GIT Commit". With no deltas each list has exactly that one entry.
     */
    ScmCommitData getScmCommitData() {
      ScmCommitData commitData = new ScmCommitData();
      for (FileChangeInfo delta : deltaFiles) {
        commitData.files.add(delta.path);
        commitData.versions.add(delta.blobId);
        commitData.operations.add(delta.operation);
        commitData.refFilenames.add(delta.prevPath);
        commitData.refVersions.add(delta.prevBlobId);
      }
      // add dummy delta record to provide information about commit itself
      commitData.files.add("GIT Commit");
      // commitId and operation are not normalised, so null can reach the remote call here.
      commitData.versions.add(commitId);
      commitData.operations.add(operation);
      commitData.refFilenames.add("");
      commitData.refVersions.add("");
      return commitData;
    }
  }

  private static final Logger LOG = LoggerFactory.getLogger(PrivateApi.class);

  /**
   * Supplies service stubs; doRemoteCall acquires one per attempt and always gives it back.
   */
  private final ScmListenerApiPool pool;
  private final ConnectionMonitor monitor;
  /**
   * Source of user session ids for the replica and replication calls, refreshed by doRemoteCall
   * when a session fault is seen.
   */
  private final TeamForgeUserSessionProvider userSessionProvider;

  @Inject
  PrivateApi(final ScmListenerApiPool pool, final ConnectionMonitor monitorProvider
      , final TeamForgeUserSessionProvider userSessionProvider) {
    this.pool = pool;
    this.monitor = monitorProvider;
    this.userSessionProvider = userSessionProvider;
  }

  /**
   * Detects whether the extended user API is available on the Forge side by
   * calling it for the given user, without reporting errors.
   */
  public Optional<Boolean> isUserExtendedApiAvailable(final String username) {
    // Goes straight to doRemoteCall instead of through the ConnectionMonitor. The callable
    // overrides ignoreErrorsPredicate with a predicate that matches no error text.
    Response<List<String>> response = doRemoteCall(new PrivateCallable<List<String>>() {
      @Override
      public String name() {
        return String.format("getUserAllRoleAndGroupList(%s)", username);
      }

      @Override
      public List<String> call(ScmListenerApi scmListener) throws RemoteException {
        return scmListener.getUserAllRoleAndGroupList(username);
      }

      @Override
      Predicate<String> ignoreErrorsPredicate() {
        return Predicates.alwaysFalse();
      }
    });
    // The Response, success or error, is mapped by getVersionDiscoveryResult together with the
    // version string "7.0".
    return getVersionDiscoveryResult(response, "7.0");
  }

  /**
   * Same probe as isUserExtendedApiAvailable, but against the site-wide role call and mapped with
   * version "8.0".
   */
  public Optional<Boolean> isSiteWideExtendedApiAvailable(final String username) {
    Response<List<String>> response = doRemoteCall(new PrivateCallable<List<String>>() {
      @Override
      public String name() {
        return String.format("getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(%s)"
            , username);
      }

      @Override
      public List<String> call(ScmListenerApi scmListener) throws RemoteException {
        return scmListener.getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(username);
      }

      @Override
      Predicate<String> ignoreErrorsPredicate() {
        return Predicates.alwaysFalse();
      }
    });
    return getVersionDiscoveryResult(response, "8.0");
  }

  /**
   * Remote failures do not escape as exceptions. They come back inside the returned Response from
   * doRemoteCall via the monitor's executeAndCheck.
   */
  public Response<List<String>> getUserAllRoleAndGroupList(final String username) {
    MonitoredCallable<List<String>> callable = new MonitoredCallable<List<String>>() {
      @Override
      public Response<List<String>> call() {
        return doRemoteCall(new PrivateCallable<List<String>>() {
          @Override
          public String name() {
            return String.format("getUserAllRoleAndGroupList(%s)", username);
          }

          @Override
          public List<String> call(ScmListenerApi scmListener) throws RemoteException {
            return scmListener.getUserAllRoleAndGroupList(username);
          }
        });
      }
    };
    return monitor.executeAndCheck(callable);
  }

  public Response<List<String>> getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(
      final String username) {
    MonitoredCallable<List<String>> callable = new MonitoredCallable<List<String>>() {
      @Override
      public Response<List<String>> call() {
        return doRemoteCall(new PrivateCallable<List<String>>() {
          @Override
          public String name() {
            return String
                .format("getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(%s)", username);
          }

          @Override
          public List<String> call(ScmListenerApi scmListener) throws RemoteException {
            return scmListener.getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(username);
          }
        });
      }
    };
    return monitor.executeAndCheck(callable);
  }


  /**
   * Only the payload Optional is returned, so it is absent both when the call failed and when the
   * service returned null, and callers cannot tell these apart.
   */
  public Optional<List<String>> getUserIndirectRoleList(final String username) {
    MonitoredCallable<List<String>> callable = new MonitoredCallable<List<String>>() {
      @Override
      public Response<List<String>> call() {
        return doRemoteCall(new PrivateCallable<List<String>>() {
          @Override
          public String name() {
            return String.format("getUserIndirectRoleList(%s)", username);
          }

          @Override
          public List<String> call(ScmListenerApi scmListener) throws RemoteException {
            return scmListener.getUserIndirectRoleList(username);
          }
        });
      }
    };
    return monitor.executeAndCheck(callable).payload();
  }

  public Response<List<String>> getUserRoleList(final String username) {
    MonitoredCallable<List<String>> callable = new MonitoredCallable<List<String>>() {
      @Override
      public Response<List<String>> call() {
        return doRemoteCall(new PrivateCallable<List<String>>() {
          @Override
          public String name() {
            return String.format("getUserRoleList(%s)", username);
          }

          @Override
          public List<String> call(ScmListenerApi scmListener) throws RemoteException {
            return scmListener.getUserRoleList(username);
          }
        });
      }
    };
    return monitor.executeAndCheck(callable);
  }

  /**
   * Returns null whenever the payload is absent, whether from an error or a null reply.
   */
  public String getUsernameForSession(final String ssoToken) {
    MonitoredCallable<String> callable = new MonitoredCallable<String>() {
      @Override
      public Response<String> call() {
        return doRemoteCall(new PrivateCallable<String>() {
          @Override
          public String name() {
            // The name is used for logging and tracing, so the token is kept out of it.
            return "getUsernameForSession(*sso-token-is-hidden*)";
          }

          @Override
          public String call(ScmListenerApi scmListener) throws RemoteException {
            return scmListener.getUsernameFromSession(ssoToken);
          }
        });
      }
    };
    Optional<String>  username = monitor.executeAndCheck(callable).payload();
    return (username.isPresent()) ? username.get() : null;
  }

  /**
   * Only systemId, scmDirectory, author and comment are sent; the deltas, diff and commit id are
   * not used by this check.
   */
  public Response<String> isValidCommit(final CommitSpecification commit) {
    MonitoredCallable<String> callable = new MonitoredCallable<String>() {
      @Override
      public Response<String> call() {
        return doRemoteCall(new PrivateCallable<String>() {
          @Override
          public String name() {
            return String.format("isValidCommit(%s, %s, *author-is-hidden*, *comment-is-hidden*)"
                , commit.systemId, commit.scmDirectory);
          }

          @Override
          public String call(ScmListenerApi scmListener) throws RemoteException {
            return scmListener.isValidCommitMessage(commit.systemId, commit.scmDirectory, commit.author,
                commit.comment);
          }
        });
      }
    };
    return monitor.executeAndCheck(callable);
  }

  public Response<String> createCommit(final CommitSpecification commit) {
    // Flattened once, outside the callable, so a retried attempt in doRemoteCall reuses the same
    // lists.
    final CommitSpecification.ScmCommitData commitData = commit.getScmCommitData();

    MonitoredCallable<String> callable = new MonitoredCallable<String>() {
      @Override
      public Response<String> call() {
        return doRemoteCall(new PrivateCallable<String>() {
          @Override
          public String name() {
            return String.format("createCommit(%s, %s, *author-is-hidden*, *comment-is-hidden*)"
                , commit.systemId, commit.scmDirectory);
          }

          @Override
          public String call(ScmListenerApi scmListener) throws RemoteException {
            // Arrays at the same index belong together, and the last index of each is the commit
            // record added by getScmCommitData.
            return scmListener.createCommit(commit.systemId, commit.scmDirectory, commit.author,
                commit.comment, commitData.files.toArray(new String[commitData.files.size()]),
                commitData.versions.toArray(new String[commitData.versions.size()]),
                commitData.operations.toArray(new String[commitData.operations.size()]),
                commitData.refFilenames.toArray(new String[commitData.refFilenames.size()]),
                commitData.refVersions.toArray(new String[commitData.refVersions.size()]), commit.diff);
          }
        });
      }
    };
    return monitor.executeAndCheck(callable);
  }

  public Response<String> addExternalSystemReplica(final String masterExternalSystemId,
      final String name, final String description, final String comment, final String hostname,
      final int consolePort, final int svnPort, final boolean useSsl,
      final String viewerContextPath) {
    MonitoredCallable<String> callable = new MonitoredCallable<String>() {
      @Override
      public Response<String> call() {
        return doRemoteCall(new PrivateCallable<String>() {
          @Override
          public String name() {
            return String.format("addExternalSystemReplica(" +
                    "*user-session-is-hidden*, %s, %s, %s, %s, %s, %d, %d, %b, %s)",
                masterExternalSystemId, name, description, comment, hostname, consolePort, svnPort,
                useSsl, viewerContextPath);
          }

          @Override
          String call(ScmListenerApi service) throws Exception {
            // Fetched inside call so that a retry after userSessionProvider.refresh() gets the new
            // session id.
            String userSessionId = handleSession();
            return service.addExternalSystemReplica(userSessionId, masterExternalSystemId,
                name, description, comment, hostname, consolePort, svnPort, useSsl,
                viewerContextPath);
          }
        });
      }
    };
    return monitor.executeAndCheck(callable);
  }

  public Response<Void> notifyReplicationReset(final String replicaId) {
    MonitoredCallable<Void> callable = new MonitoredCallable<Void>() {
      @Override
      public Response<Void> call() {
        return doRemoteCall(new PrivateCallable<Void>() {
          @Override
          public String name() {
            return String.format("notifyReplicationReset(*user-session-is-hidden*, %s)", replicaId);
          }

          @Override
          Void call(ScmListenerApi service) throws Exception {
            String userSessionId = handleSession();
            service.notifyReplicationReset(userSessionId, replicaId);
            // Returning null makes doRemoteCall build an absent payload, so a successful call
            // gives a Response with isMissing() true.
            return null;
          }
        });
      }
    };
    // The three replication notifications use checkAndExecute, while the other monitored calls in
    // this class use executeAndCheck.
    return monitor.checkAndExecute(callable);
  }

  public Response<String> notifyReplicationStarted(final String replicaId,
      final String repoId) {
    MonitoredCallable<String> callable = new MonitoredCallable<String>() {
      @Override
      public Response<String> call() {
        return doRemoteCall(new PrivateCallable<String>() {
          @Override
          public String name() {
            return String.format("notifyReplicationStarted(" +
                "*user-session-is-hidden*, %s, %s)", replicaId, repoId);
          }

          @Override
          String call(ScmListenerApi service) throws Exception {
            String userSessionId = handleSession();
            return service.notifyReplicationStarted(userSessionId, replicaId, repoId);
          }
        });
      }
    };
    return monitor.checkAndExecute(callable);
  }

  public Response<Void> notifyReplicationCompleted(final String replicaId,
      final String replicationToken, final boolean succeeded) {
    MonitoredCallable<Void> callable = new MonitoredCallable<Void>() {
      @Override
      public Response<Void> call() {
        return doRemoteCall(new PrivateCallable<Void>() {
          @Override
          public String name() {
            return String.format("notifyReplicationCompleted(" +
                "*user-session-is-hidden*, %s, %s, %b)", replicaId, replicationToken, succeeded);
          }

          @Override
          Void call(ScmListenerApi service) throws Exception {
            String userSessionId = handleSession();
            service.notifyReplicationCompleted(userSessionId, replicaId, replicationToken,
                succeeded);
            return null;
          }
        });
      }
    };
    return monitor.checkAndExecute(callable);
  }

  private <T> Response<T> doRemoteCall(PrivateCallable<T> callable) {
    // Starts with one retry available for session faults.
    return doRemoteCall(callable, 1);
  }


  /**
   * Takes a stopwatch, borrows a stub and runs the callable. In the finally block it returns the
   * stub and traces the attempt, even when the call throws. If pool.acquire throws, nothing was
   * borrowed and the exception falls to the catch blocks. Worked case with tries=1: a session
   * fault refreshes the session and recurses with 0. A second session fault is then logged and
   * returned as an error Response.
   */
  private <T> Response<T> doRemoteCall(PrivateCallable<T> callable, int tries) {
    // make sure to make the second call if the first one fails due to
    // invalid user session
    try {
      StopwatchUtil stopwatch = currentTime();
      ScmListenerApi service = pool.acquire();
      try {
        // fromNullable turns a null result into an absent payload rather than an error.
        return new Response<>(Optional.fromNullable(callable.call(service)));
      } finally {
        pool.giveBack(service);
        traceRemoteCall(callable, stopwatch);
      }
    } catch (AxisFault e) {
      if (ExceptionWrapper.isSessionException(e) && tries > 0) {
        LOG.info("Session expired, creating new one");

        // The refresh has to happen before the retry, or handleSession would hand back the same
        // expired session.
        userSessionProvider.refresh();
        // Pre-decrement passes the reduced count, so the nested call cannot retry again when
        // called with 1.
        return doRemoteCall(callable, --tries);
      } else {
        logCallFailure(callable.name(), e, callable.ignoreErrorsPredicate());
        return new Response<>(e);
      }
    } catch (RemoteException e) {
      logCallFailure(callable.name(), e, callable.ignoreErrorsPredicate());
      return new Response<>(e);
    } catch (Exception e) {
      String msg = String.format("Unexpected error occur while accessing TeamForge service %s",
          callable.name());
      LOG.error(msg, e);
      return new Response<>(e);
    }
  }

  public void resetConnectionState() {
    monitor.resetConnectionState();
  }

  /**
   * An inner, non-static class so handleSession can reach this instance's userSessionProvider.
   */
  abstract class PrivateCallable<T> extends RemoteTraceable<T> {
    abstract T call(ScmListenerApi scmListener) throws Exception;

    /**
     * Throws the exception wrapped in the provider's Response when there is one, otherwise a
     * LoginFault when the session is empty. Whatever it throws lands in doRemoteCall's catch
     * blocks, where an AxisFault that is a session exception triggers the one refresh and retry.
     */
    protected String handleSession() throws Exception {
      Response<String> sessionId = userSessionProvider.get();
      if (!sessionId.payload().isPresent()) {
        throw sessionId.exception().isPresent() ?
            sessionId.exception().get().get() : new LoginFault("Empty user session was received from TeamForge");
      }
      return sessionId.payload().get();
    }
  }
}
