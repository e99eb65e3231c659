/*
 * Checks how GerritChange turns the updated text of an EGerrit ChangeInfo into a Date.
 */
package com.galroto.gerrit.egerrit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import java.time.Instant;

import org.eclipse.egerrit.core.rest.ChangeInfo;
import org.junit.Test;

/**
 * EGerrit's changes as the tree shows them: Gerrit's UTC update time.
 */
public class GerritChangeTest {

    private static GerritChange change(String updated) {
        // Builds the ChangeInfo with Gson from JSON, leaving the updated member out entirely when
        // the argument is null.
        return new GerritChange(new Gson().fromJson("{\"change_id\":\"I0123456789abcdef\",\"_number\":7"
                + (updated == null ? "" : ",\"updated\":\"" + updated + "\"") + "}", ChangeInfo.class));
    }

    @Test
    public void updateTimeIsGerritsUtcTime() {
        // Gerrit's space-separated nanosecond form is read as UTC, so 03:04:05 gives the same
        // epoch milliseconds as 03:04:05Z.
        assertEquals(Instant.parse("2024-01-02T03:04:05Z").toEpochMilli(),
                change("2024-01-02 03:04:05.000000000").getUpdated().getTime());
        // Text that does not parse yields null rather than an exception.
        assertNull(change("soon").getUpdated());
    }
}
