/*
 * Tests the client PubSubFactory builds against MockHttpTransport, with no server at all: one test
 * makes the first request answer 503 and records every Authorization header, the other passes each
 * null argument in turn and expects NullPointerException.
 */
package com.lorbetro.googlepubsub.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.pubsub.Pubsub;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PubSubFactoryTest {

    @Test
    public void clientSendsTheCredentialAndRetriesServerErrors() throws Exception {
        // Gets one entry per HTTP attempt, so its size counts attempts as well as recording the
        // headers.
        final List<String> authorizations = new ArrayList<String>();
        MockHttpTransport transport = new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildRequest(String method, String url) {
                return new MockLowLevelHttpRequest(url) {
                    @Override
                    public LowLevelHttpResponse execute() {
                        authorizations.add(getFirstHeaderValue("Authorization"));
                        MockLowLevelHttpResponse response = new MockLowLevelHttpResponse();
                        // Only the first attempt fails with 503; every later one returns a topic
                        // named t as JSON.
                        return authorizations.size() == 1 ? response.setStatusCode(503)
                                : response.setContentType("application/json").setContent("{\"name\":\"t\"}");
                    }
                };
            }
        };
        Credential credential = new Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken("token");
        Pubsub pubsub = PubSubFactory.createInstance(transport, new JacksonFactory(), credential, "test");

        // This true needs the 503 to be retried and the second answer to be read as the topic.
        assertTrue(new GooglePubSubTopicAdapter(pubsub, "p").topicExists("t"));
        // Two entries mean exactly one retry, and the retry carries the same header, built as
        // Bearer followed by the access token.
        assertEquals(Arrays.asList("Bearer token", "Bearer token"), authorizations);
    }

    @Test
    public void nullArgumentThrowsBeforeAnyClientIsBuilt() {
        final JsonFactory jsonFactory = new JacksonFactory();
        final Credential credential = new Credential(BearerToken.authorizationHeaderAccessMethod());
        final MockHttpTransport transport = new MockHttpTransport();
        // Each call leaves exactly one of the four arguments null, so every check is reached on
        // its own.
        assertThrows(NullPointerException.class,
                () -> PubSubFactory.createInstance(null, jsonFactory, credential, "a"));
        assertThrows(NullPointerException.class,
                () -> PubSubFactory.createInstance(transport, null, credential, "a"));
        assertThrows(NullPointerException.class,
                () -> PubSubFactory.createInstance(transport, jsonFactory, null, "a"));
        assertThrows(NullPointerException.class,
                () -> PubSubFactory.createInstance(transport, jsonFactory, credential, null));
    }
}
