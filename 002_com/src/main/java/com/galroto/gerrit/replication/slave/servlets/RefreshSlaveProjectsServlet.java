/*
 * Answers an HTTP GET by writing a reply through the inherited printResponse and then passing the
 * text "all projects" to the slave project refresh scheduler. The reply is written before enqueue
 * is called, so it carries no result of the refresh.
 */
package com.galroto.gerrit.replication.slave.servlets;

import com.galroto.gerrit.replication.slave.schedulers.RefreshSlaveProjectsScheduler;
import com.galroto.gerrit.servlets.AbstractSyncHttpServlet;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that schedules a refresh of all slave projects.
 */
@Singleton
public class RefreshSlaveProjectsServlet extends AbstractSyncHttpServlet {
    /**
     * A Provider rather than an instance: the scheduler is looked up through get() on each
     * request, not when the servlet is built.
     */
    private final Provider<RefreshSlaveProjectsScheduler> scheduler;

    @Inject
    RefreshSlaveProjectsServlet(Provider<RefreshSlaveProjectsScheduler> scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        printResponse(resp);
        scheduler.get().enqueue("all projects");
    }
}
