package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.StopwatchUtil;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.net.MediaType;
import com.google.gson.Gson;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.http.HTTPException;

import org.apache.axis.AxisFault;
import org.apache.http.Header;
import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for the Orchestrate REST API calls used by the plugin.
 */
@Singleton
public class OrcRestApi {

    /**
     * Counts retries after the first attempt, not attempts: doRemoteCall recurses while tries > 0,
     * so 3 allows up to 4 requests.
     */
    public static final int DEFAULT_TRIES = 3;
    /**
     * Milliseconds, passed to Thread.sleep; used only before retrying a 404 "Not Found".
     */
    public static final long DEFAULT_SLEEP_INTERVAL = 1000;

    private static final Logger LOG = LoggerFactory.getLogger(OrcRestApi.class);
    /**
     * One shared instance, returned in every Response whose session could not be obtained.
     */
    private static final AxisFault SESSION_FAULT = new AxisFault("Getting session from TeamForge failed.");

    private final static String JSON_APPLICATION_TYPE  = MediaType.JSON_UTF_8.withoutParameters().toString();

    private final OrcRestApiUrls apiUrls;
    private final UserSoap userSoap;
    private final Gson gson;

    /**
     * Availability is probed at most once per 180 seconds; isOrcAvailable returns the cached
     * result in between.
     */
    private final Supplier<Boolean> supplier;


    /**
     * Absent until the first call that needs a session; replaced whenever the session is
     * refreshed.
     */
    private Optional<String> sessionId;

    @Inject
    OrcRestApi(OrcRestApiUrls apiUrls, UserSoap userSoap, Gson gson) {
        this.apiUrls = apiUrls;
        this.userSoap = userSoap;
        this.gson = gson;
        this.sessionId = Optional.absent();
        this.supplier = Suppliers.memoizeWithExpiration(
                new Supplier<Boolean>() {
                    @Override
                    public Boolean get() {
                        return checkIfOrcIsAvailable();
                    }
                }, 180, TimeUnit.SECONDS);
    }

    /**
     * Fetches Orch Tool for the project.
     *
     * @param projPath - path to project
     * @return Response with OrcTools as a payload
     */
    public Response<OrcTools> getOrcTools(final String projPath) {
        final String url = apiUrls.getTools(projPath);
        return doRemoteCall(
                new JsonOrcCallable() {
                    @Override
                    String getName() {
                        return String.format("GET %s", url);
                    }

                    @Override
                    RequestBuilder initiateRequestBuilder() {
                        return RequestBuilder.get().setUri(url);
                    }

                    @Override
                    Type returnType() {
                        return OrcTools.class;
                    }
                },
                DEFAULT_TRIES);
    }

    public Response<OrcTools> createOrcTool(final String projPath, final OrcTools.OrcToolInput input) {
        final String url = apiUrls.getTools(projPath);
        return doRemoteCall(
                new JsonOrcCallable() {
                    @Override
                    String getName() {
                        return String.format("POST %s %s", url, input);
                    }

                    @Override
                    RequestBuilder initiateRequestBuilder() {
                        return RequestBuilder.post().setUri(url);
                    }

                    @Override
                    Type returnType() {
                        return OrcTools.class;
                    }

                    @Override
                    String getInput() {
                        return gson.toJson(input);
                    }
                });
    }

    /**
     * Fetches Orc Sources for the tool.
     *
     * @param projPath - path to project
     * @param toolId - id of the tool
     * @return Response with OrcSources as a payload
     */
    public Response<OrcSources> getOrcSourcesForTool(final String projPath, final String toolId) {
        final String url = apiUrls.getToolSources(projPath, toolId);
        return doGetOrcSources(url);
    }

    /**
     * Fetches all Orc Sources for the project.
     *
     * @param projPath - path to project
     * @return Response with OrcSources as a payload
     */
    public Response<OrcSources> getOrcSources(final String projPath) {
        final String url = apiUrls.getSources(projPath);
        return doGetOrcSources(url);
    }

    public Response<OrcSources> createOrcSource(final String projPath, final OrcSources.OrcSourceInput input) {
        final String url = apiUrls.getSources(projPath);
        return doRemoteCall(
                new JsonOrcCallable() {
                    @Override
                    String getName() {
                        return String.format("POST %s %s", url, input);
                    }

                    @Override
                    RequestBuilder initiateRequestBuilder() {
                        return RequestBuilder.post().setUri(url);
                    }

                    @Override
                    Type returnType() {
                        return OrcSources.class;
                    }

                    @Override
                    String getInput() {
                        return gson.toJson(input);
                    }
                });
    }

    /**
     * Fetches the schema using the default number of tries.
     */
    public Response<List<OrcSchema>> getSchemaOrEmptyList(final String schemaId) {
        final String url = apiUrls.getSchemaOrEmptyList(schemaId);
        return doRemoteCall(
            new JsonOrcCallable() {
                @Override
                String getName() {
                    return String.format("GET %s", url);
                }

                @Override
                RequestBuilder initiateRequestBuilder() {
                    return RequestBuilder.get().setUri(url);
                }

                @Override
                Type returnType() {
                    return new TypeLiteral<List<OrcSchema>>(){}.getType();
                }
            });
    }

    /**
     * With DEFAULT_TRIES a "Not Found" is retried up to 3 times with a 1 second pause each, so a
     * missing schema costs about 3 seconds before failing.
     */
    public Response<List<OrcSchema>> getSchemaWithRetry(final String schemaId) {
        final String url = apiUrls.getSchema(schemaId);
        return doRemoteCall(
                new JsonOrcCallable() {
                    @Override
                    String getName() {
                        return String.format("GET %s", url);
                    }

                    @Override
                    RequestBuilder initiateRequestBuilder() {
                        return RequestBuilder.get().setUri(url);
                    }

                    @Override
                    Type returnType() {
                        return new TypeLiteral<List<OrcSchema>>(){}.getType();
                    }
                },
                DEFAULT_TRIES);
    }

    public Response<Void> createSchema(final OrcSchema.OrcSchemaInput input) {
        final String url = apiUrls.getSchemas();
        return doRemoteCall(
                new JsonOrcCallable() {
                    @Override
                    String getName() {
                        return String.format("POST %s %s", url, input);
                    }

                    @Override
                    RequestBuilder initiateRequestBuilder() {
                        return RequestBuilder.post().setUri(url);
                    }

                    @Override
                    String getInput() {
                        return gson.toJson(input);
                    }

                    @Override
                    Type returnType() {
                        // Void makes getResponseObject return an absent payload and ignore any
                        // body.
                        return Void.class;
                    }
                });
    }

    public boolean isOrcAvailable() {
        return supplier.get();
    }

    private Response<OrcSources> doGetOrcSources(final String url) {
        Response<OrcSources> response = doRemoteCall(
                new JsonOrcCallable() {
                    @Override
                    String getName() {
                        return String.format("GET %s", url);
                    }

                    @Override
                    RequestBuilder initiateRequestBuilder() {
                        return RequestBuilder.get().setUri(url);
                    }

                    @Override
                    Type returnType() {
                        return OrcSources.class;
                    }
                });

        // When the list of sources is missing from the response, GSON leaves the
        // sources field null. It is replaced with an empty list in order
        // to prevent null pointer exceptions down the line.
        if (response.payload().isPresent() && response.payload().get().sources == null) {
            response.payload().get().sources = Collections.emptyList();
        }

        return response;
    }

    /**
     * Orchestrate counts as available only when the probe Response carries no exception.
     */
    private boolean checkIfOrcIsAvailable() {
        final String url = apiUrls.getMainOrcUrl();
        Response<Void> response = doRemoteCall(
                new SessionlessOrcCallable() {
                    @Override
                    String getName() { return String.format(
                            "GET %s",
                            url);
                    }

                    @Override
                    RequestBuilder getRequestBuilder() {
                        return RequestBuilder.get().setUri(url);
                    }
                },
                0);
        return !response.exception().isPresent();
    }

    /**
     * This is a class that must be implemented to pass a REST call to the doRemoteCall method.
     * It defines what kind of API call will be executed.
     */
    private abstract class OrcCallable {

        /**
         * Returns if the implemented method requires session id.
         *
         * @return false when no session id required.
         */
        abstract boolean requiresSession();

        abstract String getName();

        abstract RequestBuilder getRequestBuilder();

        abstract String getInput();

        abstract Type returnType();

        /**
         * Override with 0 to retry "Not Found" without pausing.
         */
        long sleepInterval() {
            return DEFAULT_SLEEP_INTERVAL;
        }
    }

    /**
     * This is the basic implementation of callable that should be used for
     * REST requests that do not require to pass a session id in request headers.
     */
    private abstract class SessionlessOrcCallable extends OrcCallable {

        @Override
        boolean requiresSession() {
            return false;
        }

        @Override
        String getInput() {
            return null;
        }

        @Override
        Type returnType() {
            return Void.class;
        }
    }

    /**
     * This class should be used for all REST calls that accept a json as input and
     * and returns json as a response.
     */
    private abstract class JsonOrcCallable extends OrcCallable {

        /**
         * Supplies the HTTP method and URI; the JSON Content-Type and Accept headers are added on
         * top.
         */
        abstract RequestBuilder initiateRequestBuilder();

        @Override
        boolean requiresSession() {
            return true;
        }

        @Override
        RequestBuilder getRequestBuilder() {
            return initiateRequestBuilder()
                    .setHeader("Content-Type", JSON_APPLICATION_TYPE)
                    .setHeader("Accept", JSON_APPLICATION_TYPE);
        }

        @Override
        String getInput() {
            return null;
        }
    }

    /**
     * Reads status, reason phrase and the whole body at construction, so it must be built while
     * the response is still open.
     */
    private class ResponseHandler {

        public final int status;
        public final String message;
        public final String json;
        public final String contentType;

        private ResponseHandler(CloseableHttpResponse response) throws
                ParseException, IOException {
            this.status = response.getStatusLine().getStatusCode();
            this.message = response.getStatusLine().getReasonPhrase();
            this.json = EntityUtils.toString(response.getEntity(), Charsets.UTF_8);
            Header contentHeader = response.getFirstHeader("Content-Type");
            if (contentHeader != null && !Strings.isNullOrEmpty(contentHeader.getValue())) {
                this.contentType = contentHeader.getValue();
            } else {
                // Placeholder keeps toLowerCase in getErrorDescription from failing on a missing
                // header; it never contains "json".
                this.contentType = "unknown";
            }
        }

        /**
         * A 404 with an empty body is taken as an expired session. It is checked before
         * isNotFound, so with retries left such a 404 is always treated as a session problem.
         */
        private boolean isInvalidSession() {
            if (this.status != HttpServletResponse.SC_NOT_FOUND) {
                return false;
            }
            return Strings.isNullOrEmpty(this.json);
        }

        private boolean isNotFound() {
            if (this.status != HttpServletResponse.SC_NOT_FOUND) {
                return false;
            }

            // Only the reason phrase is compared, ignoring case.
            return !Strings.isNullOrEmpty(this.message) && "Not Found".equalsIgnoreCase(this.message);
        }

        private boolean isServiceUnavailable() {
            return this.status == HttpServletResponse.SC_SERVICE_UNAVAILABLE;
        }

        /**
         * Returns absent for 200. A blank or non-JSON body falls back to the reason phrase; if
         * that is blank too, the caller reports a bare HTTPException with the status.
         */
        private Optional<OrcRestResponse> getErrorDescription() {
            if (this.status == HttpServletResponse.SC_OK) {
                return Optional.absent();
            }

            // Orchestrate may return information about errors in different formats
            if (Strings.nullToEmpty(this.json).trim().isEmpty() || !this.contentType.toLowerCase().contains("json")) {
                if (!Strings.nullToEmpty(this.message).trim().isEmpty()) {
                    return Optional.of(new OrcRestResponse(this.status, this.message));
                } else {
                    return Optional.absent();
                }
            }

            OrcRestResponse status = gson.fromJson(this.json, OrcRestResponse.class);
            // Gson yields null for a JSON null literal, hence fromNullable.
            return Optional.fromNullable(status);
        }
    }

    /**
     * Performs remote REST call to Orchestrate.
     *
     * @param callable describes a REST requests that needs to be called (url, http method etc)
     * @param <T> Java class that encapsulates Orchestrate response
     * @return Response object containing either JSON response or an exception in
     * case something went wrong.
     */
    private <T> Response<T> doRemoteCall(final OrcCallable callable) {
        return doRemoteCall(callable, 1);
    }

    /**
     * Performs remote REST call to Orchestrate. This call will try to perform the call for the
     * given number of tries in case of failure. After the maximum number of failures exception
     * will be returned.
     *
     * @param callable describes a REST requests that needs to be called (url, http method etc)
     * @param tries is the number of attempts to call the service
     * @param <T> Java class that encapsulates Orchestrate response
     * @return Response object containing either JSON response or exception in case things
     * went wrong. Exception is always returned when HTTP code is not 200 (OK)
     */
    private <T> Response<T> doRemoteCall(final OrcCallable callable, int tries) {
        final StopwatchUtil stopwatch = StopwatchUtil.start(LOG);

        try {
            RequestBuilder requestBuilder = callable.getRequestBuilder();
            if (callable.requiresSession()) {
                //In case if no session is available and number of tries is not exhausted,
                //we will try to regenerate a session.
                Optional<String> sessionId = handleSession();
                if (!sessionId.isPresent()) {
                    if (tries > 0) {
                        // Retried at once without sleeping; the next attempt calls handleSession
                        // again, which asks for a new session.
                        return doRemoteCall(callable, --tries);
                    } else {
                        logCallError(callable.getName(), SESSION_FAULT);
                        return new Response<T>(SESSION_FAULT);
                    }
                }
                requestBuilder = requestBuilder.setHeader("X-Orchestrate-Session", sessionId.get());
            }

            String input = callable.getInput();
            // Null or empty input sends no entity.
            if (!Strings.isNullOrEmpty(input)) {
                requestBuilder = requestBuilder.setEntity(new StringEntity(input, Charsets.UTF_8));
            }

            HttpUriRequest request = requestBuilder.build();

            // A new client per request, closed together with the response.
            try (CloseableHttpClient client = HttpClients.custom().build();
                 CloseableHttpResponse response = client.execute(request)) {

                ResponseHandler responseHandler = new ResponseHandler(response);

                // 200 OK
                if (responseHandler.status == HttpServletResponse.SC_OK) {
                    return getResponseObject(callable, responseHandler);
                }

                // 404 Not Found
                if (responseHandler.isInvalidSession() && tries > 0) {
                    LOG.info("Session expired for call {}", callable.getName());
                    // Renewing first makes the retried call pick up the new id through
                    // handleSession.
                    refreshSession();
                    return doRemoteCall(callable, --tries);
                }

                // 404 Object was not found
                if (responseHandler.isNotFound()) {
                    LOG.debug("Object was not found for call {}", callable.getName());
                    refreshSession();
                    if (tries > 0) {
                        if (callable.sleepInterval() > 0) {
                            // An interrupt during this pause is caught below and ends the call as
                            // a failed Response.
                            Thread.sleep(callable.sleepInterval());
                        }
                        return doRemoteCall(callable, --tries);
                    } else {
                        OrcRestResponse status = new OrcRestResponse(responseHandler.status,
                                responseHandler.message);
                        // Not logged as an error; "Not Found" is already logged at debug level.
                        return getFailedResponse(callable, status, false);
                    }
                }

                // 503 Service unavailable
                if (responseHandler.isServiceUnavailable()) {
                    LOG.debug("Orchestrate service is not available for call {}", callable.getName());
                    // 503 is neither retried nor logged as an error.
                    return new Response<T>(new HTTPException(responseHandler.status));
                }

                // Other codes are unexpected and will not be retried
                Optional<OrcRestResponse> errorDescription = responseHandler.getErrorDescription();
                if (errorDescription.isPresent()) {
                    return getFailedResponse(callable, errorDescription.get(), true);
                } else {
                    HTTPException e = new HTTPException(responseHandler.status);
                    logCallError(callable.getName(), e);
                    return new Response<T>(e);
                }
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                logCallError(callable.getName(), e);
                return new Response<T>(e);
            }
        } finally {
            // Runs on every recursive attempt, so each retry is timed on its own.
            stopwatch.stop(getClass().getSimpleName(), callable.getName());
        }
    }

    private <T> Response<T> getFailedResponse(OrcCallable callable, OrcRestResponse status,
                                              boolean logError) {
        Exception e = new IllegalArgumentException(
                String.format("Error was returned: %s", status));
        if (logError) {
            logCallError(callable.getName(), e);
        }
        return new Response<T>(e);
    }

    /**
     * Calls with a Void return type have no JSON payload and so
     * this method prepares a special empty response object as a solution.
     *
     * @param responseHandler response object that was built around CloseableHttpResponse
     * @param <T> class of returned JSON structure
     * @return Response object with empty or JSON payload.
     */
    private <T> Response<T> getResponseObject(OrcCallable callable, ResponseHandler responseHandler) {
        // The Void check comes first, so Void calls succeed even when the server sends a body.
        if (Void.class.equals(callable.returnType())) {
            return new Response<T>(Optional.<T>absent());
        } else if (Strings.isNullOrEmpty(responseHandler.json)) {
            // A 200 with an empty body gives a missing Response rather than a parse error.
            return Response.<T>missing();
        } else {
            T object = gson.fromJson(responseHandler.json, callable.returnType());
            return Response.withPayload(object);
        }
    }

    private void logCallError(String callName, Exception e) {
        String errorMsg;
        if (e instanceof HTTPException) {
            // An HTTPException carries only a status code, so the message is built from it.
            errorMsg = String.format("status code %d", ((HTTPException) e).getStatusCode());
        } else {
            errorMsg = e.getMessage();
        }
        String msg = String.format("Remote call %s failed. Reason: %s", callName, errorMsg);
        LOG.error(msg, e);
    }

    /**
     * Fetches a session only when none is cached; the result can still be absent if TeamForge
     * returns none.
     */
    private synchronized Optional<String> handleSession() {
        if (sessionId.isPresent()) {
            return sessionId;
        } else {
            refreshSession();
            return sessionId;
        }
    }

    private synchronized void refreshSession() {
        sessionId = userSoap.newSessionId();
    }
}
