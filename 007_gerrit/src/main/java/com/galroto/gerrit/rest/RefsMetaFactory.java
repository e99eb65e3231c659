/*
 * Wraps the refs-meta provider so that reading a project's metadata never throws to the caller:
 * each of the three checked failures is logged with the repository name and turned into a null
 * result.
 */
package com.galroto.gerrit.rest;

import com.galroto.gerrit.providers.RefsMetaProvider;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
class RefsMetaFactory {

    private static final Logger LOG = LoggerFactory.getLogger(RefsMetaFactory.class);
    private final RefsMetaProvider refsMetaProvider;

    @Inject
    RefsMetaFactory(RefsMetaProvider refsMetaProvider) {
	this.refsMetaProvider = refsMetaProvider;
    }

    /**
     * Callers must handle null, which covers a missing repository, an I/O error and an invalid
     * configuration alike; only the log tells these cases apart.
     */
    RefsMetaProvider.RefsMeta create(Project.NameKey projectName) {
	try {
	    return refsMetaProvider.get(projectName.get());
	} catch (RepositoryNotFoundException e) {
	    final String msg = String.format(
		    "Repository %s cannot be found", projectName.get());
	    LOG.error(msg, e);
	} catch (IOException e) {
	    final String msg = String.format("Exception occurs while reading notification configuration for repository %s",
		    projectName.get());
	    LOG.error(msg, e);
	} catch (ConfigInvalidException e) {
	    String msg = String.format(
		    "Invalid notification configuration in repository %s",
		    projectName.get());
	    LOG.error(msg, e);
	}
	return null;
    }
}
