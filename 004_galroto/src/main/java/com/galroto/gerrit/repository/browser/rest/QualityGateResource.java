/*
 * Serves GET on the path below, returning the quality gates that QualityGateHandler lists, as JSON
 * or application/x-javascript.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.model.QualityGateInfo;
import com.google.inject.Inject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The quality gates a repository can be given (see the repository's qualityGate endpoints).
 * QualityGateAuthorizer lets every caller through.
 */
@Api(value = "QualityGates", produces = MediaType.APPLICATION_JSON)
@Path(QualityGateResource.PATH)
public class QualityGateResource {
    public static final String PATH = "/2/qualityGates";

    private final QualityGateHandler qualityGateHandler;

    @Inject
    public QualityGateResource(QualityGateHandler qualityGateHandler) {
        this.qualityGateHandler = qualityGateHandler;
    }

    @GET
    @ApiOperation(value = "Gets the quality gate list", nickname = "getQualityGates",
            response = QualityGateInfo.class, responseContainer = "List")
    @Produces({MediaType.APPLICATION_JSON, "application/x-javascript"})
    public Collection<QualityGateInfo> getQualityGates() {
        // Copies the result into a new ArrayList, so the response is a fresh list whatever
        // collection type the handler returns.
        return new ArrayList<>(qualityGateHandler.listQualityGates());
    }
}
