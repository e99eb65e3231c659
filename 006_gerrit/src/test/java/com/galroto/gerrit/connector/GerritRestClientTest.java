package com.galroto.gerrit.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galroto.gerrit.testhost.RestServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The REST client's rules: where it asks, how it reads the token, and what it does on 401 and errors.
 */
public class GerritRestClientTest {

    private static final String CHANGES = "{\"changes\":[{\"changeId\":\"p~master~I1\",\"number\":3,"
            + "\"project\":\"p\",\"subject\":\"s\",\"status\":\"NEW\",\"open\":true}]}";

    private RestServer server;

    @Before
    public void start() throws Exception {
        server = new RestServer();
        server.setChanges(CHANGES);
    }

    @After
    public void stop() {
        server.close();
    }

    private GerritRestClient client(String gerritUrl) {
        return new GerritRestClient(null, gerritUrl, server.url(), "alice", "pw&1", 5);
    }

    @Test
    public void tokenFromTheSiteThenChangesUnderTheGerritHost() throws Exception {
        // the token is the last member of the answer
        server.setToken("{\"token_type\":\"Bearer\",\"access_token\":\"abc.def\"}");
        // "<host>/gerrit": the API is "<host>/git/api/2/"
        assertEquals(3, client(server.url() + "/gerrit").getChanges("is:open+owner:alice")[0].getNumber());
        assertEquals(List.of("query=is:open owner:alice"), server.queries());
        assertEquals(List.of("Bearer abc.def"), server.authorizations());
        String form = server.tokenRequests().get(0);
        assertTrue(form, form.contains("grant_type=password") && form.contains("username=alice")
                && form.contains("password=pw%261") && form.contains("scope=urn:ctf:services:gerrit"));
        // a Gerrit URL without "/gerrit": the API under the TeamForge site (here the same server)
        client("http://127.0.0.1:1/review").getChanges("status:open");
        assertEquals("query=status:open", server.queries().get(1));
    }

    @Test
    public void expiredTokenIsRenewedOnceThenTheErrorIsThrown() throws Exception {
        GerritRestClient client = client(server.url() + "/gerrit");
        server.setUnauthorized(1);
        assertEquals(1, client.getChanges("status:open").length);
        assertEquals(2, server.tokenRequests().size());

        server.setUnauthorized(2);
        try {
            client.getChanges("status:open");
            fail();
        } catch (Exception e) {
            assertEquals("{\"error\":\"invalid_token\"}", e.getMessage());
        }
        assertEquals(3, server.tokenRequests().size());
    }
}
