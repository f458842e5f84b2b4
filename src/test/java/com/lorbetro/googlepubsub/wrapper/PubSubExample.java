/*
 * Builds a client for a freshly started PubSubStandIn server, creates topic greetings and one
 * subscription to it in example-project, then publishes and pulls; the finally block stops the
 * server even when a call throws.
 */
package com.lorbetro.googlepubsub.wrapper;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.pubsub.Pubsub;

import java.io.IOException;
import java.util.Collections;

import standin.PubSubStandIn;

/**
 * Starts the Pub/Sub stand-in, publishes each command-line argument in a map, pulls the messages
 * and prints each JSON that the consumer gets.
 */
public class PubSubExample {

    public static void main(String[] arguments) throws IOException {
        PubSubStandIn standIn = new PubSubStandIn();
        try {
            Credential credential = new Credential(BearerToken.authorizationHeaderAccessMethod())
                    .setAccessToken("example-token");
            Pubsub pubsub = PubSubFactory.createInstance(standIn.transport(), new JacksonFactory(), credential,
                    "example");
            GooglePubSubTopicAdapter topicAdapter = new GooglePubSubTopicAdapter(pubsub, "example-project");
            GooglePubSubSubscriptionAdapter subscriptionAdapter = new GooglePubSubSubscriptionAdapter(pubsub,
                    "example-project");
            topicAdapter.createTopic("greetings");
            // The subscription is made before publishing because the server copies each message
            // only into subscriptions that already exist.
            String subscriptionName = subscriptionAdapter.createSubscription("greetings").getName();
            for (String argument : arguments) {
                topicAdapter.publishMessage("greetings", Collections.<String, Object>singletonMap("text", argument));
            }
            // With no arguments nothing is published and zero is passed as the count.
            subscriptionAdapter.pullMessages(subscriptionName, arguments.length, System.out::println);
        } finally {
            standIn.stop();
        }
    }
}
