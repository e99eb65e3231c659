/*
 * Answers requests that no other servlet handled with 404 and logs the path and query at debug
 * level.
 */
package com.galroto.gerrit.httpd;

import com.google.common.base.Strings;

import java.io.IOException;

import javax.inject.Singleton;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class UnhandledEndPointServlet extends HttpServlet {
    private static final Logger LOG = LoggerFactory.getLogger(UnhandledEndPointServlet.class);

    /**
     * Only GET is overridden; other methods get HttpServlet's default response.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String uri = req.getRequestURI();
        if (!Strings.isNullOrEmpty(req.getQueryString())) {
            uri = String.format("%s?%s", uri, req.getQueryString());
        }

        LOG.debug("Unhandled end point: {}", uri);
        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
    }
}
