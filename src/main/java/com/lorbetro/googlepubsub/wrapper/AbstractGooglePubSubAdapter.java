/*
 * Shared base for the Pub/Sub adapters: it holds the client, the project id and the JSON mappers,
 * builds "projects/..." resource paths, and turns a not-found lookup into a boolean. Subclasses
 * build their full names with getFullyQualifiedTopicName and check existence with hasObject.
 */
package com.lorbetro.googlepubsub.wrapper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.pubsub.Pubsub;
import com.google.api.services.pubsub.PubsubRequest;
import com.google.common.base.Preconditions;

import java.io.IOException;

public abstract class AbstractGooglePubSubAdapter {

    /**
     * Maps each kind of resource to the collection segment used in its path.
     */
    public static enum ResourceType {
        TOPIC("topics"),
        SUBSCRIPTION("subscriptions");

        private String collectionName;

        private ResourceType(String collectionName) {
            this.collectionName = collectionName;
        }

        public String getCollectionName() {
            return collectionName;
        }
    }

    protected final Pubsub pubsub;
    protected final String projectId;
    protected final JsonFactory jsonFactory;
    protected final ObjectMapper objectMapper;

    /**
     * Fields are assigned before the null checks run, so a null client or project id still ends in
     * a NullPointerException from the constructor.
     */
    public AbstractGooglePubSubAdapter(String projectId, Pubsub pubsub) {
        objectMapper = new ObjectMapper();
        this.projectId = projectId;
        jsonFactory = new JacksonFactory();
        this.pubsub = pubsub;
        Preconditions.checkNotNull(pubsub);
        Preconditions.checkNotNull(projectId);
    }

    /**
     * Plain formatting with no escaping: TOPIC, "p1", "orders" gives "projects/p1/topics/orders".
     */
    public String getFullyQualifiedResourceName(ResourceType resourceType, String project, String resource) {
        return String.format("projects/%s/%s/%s", project, resourceType.getCollectionName(), resource);
    }

    protected String getFullyQualifiedProjectId(String projectId) {
        return String.format("projects/%s", projectId);
    }

    /**
     * Always uses this adapter's own projectId, never another project.
     */
    protected String getFullyQualifiedTopicName(String topicName) {
        return getFullyQualifiedResourceName(AbstractGooglePubSubAdapter.ResourceType.TOPIC, projectId, topicName);
    }

    /**
     * Executes the request once; a non-null response means the object exists.
     */
    protected <T extends GenericJson> boolean hasObject(PubsubRequest<T> get) throws IOException {
        try {
            return get.execute() != null;
        } catch (GoogleJsonResponseException e) {
            // When having a status code of 404, we know that the object does
            // not exist
            if (e.getStatusCode() == HttpStatusCodes.STATUS_CODE_NOT_FOUND) {
                return false;
            }
            // Any status other than 404, such as 403, is rethrown instead of being read as
            // absence.
            throw e;
        }
    }
}
