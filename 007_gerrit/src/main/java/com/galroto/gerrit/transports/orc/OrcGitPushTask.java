/*
 * Dispatcher task that sends one OrcData item to the git-push queue, wrapped with an API version
 * and the source association key and serialized by the injected Gson.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.OrcEvent.QueueType;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrcGitPushTask extends RabbitMqDispatcher.Task {
    private static final Logger LOG =
            LoggerFactory.getLogger(OrcGitPushTask.class);

    private final Gson gson;
    private final OrcData data;

    @Inject
    OrcGitPushTask(Gson gson, @Assisted OrcData data) {
        this.gson = gson;
        this.data = data;
    }

    @Override
    String name() {
        // For OrcGitPushData this gives names such as "gitPushEvent(abc123)".
        return data.getDataDescription();
    }

    @Override
    String jsonPayload(String sak) {
        return gson.toJson(new Payload(sak, data));
    }

    @Override
    String queueName() {
        return QueueType.GIT_PUSH.getQueueName();
    }

    @Override
    Logger log() {
        return LOG;
    }

    private static class Payload {
        /**
         * Kept as an instance field because Gson skips static fields by default, and apiVersion
         * has to appear in the JSON; the annotation silences the warning about it.
         */
        @SuppressFBWarnings("SS_SHOULD_BE_STATIC")
        final String apiVersion = "1";
        final String sourceAssociationKey;
        final OrcData customData;

        public Payload(String sak, OrcData customData) {
            this.sourceAssociationKey = sak;
            this.customData = customData;
        }
    }

    interface Factory {
        OrcGitPushTask create(OrcData data);
    }
}
