/*
 * Packages one OrcData item as a RabbitMQ dispatcher task bound for the review queue. The
 * dispatcher supplies the source association key when it asks for the JSON body, and Gson
 * serializes a Payload that wraps that key with the data. The task's name comes from the data's
 * own description.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.OrcEvent;
import com.google.common.base.MoreObjects;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OrcReviewTask extends RabbitMqDispatcher.Task {

    private static final Logger LOG = LoggerFactory.getLogger(OrcReviewTask.class);
    private final Gson gson;
    private final OrcData data;

    interface Factory {
        OrcReviewTask create(OrcData data);
    }

    @Inject
    OrcReviewTask(Gson gson, @Assisted OrcData data) {
        this.gson = gson;
        this.data = data;
    }

    @Override
    String jsonPayload(String sak) {
        // The body is built on each call from the key passed in, so the same task can be
        // serialized for different keys.
        return gson.toJson(new Payload(sak, data));
    }

    @Override
    public String name() {
        return data.getDataDescription();
    }

    @Override
    String queueName() {
        return OrcEvent.QueueType.REVIEW.getQueueName();
    }

    @Override
    Logger log() {
        return LOG;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", name()).add("data", data).toString();
    }

    /**
     * Gson writes the field names as they are, giving JSON keys apiVersion, sourceAssociationKey
     * and requestData. apiVersion is an instance field set to "1", so Gson includes it in every
     * body.
     */
    private static class Payload {
        @SuppressFBWarnings("SS_SHOULD_BE_STATIC")
        final String apiVersion = "1";
        final String sourceAssociationKey;
        final OrcData requestData;

        public Payload(String sak, OrcData requestData) {
            this.requestData = requestData;
            this.sourceAssociationKey = sak;
        }
    }
}
