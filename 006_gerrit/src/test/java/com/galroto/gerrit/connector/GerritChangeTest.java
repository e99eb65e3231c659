package com.galroto.gerrit.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;

import org.junit.Test;

/**
 * The repository browser's changes as the tree shows them: update times and abbreviated ids.
 */
public class GerritChangeTest {

    private static GerritChange change(String changeId, String updated) throws Exception {
        String json = "{\"changeId\":\"" + changeId + "\",\"number\":1,\"project\":\"p\",\"status\":\"NEW\""
                + (updated == null ? "" : ",\"updated\":\"" + updated + "\"") + ",\"unknown\":true}";
        return new GerritChange(new ObjectMapper().readValue(json, Change.class));
    }

    private static long millis(String instant) {
        return Instant.parse(instant).toEpochMilli();
    }

    @Test
    public void updateTimesInTheFormsServersWrite() throws Exception {
        assertEquals(millis("2024-01-02T03:04:05Z"), change("I1", "2024-01-02T03:04:05Z").getUpdated().getTime());
        assertEquals(millis("2024-01-01T21:34:05Z"),
                change("I1", "2024-01-02T03:04:05.000+05:30").getUpdated().getTime());
        assertEquals(millis("2024-01-02T08:04:05Z"),
                change("I1", "2024-01-02T03:04:05.123456-05:00").getUpdated().getTime());
        // Gerrit 2.14's own form: UTC, no zone
        assertEquals(millis("2017-01-01T12:00:00Z"), change("I1", "2017-01-01 12:00:00.000000000").getUpdated().getTime());
        assertNull(change("I1", "yesterday").getUpdated());
        assertNull(change("I1", null).getUpdated());
    }

    @Test
    public void abbreviatedIdIsTheChangeIdAfterTheLastTilde() throws Exception {
        assertEquals("I89abcd", change("proj~master~I89abcdef0", null).getAbbreviatedId());
        assertEquals("proj~master~I89abcdef0", change("proj~master~I89abcdef0", null).getId());
        assertEquals("Iabc", change("Iabc", null).getAbbreviatedId());
    }
}
