/*
 * Describes a repository record by its ids, text fields, history protection flag, category and
 * multi-valued parameters. Each nested provider interface derives one of those values from a
 * record of a given RepositoryData subtype.
 */
package com.galroto.gerrit.providers;

import com.google.common.collect.Multimap;

public interface RepositoryData {
    String getId();
    String getSystemId();
    String getProjectId();
    String getDescription();
    String getRepositoryDirectory();
    String getPath();
    String getTitle();
    boolean getHistoryProtection();
    String getRepoCategory();
    Multimap<String, String> getRepoParams();

    public interface HistoryProtectionProvider<R extends RepositoryData> {
        boolean get(R repositoryData);
    }

    public interface RepoCategoryProvider<R extends RepositoryData> {
        public static final String DEFAULT_CATEGORY = "default";

        String get(R repositoryData);
    }

    public interface RepoParamsProvider<R extends RepositoryData> {
        Multimap<String, String> get(R repositoryData);
    }
}
