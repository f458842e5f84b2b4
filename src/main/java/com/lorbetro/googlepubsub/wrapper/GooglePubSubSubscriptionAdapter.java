package com.lorbetro.googlepubsub.wrapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.api.services.pubsub.Pubsub;
import com.google.api.services.pubsub.PubsubRequest;
import com.google.api.services.pubsub.model.AcknowledgeRequest;
import com.google.api.services.pubsub.model.Empty;
import com.google.api.services.pubsub.model.ListSubscriptionsResponse;
import com.google.api.services.pubsub.model.PubsubMessage;
import com.google.api.services.pubsub.model.PullRequest;
import com.google.api.services.pubsub.model.PullResponse;
import com.google.api.services.pubsub.model.ReceivedMessage;
import com.google.api.services.pubsub.model.Subscription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * batchSize is the maxMessages of each pull, so it caps the messages per round, not the total.
 */
public class GooglePubSubSubscriptionAdapter extends AbstractGooglePubSubAdapter {
    public static final int DEFAULT_BATCH_SIZE = 1;

    private int batchSize = DEFAULT_BATCH_SIZE;

    /**
     * Create an adapter with a batch size of {@value #DEFAULT_BATCH_SIZE}
     *
     * @param pubsub
     * @param projectId
     */
    public GooglePubSubSubscriptionAdapter(Pubsub pubsub, String projectId) {
        super(projectId, pubsub);
    }

    /**
     * The batch size is not checked here and goes into every PullRequest as given.
     */
    public GooglePubSubSubscriptionAdapter(String projectId, Pubsub pubsub, int batchSize) {
        super(projectId, pubsub);
        this.batchSize = batchSize;
    }

    /**
     * Create a subscription for a given topic with a random subscription name
     *
     * @param topicName
     * @return
     * @throws IOException
     */
    public Subscription createSubscription(String topicName) throws IOException {
        // Create a subscription
        String fullyQualifiedSubscriptionName = getFullyQualifiedSubscriptionName(topicName);
        // The name holds a fresh UUID, so each call creates a new subscription and never reuses
        // one.
        return createSubscription(topicName, fullyQualifiedSubscriptionName);
    }

    /**
     * Create a subscription for a given topic
     *
     * @param topicName
     * @param fullyQualifiedSubscriptionName
     * @return
     * @throws IOException
     */
    public Subscription createSubscription(String topicName, String fullyQualifiedSubscriptionName) throws IOException {
        // Only the topic is qualified here, with this adapter's projectId. The subscription name
        // must already be fully qualified.
        String fullyQualifiedTopicName = getFullyQualifiedTopicName(topicName);
        Subscription subscription = new Subscription().setTopic(fullyQualifiedTopicName);
        subscription = pubsub.projects().subscriptions().create(fullyQualifiedSubscriptionName, subscription)
                .execute();
        return subscription;
    }

    /**
     * Delete a subscription
     *
     * @param subscriptionName
     *            the fully qualified name of the subscription
     *
     * @return {@link Empty} returns {@link Empty} if the delete was successful
     * @throws IOException
     */
    public Empty deleteSubscription(String subscriptionName) throws IOException {
        return pubsub.projects().subscriptions().delete(subscriptionName).execute();
    }

    public ListSubscriptionsResponse listSubscriptions() throws IOException {
        String fullyQualifiedProjectId = getFullyQualifiedProjectId(projectId);
        return pubsub.projects().subscriptions().list(fullyQualifiedProjectId).execute();
    }

    public Subscription getSubscription(String subscriptionName) throws IOException {
        return pubsub.projects().subscriptions().get(subscriptionName).execute();
    }

    /**
     * subscriptionName must be fully qualified. A missing subscription gives false; other errors
     * throw.
     */
    public boolean hasSubscription(String subscriptionName) throws IOException {
        PubsubRequest<Subscription> get = pubsub.projects().subscriptions().get(subscriptionName);
        return hasObject(get);
    }

    /**
     * Pull messages in batches, pass their JSON bodies to the consumer and
     * acknowledge them. A negative maximum keeps pulling without end.
     *
     * @param subscriptionName
     * @param maxProcessedMessages
     * @param jsonNodeConsumer
     * @throws IOException
     */
    public void pullMessages(String subscriptionName, int maxProcessedMessages, JsonNodeConsumer jsonNodeConsumer)
            throws IOException {
        // Create a pull request
        PullRequest pullRequest = new PullRequest().setReturnImmediately(false).setMaxMessages(batchSize);
        // This counts pull rounds, not messages. With maxProcessedMessages 3 and batchSize 10
        // there are at most 3 pulls and up to 30 messages. With 0 or 1 there is exactly one pull.
        int counter = 0;
        boolean alwaysActive = maxProcessedMessages < 0;
        do {
            // Because returnImmediately is false, each pull may wait on the server for messages.
            PullResponse pullResponse = pubsub.projects().subscriptions().pull(subscriptionName, pullRequest)
                    .execute();

            // An Ack set is returned in the response, acknowledge them
            List<String> ackIds = new ArrayList<String>(batchSize);
            List<ReceivedMessage> receivedMessages = pullResponse.getReceivedMessages();
            // A pull with no messages gives a null list. Nothing is acknowledged, but the round
            // still counts.
            if (receivedMessages != null) {
                try {
                    for (ReceivedMessage receivedMessage : receivedMessages) {

                        PubsubMessage pubsubMessage = receivedMessage.getMessage();
                        // If object not sent, then ack it
                        if (pubsubMessage != null && pubsubMessage.decodeData() != null) {
                            // Process the items in the message

                            JsonNode object;
                            try {
                                object = parseJson(pubsubMessage);
                            } catch (IOException e) {
                                // A body that is not JSON is acknowledged too, or it would fail every
                                // later pull.
                                ackIds.add(receivedMessage.getAckId());
                                throw e;
                            }
                            jsonNodeConsumer.consume(object);
                        }
                        // Every handled message is acknowledged, including those with no data that
                        // skipped the consumer.
                        ackIds.add(receivedMessage.getAckId());
                    }
                } finally {
                    // There is one acknowledge call per batch, made after its messages were handled
                    // or when one failed, so that those handled before it are not delivered again.
                    if (!ackIds.isEmpty()) {
                        // Acknowledge what we received...
                        AcknowledgeRequest ackRequest = new AcknowledgeRequest();
                        ackRequest.setAckIds(ackIds);
                        pubsub.projects().subscriptions().acknowledge(subscriptionName, ackRequest).execute();
                    }
                }
            }
        } while (alwaysActive || maxProcessedMessages > ++counter);
    }

    public JsonNode parseJson(PubsubMessage pubsubMessage) throws IOException {
        // decodeData gives the payload bytes, which are read as JSON; invalid JSON throws
        // IOException.
        return objectMapper.readTree(pubsubMessage.decodeData());
    }

    protected String getFullyQualifiedSubscriptionName(String topicName) {
        // For example, topic "orders" in project "p" gives
        // "projects/p/subscriptions/subscription_orders_" followed by a random UUID.
        String subscriptionName = String.format("subscription_%s_%s", topicName, UUID.randomUUID().toString());
        return createFullyQualifiedSubscriptionName(subscriptionName);
    }

    public String createFullyQualifiedSubscriptionName(String subscriptionName) {
        return getFullyQualifiedResourceName(AbstractGooglePubSubAdapter.ResourceType.SUBSCRIPTION, projectId,
                subscriptionName);
    }

}
