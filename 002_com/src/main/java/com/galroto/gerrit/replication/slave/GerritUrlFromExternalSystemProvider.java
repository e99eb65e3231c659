/*
 * Derives the Gerrit base URL from the external system's ScmViewerUrl adapter parameter by
 * stripping a trailing "/gitweb". The parameter is re-read through
 * TeamForgeScmAdapterParametersProvider on every call.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.gerrit.providers.TeamForgeScmAdapterParametersProvider;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

@Singleton
public class GerritUrlFromExternalSystemProvider implements Provider<Optional<String>> {

    private static final String SCM_VIEWER_URL_PARAM = "ScmViewerUrl";
    private static final String GERRIT_GITWEB_SUFFIX = "/gitweb";

    private final TeamForgeScmAdapterParametersProvider scmAdapterParamsProvider;

    @Inject
    GerritUrlFromExternalSystemProvider(TeamForgeScmAdapterParametersProvider scmAdapterParamsProvider) {
        this.scmAdapterParamsProvider = scmAdapterParamsProvider;
    }

    @Override
    public Optional<String> get() {
        final Optional<String> scmViewerUrlParam = scmAdapterParamsProvider.get(SCM_VIEWER_URL_PARAM);
        // Example: "base/gitweb" becomes "base". A missing parameter, or a value that does not end
        // with exactly "/gitweb" (the match is case-sensitive), yields absent.
        if (scmViewerUrlParam.isPresent()) {
            final String scmViewerUrl = scmViewerUrlParam.get();
            if (scmViewerUrl.endsWith(GERRIT_GITWEB_SUFFIX)) {
                return Optional.of(scmViewerUrl.substring(0, scmViewerUrl.length() - GERRIT_GITWEB_SUFFIX.length()));
            }
        }
        return Optional.absent();
    }
}
