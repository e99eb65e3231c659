/*
 * Maps an orc source to the RabbitMQ configuration used to publish to it. The queue type and
 * project name are fixed when the transformer is created and shared by every conversion. The
 * server, credentials, association key and id come from each source.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.OrcEvent;
import com.google.common.base.Function;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class OrcSourceToRabbitMqConfigTransformer implements Function<OrcSources.OrcSource, OrcRabbitMqConfig> {

    /**
     * Assisted-inject factory: both constructor values come from the caller, so one transformer
     * serves one queue type and one project.
     */
    interface Factory {
        OrcSourceToRabbitMqConfigTransformer create(OrcEvent.QueueType queueType, String projectName);
    }

    private final OrcEvent.QueueType queueType;
    private final String projectName;

    @Inject
    OrcSourceToRabbitMqConfigTransformer(@Assisted OrcEvent.QueueType queueType, @Assisted String projectName) {
        this.queueType = queueType;
        this.projectName = projectName;
    }

    @Override
    public OrcRabbitMqConfig apply(OrcSources.OrcSource input) {
        OrcRabbitMqConfig.Builder builder = new OrcRabbitMqConfig.Builder();
        return builder.withQueueType(queueType)
                .withProjectName(projectName)
                .withUser(input.queueUsername)
                .withPass(input.queuePassword)
                .withServer(input.queueServer)
                .withSak(input.sourceAssociationKey)
                .withSourceId(input.id)
                .build();
    }
}
