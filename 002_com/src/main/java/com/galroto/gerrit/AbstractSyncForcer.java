/*
 * Forces a sync by sending one HTTP GET built by the request provider each time the runnable is
 * run. Failures are only logged, and the request is aborted in every case, so its connection is
 * released without the response being read.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.providers.AbstractHttpGetProvider;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.slf4j.Logger;

public abstract class AbstractSyncForcer implements Runnable {

    private final HttpClient httpClient;
    private final AbstractHttpGetProvider requestProvider;
    private final String operation;
    private final Logger log;

    protected AbstractSyncForcer(
        HttpClient httpClient,
        AbstractHttpGetProvider requestProvider,
        String operation,
        Logger log) {

        this.httpClient = httpClient;
        this.requestProvider = requestProvider;
        this.operation = operation;
        this.log = log;
    }

    @Override
    public void run() {
        // the refresh request is performed synchronously
        log.info("Starting {}...", operation);
        HttpGet fullRefreshGet = requestProvider.get();
        HttpClientContext context = HttpClientContext.create();

        try {
            httpClient.execute(fullRefreshGet, context);
            // the response is not read; the request is aborted below
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } finally {
            // Runs on success and on failure, so no request stays open between runs.
            fullRefreshGet.abort();
        }
    }


}
