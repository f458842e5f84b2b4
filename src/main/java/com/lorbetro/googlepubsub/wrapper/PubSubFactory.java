/*
 * Builds a Pub/Sub client whose requests all pass through a RetryHttpInitializerWrapper built on
 * the given credential, with the application name set on the builder.
 */
package com.lorbetro.googlepubsub.wrapper;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.pubsub.Pubsub;
import com.lorbetro.google.wrapper.common.GoogleFactorySupport;
import com.lorbetro.google.wrapper.common.RetryHttpInitializerWrapper;

public class PubSubFactory {

    public static Pubsub createInstance(HttpTransport httpTransport, JsonFactory jsonFactory, Credential credential,
            String appName) {

        // The arguments are checked before anything is built.
        GoogleFactorySupport.checkParameters(httpTransport, jsonFactory, credential, appName);
        // The wrapper gets only the credential and becomes the initializer for every request.
        HttpRequestInitializer initializer = new RetryHttpInitializerWrapper(credential);
        Pubsub pubSubClient = new Pubsub.Builder(httpTransport, jsonFactory, initializer).setApplicationName(appName)
                .build();
        return pubSubClient;
    }
}
