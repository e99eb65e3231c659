/*
 * Checks the JSON that the module's Gson writes for the two kinds of Orchestrate task, by parsing
 * each payload back into a tree and comparing exact key sets at every level. Each test builds a
 * data object, wraps it in a task with the shared Gson and calls jsonPayload with a source
 * association key. It then checks the queue name, the envelope keys and the fields inside. A
 * key-set comparison fails on a missing key and on an extra one, so a renamed or added field shows
 * up at once.
 */
package com.galroto.gerrit.transports.orc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableSet;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.junit.Test;

/**
 * The messages put on the Orchestrate queues, as the plug-in's Gson writes them.
 */
public class OrcPayloadJsonTest {
    /**
     * Taken from the module rather than built here, so the tests see whatever naming policy and
     * adapters the plug-in itself registers; the snake_case keys asserted below depend on it.
     */
    private final Gson gson = new OrcNotificationModule().getGson();

    @Test
    public void reviewMessageWrapsRequestDataInSnakeCase() {
        OrcReviewData data = new OrcReviewData.Builder()
                .withRemoteId("I0123")
                .withStatus(new OrcReviewData.Status(OrcReviewData.Status.StatusType.open,
                        "Patch set 1 created"))
                .withEventTime("2026-01-02T03:04:05.000+0000")
                .withCreatedBy("admin@example.com")
                .withLink("http://127.0.0.1/1")
                .withSummary("Add a file")
                .withDscription("Gerrit Change")
                .withFiles(Arrays.asList(new OrcReviewData.File("abc", "/GIT Commit", "ssh://h/p")))
                .withReviewers(Arrays.asList(new OrcReviewData.Reviewer("admin", "http://h/")))
                .build();
        OrcReviewTask task = new OrcReviewTask(gson, data);

        // The key passed here comes back in the envelope as source_association_key.
        JsonObject message = parse(task.jsonPayload("sak-1"));

        assertEquals("orchestrate.reviews", task.queueName());
        // Exactly three top-level keys: the review fields sit under request_data, not beside the
        // envelope fields.
        assertEquals(ImmutableSet.of("api_version", "source_association_key", "request_data"),
                keys(message));
        assertEquals("1", message.get("api_version").getAsString());
        assertEquals("sak-1", message.get("source_association_key").getAsString());
        JsonObject request = message.getAsJsonObject("request_data");
        // withDscription fills the key description, and camel-case builder fields such as
        // eventTime and createdBy come out as event_time and created_by.
        assertEquals(ImmutableSet.of("remote_id", "status", "event_time", "created_by", "link",
                "summary", "description", "files", "reviewers"), keys(request));
        // The enum constant open is written by its name, and the status text lands under name.
        assertEquals("open", request.getAsJsonObject("status").get("type").getAsString());
        assertEquals("Patch set 1 created",
                request.getAsJsonObject("status").get("name").getAsString());
        assertEquals(ImmutableSet.of("revision", "file", "repository_url"),
                keys(request.getAsJsonArray("files").get(0).getAsJsonObject()));
        assertEquals(ImmutableSet.of("username", "link"),
                keys(request.getAsJsonArray("reviewers").get(0).getAsJsonObject()));
    }

    @Test
    public void gitPushMessageHoldsTheFieldsOfThePublishedSchema() {
        OrcGitPushData.Builder builder = new OrcGitPushData.Builder(null,
                new PersonIdent("Gerrit Code Review", "gerrit@example.com"));
        // Set from the ensurer's constants, which the assertions below pin to "git-push" and 7.
        builder.schemaId = OrcGitPushSchemaEnsurer.SCHEMA_ID;
        builder.schemaVersion = OrcGitPushSchemaEnsurer.SCHEMA_VERSION;
        builder.withStatus(new OrcGitPushData.Status("Fast-forward", "open"))
                .withEventTime("2026-01-02T03:04:05.000+0000")
                .withRemoteId("p:refs/heads/master:abc")
                .withServer("ssh://127.0.0.1:29418")
                .withLinkTo(new String[] {"abc"})
                .withSize("1")
                .withDistinctSize("1")
                .withDescription("pushed")
                .withAssociatedRemoteId(Arrays.asList("abc"));
        // The email given here is what the message reports as created_by.
        builder.getUserData("admin", "admin@example.com", "Administrator");
        builder.action = "fast-forward";
        builder.repositoryPath = "p";
        builder.repositoryId = "p";
        builder.ref = "refs/heads/master";
        builder.head = "abc";
        builder.before = "def";
        OrcGitPushTask task = new OrcGitPushTask(gson, builder.build());

        JsonObject message = parse(task.jsonPayload("sak-2"));

        assertEquals("orchestrate.custom", task.queueName());
        assertEquals(ImmutableSet.of("api_version", "source_association_key", "custom_data"),
                keys(message));
        JsonObject custom = message.getAsJsonObject("custom_data");
        // Every name getFieldNames lists is written, and nothing else; the list is turned into a
        // set so its order does not matter.
        assertEquals(new HashSet<>(OrcGitPushData.getFieldNames()), keys(custom));
        // Each required field must be among the listed ones, so together with the previous check
        // no required field can be missing from the message.
        assertTrue(OrcGitPushData.getFieldNames().containsAll(OrcGitPushData.getRequiredFieldNames()));
        assertEquals("git-push", custom.get("schema_id").getAsString());
        assertEquals(7, custom.get("schema_version").getAsInt());
        assertEquals("admin@example.com", custom.get("created_by").getAsString());
    }

    private static JsonObject parse(String json) {
        return new JsonParser().parse(json).getAsJsonObject();
    }

    /**
     * Collects only the top-level member names; nested objects are checked by calling this again
     * on each of them.
     */
    private static Set<String> keys(JsonObject object) {
        Set<String> keys = new HashSet<>();
        for (Map.Entry<String, ?> entry : object.entrySet()) {
            keys.add(entry.getKey());
        }
        return keys;
    }
}
