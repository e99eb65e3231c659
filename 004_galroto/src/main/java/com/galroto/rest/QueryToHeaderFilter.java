/*
 * Copies a query parameter into a request header so that clients can send header values in the
 * URL. For each configured header name, a query parameter named "$" plus that name supplies the
 * values when the request lacks the header.
 */
package com.galroto.rest;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.MultivaluedMap;

public class QueryToHeaderFilter implements ContainerRequestFilter {

    private final Set<String> headerNames;

    public QueryToHeaderFilter(String headerName) {
        headerNames = new HashSet<>();
        headerNames.add(headerName);
    }

    /**
     * Keeps the given set as it is. The set is read on each request, so later changes to it show
     * up here.
     */
    public QueryToHeaderFilter(Set<String> headerNames) {
        this.headerNames = headerNames;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        MultivaluedMap<String, String> headers = requestContext.getHeaders();
        MultivaluedMap<String, String> parameters = requestContext.getUriInfo().getQueryParameters();

        for (String headerName: headerNames) {
            // For header "If-Match", the parameter read is "$If-Match".
            String parameterName = '$' + headerName;
            // A header the request already carries wins. Otherwise every value of the parameter is
            // added, so repeated parameters become repeated header values.
            if (!headers.containsKey(headerName) && parameters.containsKey(parameterName)) {
                for (String parameterValue: parameters.get(parameterName)) {
                    headers.add(headerName, parameterValue);
                }
            }
        }
    }
}
