/*
 * Contract for events that can be sent to ORC. Each one supplies an optional payload, the queue
 * type it belongs to and the project name it concerns.
 */
package com.galroto.gerrit.events;

import com.galroto.gerrit.transports.orc.OrcData;
import com.google.common.base.Optional;

public interface OrcEvent {

    /**
     * Each constant pairs a source type label with a queue name. Patch-set events in this package
     * report REVIEW.
     */
    enum QueueType {
        REVIEW("Review", "orchestrate.reviews"),
        GIT_PUSH("XDS", "orchestrate.custom");

        private final String sourceType;
        private final String queueName;

        QueueType(String sourceType, String queueName) {
            this.sourceType = sourceType;
            this.queueName = queueName;
        }

        public String getSourceType() {
            return sourceType;
        }

        public String getQueueName() {
            return queueName;
        }
    }

    Optional<OrcData> getOrcData();

    QueueType getQueueType();

    String getProjectName();
}
