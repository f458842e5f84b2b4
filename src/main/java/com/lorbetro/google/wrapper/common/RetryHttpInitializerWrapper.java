/*
 * Gives each request the client builds its authorization and its retry handlers; since initialize
 * runs once per request, every request starts with back-off state of its own.
 */
package com.lorbetro.google.wrapper.common;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.util.ExponentialBackOff;

import java.io.IOException;

/**
 * Initialises every request with the credential, and retries server errors (5xx) and I/O failures
 * with exponential back-off.
 */
public class RetryHttpInitializerWrapper implements HttpRequestInitializer {

    private final Credential credential;

    public RetryHttpInitializerWrapper(Credential credential) {
        this.credential = credential;
    }

    @Override
    public void initialize(HttpRequest request) throws IOException {
        // Sets the Authorization header and lets a 401 refresh the credential.
        credential.initialize(request);
        final HttpUnsuccessfulResponseHandler backOffHandler = new HttpBackOffUnsuccessfulResponseHandler(
                new ExponentialBackOff());
        // The credential's handler is asked first and, when it returns true, the || skips the
        // back-off handler; only responses the credential declines reach back-off, so no response
        // is retried by both.
        request.setUnsuccessfulResponseHandler((unsuccessfulRequest, response, supportsRetry) -> credential
                .handleResponse(unsuccessfulRequest, response, supportsRetry)
                || backOffHandler.handleResponse(unsuccessfulRequest, response, supportsRetry));
        // I/O failures use a second ExponentialBackOff, separate from the one for error responses,
        // so each kind keeps its own retry count.
        request.setIOExceptionHandler(new HttpBackOffIOExceptionHandler(new ExponentialBackOff()));
    }
}
