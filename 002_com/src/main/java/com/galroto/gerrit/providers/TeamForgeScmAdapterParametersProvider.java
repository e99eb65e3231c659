/*
 * Looks up one named adapter parameter of the external system fetched through ScmSoap and returns
 * its value only when it is present and non-empty. Each call to get fetches the external system
 * again. Parameter names and values arrive as two parallel arrays that are matched by index.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.types.SoapNamedValues;
import com.galroto.ce.soap60.webservices.scm.ExternalSystemSoapDO;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.gerrit.common.Nullable;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;

@Singleton
public class TeamForgeScmAdapterParametersProvider {

    private final ScmSoap scmSoap;

    @Inject
    TeamForgeScmAdapterParametersProvider(ScmSoap scmSoap) {
        this.scmSoap = scmSoap;
    }

    /**
     * Returns absent in each of these cases: the name is null or empty, the response has no
     * payload or carries an error, the name is not found, or the matched value is empty. For
     * example, with names ["A","B"] and values ["1",""], "A" yields "1" and "B" yields absent.
     */
    public Optional<String> get(String paramName) {
        if (Strings.isNullOrEmpty(paramName)) return Optional.absent();
        Response<ExternalSystemSoapDO> extSysData = scmSoap.getExternalSystem();
        if (extSysData.isPayloadAbsentOrHasError()) return Optional.absent();
        SoapNamedValues adapterParams;
        adapterParams = extSysData.payload().get().getAdapterParams();
        // indexOf returns the first matching position, so a duplicated name resolves to its
        // earliest entry, and -1 means no match.
        int paramIndex = Iterables.indexOf(Arrays.asList(adapterParams.getNames()),
                new Predicate<String>() {
                    @Override
                    public boolean apply(@Nullable String input) {
                        return paramName.equals(input);
                    }
                });
        if (paramIndex != -1) {
            String[] values = adapterParams.getValues();
            String paramValue = values[paramIndex];
            if (!Strings.isNullOrEmpty(paramValue)) {
                return Optional.of(paramValue);
            }
        }
        return Optional.absent();
    }
}
