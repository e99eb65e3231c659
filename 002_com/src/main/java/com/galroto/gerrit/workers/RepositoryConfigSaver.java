package com.galroto.gerrit.workers;

import com.google.common.base.Strings;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.gerrit.server.git.VersionedMetaData;
import com.google.gerrit.server.project.ProjectCache;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.concurrent.Semaphore;

/**
 * This class is responsible for saving {@link org.eclipse.jgit.lib.Config} files and
 * evict affected projects from {@link com.google.gerrit.server.project.ProjectCache}.
 * {@link com.google.gerrit.server.project.ProjectCache} must be invalidated after
 * any access sections being added to prevent corruption of {@link com.google.gerrit.server.project.ProjectCache}
 *
 */
@Singleton
public class RepositoryConfigSaver {

    private final ProjectCache projectCache;

    /**
     * Lets callers tell a lock failure apart from other I/O errors; the original exception is kept
     * as the cause.
     */
    public static class LockFailureException extends Exception {
        public LockFailureException(Exception e) {
            super(e);
        }
    }

    @Inject
    RepositoryConfigSaver(final ProjectCache projectCache) {
        this.projectCache = projectCache;
    }

    private final SemaphoreProvider<String> semaphoreProvider = new SemaphoreProvider<String>(true);

    public void save(final MetaDataUpdate metaDataUpdate, final VersionedMetaData versionedMetaData,
            final Project project)
            throws IOException, LockFailureException {
        final String projectName = project.getName();
        // One fair single-permit semaphore per project name serialises commits to the same project
        // inside this process. Different projects still commit in parallel.
        Semaphore semaphore = semaphoreProvider.get(projectName);
        semaphore.acquireUninterruptibly();
        try {
            versionedMetaData.commit(metaDataUpdate);
            // The cache entry is evicted only after a successful commit; a failed commit leaves it
            // as it was.
            projectCache.evict(project);
        } catch (IOException e) {
            // A lock failure is detected only by LOCK_FAILURE in the message; any other
            // IOException is rethrown unchanged.
            if (isLockFailure(e)) {
                throw new LockFailureException(e);
            } else {
                throw e;
            }
        } finally {
            // Released in finally, so a failed commit never leaves the project locked. The update
            // is closed after the commit, whatever its result.
            semaphore.release();
            metaDataUpdate.close();
        }
    }

    private static boolean isLockFailure(final IOException e) {
        return Strings.nullToEmpty(e.getMessage()).contains("LOCK_FAILURE");
    }
}
