package com.lorbetro.google.wrapper.common;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.common.base.Preconditions;

/**
 * Checks shared by the factories that build Google API clients.
 */
public final class GoogleFactorySupport {

    private GoogleFactorySupport() {
    }

    /**
     * Throws a NullPointerException naming the first argument that is null, so that no client is
     * built from it.
     */
    public static void checkParameters(HttpTransport httpTransport, JsonFactory jsonFactory, Credential credential,
            String appName) {
        Preconditions.checkNotNull(httpTransport, "httpTransport");
        Preconditions.checkNotNull(jsonFactory, "jsonFactory");
        Preconditions.checkNotNull(credential, "credential");
        Preconditions.checkNotNull(appName, "appName");
    }
}
