/*
 * Calls the SCM listener service for user role lookups, session lookup and commit validation or
 * creation. Remote failures become absent Optionals or error Responses instead of thrown
 * exceptions. Commit data is built with two builders: FileChangeInfo describes one changed file,
 * and CommitSpecification holds a whole commit plus its list of file changes. createCommit
 * flattens a spec into five parallel string arrays through getScmCommitData before the remote
 * call. The one injected ScmListenerApi instance is shared by every method, and no other state is
 * kept.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.gerrit.teamforge.listeners.ScmListenerApi;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.axis.AxisFault;

@Singleton
public class PrivateApi {

    /**
     * Immutable record of one changed file. The constructor turns every null argument into an
     * empty string, so none of the five fields is ever null.
     */
    public static class FileChangeInfo implements Serializable {
        
        private static final long serialVersionUID = -7783100590911356145L;

        /**
         * Unset fields stay null here and become empty strings in build(). Each setter returns the
         * same builder for chaining.
         */
        public static class Builder {
            
            private String path;
            private String blobId;
            private String prevPath;
            private String prevBlobId;
            private String operation;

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

        public final String path;
        public final String blobId;
        public final String prevPath;
        public final String prevBlobId;
        public final String operation;

        private FileChangeInfo(String path, String blobId, 
                String prevPath, String prevBlobId, String operation) {
            this.path = Strings.nullToEmpty(path);
            this.blobId = Strings.nullToEmpty(blobId);
            this.prevPath = Strings.nullToEmpty(prevPath);
            this.prevBlobId = Strings.nullToEmpty(prevBlobId);
            this.operation = Strings.nullToEmpty(operation);
        }
    }

    /**
     * Commit description passed to isValidCommit and createCommit. Unlike FileChangeInfo, its
     * string fields are stored as given and may be null.
     */
    public static class CommitSpecification implements Serializable {
        
        private static final long serialVersionUID = 249876028862203722L;

        public static class Builder {
            private String systemId;
            private String scmDirectory;
            private String author;
            private String comment;
            /**
             * build() hands this list to the spec by reference. A later addFileDelta on this
             * builder therefore also shows up in any spec already built from it.
             */
            private LinkedList<FileChangeInfo> deltaFiles = Lists.newLinkedList();
            private String diff;
            private String commitId;
            private String operation;
            private String parentId;

            public Builder() {}
            
            /**
             * Copies each field from an existing spec. deltaFiles becomes the same list object, so
             * addFileDelta on this builder also changes commitSpec.deltaFiles.
             */
            public Builder(CommitSpecification commitSpec) {
                systemId = commitSpec.systemId;
                scmDirectory = commitSpec.scmDirectory;
                author = commitSpec.author;
                comment = commitSpec.comment;
                deltaFiles = commitSpec.deltaFiles;
                diff = commitSpec.diff;
                commitId = commitSpec.commitId;
                operation = commitSpec.operation;
                parentId = commitSpec.parentId;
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
            
            public Builder addFileDelta(FileChangeInfo fileDelta) {
                deltaFiles.add(fileDelta);
                return this;
            }
            
            /**
             * Replaces the list reference. Files added earlier with addFileDelta are kept only if
             * they are in the new list.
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
            
            public CommitSpecification build() {
                return new CommitSpecification(
                        systemId,
                        scmDirectory, 
                        author, 
                        comment, 
                        deltaFiles, 
                        diff, 
                        commitId, 
                        operation, 
                        parentId);
            }
            
        } 

        /**
         * Five parallel lists: entry i of each list belongs to the same file, so all five must
         * grow together, as getScmCommitData does. As a non-static inner class, each instance is
         * tied to one CommitSpecification.
         */
        class ScmCommitData {
            final List<String> files = Lists.newLinkedList();
            final List<String> versions = Lists.newLinkedList();
            final List<String> operations = Lists.newLinkedList();
            final List<String> refFilenames = Lists.newLinkedList();
            final List<String> refVersions = Lists.newLinkedList();
        }
        
        public final String systemId;
        public final String scmDirectory;
        public final String author;
        public final String comment;
        public final LinkedList<FileChangeInfo> deltaFiles;
        public final String diff;
        public final String commitId;
        public final String operation;
        public final String parentId;
        
        private CommitSpecification(String systemId, String scmDirectory,
                String author, String comment,
                LinkedList<FileChangeInfo> deltaFiles, String diff,
                String commitId, String operation, String parentId) {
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
         * Walks deltaFiles in order and copies each FileChangeInfo field into the matching list.
         * Example: with one delta for src/A.java at blob b1, files becomes [src/A.java, GIT
         * Commit] and versions becomes [b1, commitId]. Each list ends with deltaFiles.size() + 1
         * entries.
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
            // the commit itself is appended as a final pseudo-file entry
            commitData.files.add("GIT Commit");
            commitData.versions.add(commitId);
            commitData.operations.add(operation);
            // The commit entry has no previous name or version, so empty strings keep all lists
            // the same length.
            commitData.refFilenames.add("");
            commitData.refVersions.add("");
                    
            return commitData;
        }
    }

    /**
     * Must match the whole fault text the server sends when getUserAllRoleAndGroupList does not
     * exist. This tells a missing operation apart from any other fault.
     */
    private static final Pattern NO_SUCH_OPERATION = Pattern.compile("^No such operation 'getUserAllRoleAndGroupList'$");

    private final ScmListenerApi scmListner;

    @Inject
    PrivateApi(ScmListenerApi scmListner) {
        this.scmListner = scmListner;
    }

    /**
     * Probes the extended API by calling it once. It returns present true on success, present
     * false when the fault says the operation does not exist, and absent for any other fault or
     * remote error. The AxisFault branch must come before the RemoteException one because
     * AxisFault is its subclass.
     */
    public Optional<Boolean> isUserExtendedApiAvailable(String username) {
        try {
            scmListner.getUserAllRoleAndGroupList(username);
            return Optional.of(true);
        }
        catch (AxisFault e) {
            if(isNoSuchOperationError(e.getFaultString())) {
                return Optional.of(false);
            }
            return Optional.absent();
        } 
        catch (RemoteException e) {
            return Optional.absent();
        }
    }

    
    /**
     * A remote failure yields absent rather than an exception; the two role lookups below follow
     * the same pattern.
     */
    public Optional<List<String>> getUserAllRoleAndGroupList(String username) {
        try {
            return Optional.of(scmListner.getUserAllRoleAndGroupList(username));
        } catch (RemoteException e) {
            return Optional.absent();
        }
    }

    public Optional<List<String>> getUserIndirectRoleList(String username) {
        try {
            return Optional.of(scmListner.getUserIndirectRoleList(username));
        } catch (RemoteException e) {
            return Optional.absent();
        }
    }

    public Optional<List<String>> getUserRoleList(String username) {
        try {
            return Optional.of(scmListner.getUserRoleList(username));
        } catch (RemoteException e) {
            return Optional.absent();
        }
    }

    /**
     * Unlike the other lookups, this has no catch, so anything the listener throws reaches the
     * caller.
     */
    public String getUsernameForSession(String ssoToken) {
        return scmListner.getUsernameFromSession(ssoToken);
    }

    /**
     * Only the system id, directory, author and comment are sent; file deltas, diff and ids play
     * no part here. A remote error is returned inside the Response instead of thrown.
     */
    public Response<String> isValidCommit(CommitSpecification commit) {
        try {
            return new Response<String>(Optional.of(scmListner.isValidCommitMessage(
                    commit.systemId,
                    commit.scmDirectory, 
                    commit.author, 
                    commit.comment)));
            
        } catch (RemoteException e) {
            return new Response<String>(new ExceptionWrapper(e));
        }
    }

    public Response<String> createCommit(CommitSpecification commit) {
        // Each toArray below gets an array sized to its list, so all five arrays share one length,
        // deltaFiles.size() + 1.
        CommitSpecification.ScmCommitData commitData = commit.getScmCommitData();
        try {
            return new Response<String>(Optional.of(scmListner.createCommit(
                    commit.systemId, 
                    commit.scmDirectory,
                    commit.author, 
                    commit.comment, 
                    commitData.files.toArray(new String[commitData.files.size()]),
                    commitData.versions.toArray(new String[commitData.versions.size()]),
                    commitData.operations.toArray(new String[commitData.operations.size()]),
                    commitData.refFilenames.toArray(new String[commitData.refFilenames.size()]),
                    commitData.refVersions.toArray(new String[commitData.refVersions.size()]), 
                    commit.diff)));
            
        } catch (RemoteException e) {
            return new Response<String>(new ExceptionWrapper(e));
        }
    }


    /**
     * matches() needs the whole fault string to fit the pattern, not just part of it.
     */
    private boolean isNoSuchOperationError(String error) {
        return NO_SUCH_OPERATION.matcher(error).matches();
    }
}
