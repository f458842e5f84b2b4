/*
 * Runs both adapters through a real Pubsub client from PubSubFactory against the in-memory HTTP
 * server of PubSubStandIn. Before each test a new server starts, a token-bearing client and
 * adapters for project p are built and topic orders is created. After each test the server stops,
 * so no state carries across tests. Results are checked through the adapters, and acknowledgement
 * by reading the server's outstanding map directly.
 */
package com.lorbetro.googlepubsub.wrapper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.pubsub.Pubsub;
import com.google.api.services.pubsub.model.Subscription;
import com.lorbetro.googlepubsub.wrapper.AbstractGooglePubSubAdapter.ResourceType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.PubSubStandIn;

/**
 * The adapters as the library joins them: a client from PubSubFactory, the stand-in in stubs/ as
 * the server.
 */
public class GooglePubSubAdaptersTest {

    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Collects each JSON value the adapters hand to a consumer, in arrival order; tests clear it
     * between phases.
     */
    private final List<JsonNode> consumed = new ArrayList<JsonNode>();
    private PubSubStandIn standIn;
    private Pubsub pubsub;
    private GooglePubSubTopicAdapter topicAdapter;
    private GooglePubSubSubscriptionAdapter subscriptionAdapter;

    @Before
    public void startStandIn() throws IOException {
        standIn = new PubSubStandIn();
        pubsub = createClient("token");
        topicAdapter = new GooglePubSubTopicAdapter(pubsub, "p");
        subscriptionAdapter = new GooglePubSubSubscriptionAdapter(pubsub, "p");
        topicAdapter.createTopic("orders");
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    @Test
    public void topicsAreCreatedCheckedAndDeleted() throws IOException {
        assertEquals("projects/p/topics/news", topicAdapter.createTopic("news").getName());
        assertTrue(topicAdapter.topicExists("news"));
        assertFalse(topicAdapter.topicExists("unknown"));
        // Creating news a second time hits the server's existence check, which answers 409.
        assertStatus(409, () -> topicAdapter.createTopic("news"));
        topicAdapter.deleteTopic("news");
        assertFalse(topicAdapter.topicExists("news"));
        // A credential with a null access token sends no bearer token, and the server rejects that
        // with 401 before it looks at the path.
        GooglePubSubTopicAdapter withoutToken = new GooglePubSubTopicAdapter(createClient(null), "p");
        assertStatus(401, () -> withoutToken.topicExists("orders"));
    }

    @Test
    public void publishedMessagesReachTheConsumerAsJson() throws IOException {
        String subscriptionName = subscriptionAdapter.createSubscription("orders").getName();
        Map<String, Object> order = new HashMap<String, Object>();
        order.put("item", "tea");
        order.put("count", 2);
        topicAdapter.publishMessage("orders", order);
        topicAdapter.publishRawMessage("orders", "[1,\"two\"]".getBytes(UTF_8));
        subscriptionAdapter.pullMessages(subscriptionName, 2, consumed::add);
        // The map arrives as the JSON object Jackson makes from it, and the raw bytes as the
        // parsed array, in publish order.
        assertEquals(Arrays.asList(objectMapper.valueToTree(order), objectMapper.readTree("[1,\"two\"]")), consumed);

        consumed.clear();
        publishNumbers(6);
        topicAdapter.publishRawMessage("orders", "not json".getBytes(UTF_8));
        publishNumbers(7);
        // Built with 10 as the batch size; the assertions below expect its single round to take 6,
        // the text that is not JSON and 7 together.
        GooglePubSubSubscriptionAdapter batchAdapter = new GooglePubSubSubscriptionAdapter("p", pubsub, 10);
        // Parsing fails on the text that is not JSON, so 6 is consumed, 7 never is, and one of the
        // three pulled messages is left unacknowledged on the server.
        assertThrows(IOException.class, () -> batchAdapter.pullMessages(subscriptionName, 1, consumed::add));
        assertEquals(Arrays.asList(objectMapper.valueToTree(6)), consumed);
        assertEquals(1, standIn.subscriptions.get(subscriptionName).outstanding.size());

        publishNumbers(8, 9);
        // The consumer throws on 9; that exception reaches the caller unchanged, and the assertion
        // below expects one more unacknowledged message, raising the count from 1 to 2.
        assertThrows(IllegalStateException.class, () -> batchAdapter.pullMessages(subscriptionName, 1, node -> {
            if (node.asInt() == 9) {
                throw new IllegalStateException();
            }
        }));
        assertEquals(2, standIn.subscriptions.get(subscriptionName).outstanding.size());
    }

    @Test
    public void subscriptionsAreCreatedCheckedListedAndDeleted() throws IOException {
        String first = subscriptionAdapter.createSubscription("orders").getName();
        String second = subscriptionAdapter.createSubscription("orders").getName();
        // Generated names are subscription_ plus the topic and 36 hex digits or dashes, the length
        // of a UUID in its usual text form, so two creations differ.
        assertTrue(first, first.matches("projects/p/subscriptions/subscription_orders_[0-9a-f-]{36}"));
        assertNotEquals(first, second);
        // The topic missing does not exist in project p, so the server refuses the subscription
        // with 404.
        assertStatus(404, () -> subscriptionAdapter.createSubscription("missing", "projects/p/subscriptions/s"));
        assertEquals("projects/p/topics/orders", subscriptionAdapter.getSubscription(first).getTopic());
        assertStatus(404, () -> subscriptionAdapter.getSubscription("projects/p/subscriptions/missing"));
        // Project other gets its own topic and subscription, which the listing for project p must
        // leave out.
        new GooglePubSubTopicAdapter(pubsub, "other").createTopic("orders");
        new GooglePubSubSubscriptionAdapter(pubsub, "other").createSubscription("orders");

        List<String> listed = new ArrayList<String>();
        for (Subscription subscription : subscriptionAdapter.listSubscriptions().getSubscriptions()) {
            listed.add(subscription.getName());
        }
        // The server keeps subscriptions in insertion order, so the list shows first and then
        // second.
        assertEquals(Arrays.asList(first, second), listed);
        assertTrue(subscriptionAdapter.hasSubscription(first));
        subscriptionAdapter.deleteSubscription(first);
        assertFalse(subscriptionAdapter.hasSubscription(first));
    }

    @Test
    public void eachRoundPullsUpToTheBatchSizeAndAcknowledgesIt() throws IOException {
        String subscriptionName = subscriptionAdapter.createSubscription("orders").getName();
        publishNumbers(0, 1, 2);
        // With batch size 10 a single round takes all three messages and acknowledges them,
        // leaving nothing outstanding.
        new GooglePubSubSubscriptionAdapter("p", pubsub, 10).pullMessages(subscriptionName, 1, consumed::add);
        assertEquals(Arrays.asList(objectMapper.valueToTree(0), objectMapper.valueToTree(1),
                objectMapper.valueToTree(2)), consumed);
        assertTrue(standIn.subscriptions.get(subscriptionName).outstanding.isEmpty());

        consumed.clear();
        publishNumbers(3, 4, 5);
        // The adapter from the two-argument constructor yields 3 and 4 in two rounds; 5 stays
        // waiting on the server.
        subscriptionAdapter.pullMessages(subscriptionName, 2, consumed::add);
        assertEquals(Arrays.asList(objectMapper.valueToTree(3), objectMapper.valueToTree(4)), consumed);

        consumed.clear();
        // The server copies a message only into subscriptions that already exist when it is
        // published, so this new subscription holds nothing, not even 5, and the consumer is never
        // called.
        String emptySubscriptionName = subscriptionAdapter.createSubscription("orders").getName();
        subscriptionAdapter.pullMessages(emptySubscriptionName, 1, consumed::add);
        assertTrue(consumed.isEmpty());
    }

    @Test
    public void resourceNamesAreQualifiedWithTheProject() {
        // The project passed here, q, takes the place of the adapter's own project p.
        assertEquals("projects/q/topics/t", topicAdapter.getFullyQualifiedResourceName(ResourceType.TOPIC, "q", "t"));
        assertEquals("projects/q/subscriptions/s",
                topicAdapter.getFullyQualifiedResourceName(ResourceType.SUBSCRIPTION, "q", "s"));
        assertEquals("projects/p/subscriptions/s", subscriptionAdapter.createFullyQualifiedSubscriptionName("s"));
    }

    private Pubsub createClient(String accessToken) {
        Credential credential = new Credential(BearerToken.authorizationHeaderAccessMethod())
                .setAccessToken(accessToken);
        // standIn.transport() sends each request to the loopback server instead of the public
        // endpoint.
        return PubSubFactory.createInstance(standIn.transport(), new JacksonFactory(), credential, "test");
    }

    private void publishNumbers(int... numbers) throws IOException {
        for (int number : numbers) {
            topicAdapter.publishRawMessage("orders", String.valueOf(number).getBytes(UTF_8));
        }
    }

    /**
     * Passes only if the call throws GoogleJsonResponseException, and then compares its HTTP
     * status.
     */
    private static void assertStatus(int statusCode, ThrowingRunnable call) {
        assertEquals(statusCode, assertThrows(GoogleJsonResponseException.class, call).getStatusCode());
    }
}
