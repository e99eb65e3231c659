/*
 * Applies CORS handling to every request by handing it to a wrapped CORSFilter, while forcing a
 * fixed CORS policy into that filter's configuration. On init, the container's FilterConfig is
 * wrapped in CorsFilterConfig, which answers the four CORS parameters from a static map and
 * everything else from the container. The delegate only ever sees that wrapper. doFilter and
 * destroy pass straight through, so init must run before doFilter for the delegate to have its
 * settings.
 */
package com.galroto.gerrit.repository.browser.filter;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.ebaysf.web.cors.CORSFilter;

@Singleton
public class ApiOriginFilter implements Filter {

    private final CORSFilter corsFilter;

    @Inject
    ApiOriginFilter(final CORSFilter corsFilter) {
        this.corsFilter = corsFilter;
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
        throws IOException, ServletException {
        this.corsFilter.doFilter(request, response, chain);
    }

    @Override
    public void destroy() {
        this.corsFilter.destroy();
    }

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
        final CorsFilterConfig
            corsFilterconfig = new CorsFilterConfig(filterConfig);

        this.corsFilter.init(corsFilterconfig);
    }

    /**
     * Parameters in the static map win over any container value of the same name, so filter init
     * parameters cannot change the CORS policy.
     */
    private static class CorsFilterConfig implements FilterConfig {

        /**
         * Allows any origin, refuses credentials, and limits headers and methods to the listed
         * values; filled once in the static block and only read afterwards.
         */
        private static final Map<String, String>
            CORS_PARAMETERS = new HashMap<>();

        static {
            CORS_PARAMETERS.put(
                CORSFilter.PARAM_CORS_ALLOWED_ORIGINS, "*");
            CORS_PARAMETERS.put(
                CORSFilter.PARAM_CORS_SUPPORT_CREDENTIALS, "false");
            CORS_PARAMETERS.put(
                CORSFilter.PARAM_CORS_ALLOWED_HEADERS,
                "Authorization, Content-Type, Accept, Origin");
            CORS_PARAMETERS.put(
                CORSFilter.PARAM_CORS_ALLOWED_METHODS,
                "GET, OPTIONS, PUT, POST, DELETE");
        }

        private final FilterConfig filterConfig;

        private final Set<String> paramNameSet;

        private CorsFilterConfig(final FilterConfig filterConfig) {
            this.filterConfig = filterConfig;

            // An Enumeration can be walked only once, so this Iterable asks the container for a
            // fresh enumeration on each iterator() call.
            Iterable<String> iterable = new Iterable<String>() {
                @Override
                public Iterator<String> iterator() {
                    return Iterators.forEnumeration(
                        filterConfig.getInitParameterNames());
                }
            };

            // A snapshot taken at construction, with container names first and the fixed keys
            // after; a name found in both appears once, since the result is a set.
            this.paramNameSet = FluentIterable.from(
                Iterables.concat(
                iterable,
                CORS_PARAMETERS.keySet()))
                    .toSet();
        }

        @Override
        public String getFilterName() {
            return this.filterConfig.getFilterName();
        }

        @Override
        public String getInitParameter(final String s) {
            if (CORS_PARAMETERS.containsKey(s)) {
                return CORS_PARAMETERS.get(s);
            }

            return this.filterConfig.getInitParameter(s);
        }

        @Override
        public Enumeration<String> getInitParameterNames() {
            // Returns a new enumeration over the same snapshot on every call, so each caller can
            // walk it fully.
            return Collections.enumeration(this.paramNameSet);
        }

        @Override
        public ServletContext getServletContext() {
            return this.filterConfig.getServletContext();
        }
    }

}
