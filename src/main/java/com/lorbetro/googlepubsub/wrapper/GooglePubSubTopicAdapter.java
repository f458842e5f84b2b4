/*
 * Manages topics in the adapter's project and publishes messages to them. Each method expands a
 * short topic name to its full path and runs one blocking request, so failures reach the caller as
 * IOException. publishMessage turns a map into JSON bytes with Jackson and hands them to
 * publishRawMessage, which sends them as one message.
 */
package com.lorbetro.googlepubsub.wrapper;

import com.google.api.services.pubsub.Pubsub;
import com.google.api.services.pubsub.model.Empty;
import com.google.api.services.pubsub.model.PublishRequest;
import com.google.api.services.pubsub.model.PublishResponse;
import com.google.api.services.pubsub.model.PubsubMessage;
import com.google.api.services.pubsub.model.Topic;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class GooglePubSubTopicAdapter extends AbstractGooglePubSubAdapter {

    public GooglePubSubTopicAdapter(Pubsub pubsub, String projectId) {
        super(projectId, pubsub);
    }

    /**
     * The body is an empty Topic because the name is carried by the path.
     */
    public Topic createTopic(String topicName) throws IOException {
        String fullyQualifiedResourceName = getFullyQualifiedTopicName(topicName);
        Topic topic = pubsub.projects().topics().create(fullyQualifiedResourceName, new Topic()).execute();
        return topic;
    }

    public Empty deleteTopic(String topicName) throws IOException {
        String fullyQualifiedResourceName = getFullyQualifiedTopicName(topicName);

        return pubsub.projects().topics().delete(fullyQualifiedResourceName).execute();
    }

    /**
     * Returns false only when the lookup gets a 404; other errors propagate.
     */
    public boolean topicExists(String topicName) throws IOException {
        String fullyQualifiedResourceName = getFullyQualifiedTopicName(topicName);
        Pubsub.Projects.Topics.Get get = pubsub.projects().topics().get(fullyQualifiedResourceName);
        return hasObject(get);
    }

    /**
     * A map such as {"id": 7} becomes the bytes of {"id":7}, which the subscription side reads
     * back with readTree.
     */
    public PublishResponse publishMessage(String topicName, Map<String, Object> valueMap) throws IOException {
        byte[] data = objectMapper.writeValueAsBytes(valueMap);
        return publishRawMessage(topicName, data);
    }

    public PublishResponse publishRawMessage(String topicName, byte[] data) throws IOException {
        String fullyQualifiedResourceName = getFullyQualifiedTopicName(topicName);

        // Publish to a topic
        PubsubMessage pubsubMessage = new PubsubMessage();
        // The bytes are stored base64-encoded, as the JSON API carries message data.
        pubsubMessage.encodeData(data);

        // Each request holds exactly one message, so the response lists one message id.
        List<PubsubMessage> messages = ImmutableList.of(pubsubMessage);
        PublishRequest publishRequest = new PublishRequest();
        publishRequest.setMessages(messages);
        PublishResponse publishResponse = pubsub.projects().topics().publish(fullyQualifiedResourceName, publishRequest)
                .execute();
        return publishResponse;
    }

}
