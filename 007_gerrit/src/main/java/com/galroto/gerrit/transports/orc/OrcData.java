package com.galroto.gerrit.transports.orc;

/**
 * Interface for marking classes with data sent to Orchestrate via
 * RabbitMQ using RabbitMqDispatcher.
 */
public interface OrcData {
    /**
     * A short string to describe data instance.
     */
    public String getDataDescription();
}
