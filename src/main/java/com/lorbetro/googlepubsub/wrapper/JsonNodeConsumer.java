package com.lorbetro.googlepubsub.wrapper;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Called once per message with data, synchronously, before that message's batch is acknowledged.
 */
public interface JsonNodeConsumer {
    /**
     * When the message has a body that is valid JSON
     *
     * @param jsonMessage
     *            message that is passed in the pubsub
     */
    void consume(JsonNode jsonMessage);
}
