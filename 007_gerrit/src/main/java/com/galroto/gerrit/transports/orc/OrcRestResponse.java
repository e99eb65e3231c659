package com.galroto.gerrit.transports.orc;

import com.google.common.base.MoreObjects;

/**
 * Error description of a failed Orchestrate REST call: the HTTP status and the message, either
 * read from the JSON body the server sent or built from the status line.
 */
class OrcRestResponse {
    public int status;
    public String message;

    OrcRestResponse(int status, String message) {
        this.status = status;
        this.message = message;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("status", status).add("message", message)
                .toString();
    }
}
