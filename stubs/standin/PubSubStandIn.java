/*
 * A stand-in for Google Cloud Pub/Sub's REST API v1, for the tests and the example; not the service.
 * An HTTP server on a free loopback port that keeps topics, subscriptions and messages in memory and
 * serves only the calls that the adapters make. Any bearer token is accepted; pulled messages that
 * are not acknowledged stay outstanding and are never delivered again.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class PubSubStandIn {

    private static final Pattern PATH = Pattern
            .compile("/v1/(projects/[^/]+)/(topics|subscriptions)(?:/([^/:]+)(?::(\\w+))?)?");

    /** A subscription's resource, its waiting messages, and those pulled but not acknowledged by ackId. */
    public static class Subscription {
        final ObjectNode resource;
        public final Deque<ObjectNode> waiting = new ArrayDeque<ObjectNode>();
        public final Map<String, ObjectNode> outstanding = new LinkedHashMap<String, ObjectNode>();

        Subscription(ObjectNode resource) {
            this.resource = resource;
        }
    }

    /** An error answer in the service's JSON shape. */
    private static class Failure extends Exception {
        final int code;
        final String status;

        Failure(int code, String status, String message) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }

    public final Map<String, Subscription> subscriptions = new LinkedHashMap<String, Subscription>();

    private final Map<String, ObjectNode> topics = new HashMap<String, ObjectNode>();
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final HttpServer server;
    private int lastId;

    public PubSubStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** A transport that sends each request of the client to the same path on this server. */
    public HttpTransport transport() {
        InetSocketAddress address = server.getAddress();
        return new NetHttpTransport.Builder().setConnectionFactory(url -> (HttpURLConnection) new URL("http",
                address.getHostString(), address.getPort(), url.getFile()).openConnection()).build();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        JsonNode answer;
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ")) {
                throw new Failure(401, "UNAUTHENTICATED", "Request is missing a bearer token.");
            }
            InputStream body = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            Matcher matcher = PATH.matcher(path);
            if (!matcher.matches()) {
                throw new Failure(404, "NOT_FOUND", "No such call: " + path);
            }
            answer = answer(method, matcher, objectMapper.readTree(body));
        } catch (Failure failure) {
            code = failure.code;
            answer = objectMapper.createObjectNode().set("error", objectMapper.createObjectNode().put("code", code)
                    .put("message", failure.getMessage()).put("status", failure.status));
        }
        byte[] bytes = objectMapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonNode answer(String method, Matcher matcher, JsonNode request) throws Failure {
        String project = matcher.group(1);
        String collection = matcher.group(2);
        String name = project + "/" + collection + "/" + matcher.group(3);
        String call = method + " " + collection + (matcher.group(3) == null ? "" : "/name")
                + (matcher.group(4) == null ? "" : ":" + matcher.group(4));
        ObjectNode empty = objectMapper.createObjectNode();
        switch (call) {
        case "PUT topics/name":
            checkAbsent(topics, name);
            topics.put(name, empty.put("name", name));
            return empty;
        case "GET topics/name":
            return found(topics, name);
        case "DELETE topics/name":
            topics.remove(name, found(topics, name));
            return empty;
        case "POST topics/name:publish":
            found(topics, name);
            ArrayNode messageIds = empty.putArray("messageIds");
            for (JsonNode message : request.path("messages")) {
                String messageId = String.valueOf(++lastId);
                messageIds.add(messageId);
                for (Subscription subscription : subscriptions.values()) {
                    if (subscription.resource.path("topic").asText().equals(name)) {
                        // Delivered messages get a messageId here but no publishTime, which the
                        // Pub/Sub service sets on each message.
                        subscription.waiting.add(((ObjectNode) message.deepCopy()).put("messageId", messageId));
                    }
                }
            }
            return empty;
        case "PUT subscriptions/name":
            checkAbsent(subscriptions, name);
            String topic = request.path("topic").asText();
            found(topics, topic);
            // The stored resource holds only name and topic, so GET returns just these; the
            // Pub/Sub service also fills in fields such as ackDeadlineSeconds.
            subscriptions.put(name, new Subscription(empty.put("name", name).put("topic", topic)));
            return empty;
        case "GET subscriptions/name":
            return found(subscriptions, name).resource;
        case "DELETE subscriptions/name":
            subscriptions.remove(name, found(subscriptions, name));
            return empty;
        case "GET subscriptions":
            // Returns every subscription of the project in one answer and ignores pageSize and
            // pageToken, never giving a nextPageToken, unlike the service, which pages its
            // listing.
            for (Map.Entry<String, Subscription> entry : subscriptions.entrySet()) {
                if (entry.getKey().startsWith(project + "/")) {
                    empty.withArray("subscriptions").add(entry.getValue().resource);
                }
            }
            return empty;
        case "POST subscriptions/name:pull":
            Subscription pulled = found(subscriptions, name);
            for (int count = 0; count < request.path("maxMessages").asInt() && !pulled.waiting.isEmpty(); count++) {
                String ackId = "ack-" + ++lastId;
                ObjectNode message = pulled.waiting.poll();
                pulled.outstanding.put(ackId, message);
                empty.withArray("receivedMessages").addObject().put("ackId", ackId).set("message", message);
            }
            return empty;
        case "POST subscriptions/name:acknowledge":
            Subscription acknowledged = found(subscriptions, name);
            if (request.path("ackIds").size() == 0) {
                throw new Failure(400, "INVALID_ARGUMENT", "No ack ids specified.");
            }
            for (JsonNode ackId : request.path("ackIds")) {
                acknowledged.outstanding.remove(ackId.asText());
            }
            return empty;
        default:
            throw new Failure(404, "NOT_FOUND", "No such call: " + call);
        }
    }

    private static <V> V found(Map<String, V> resources, String name) throws Failure {
        V resource = resources.get(name);
        if (resource == null) {
            throw new Failure(404, "NOT_FOUND", "Resource not found (resource=" + name + ").");
        }
        return resource;
    }

    private static void checkAbsent(Map<String, ?> resources, String name) throws Failure {
        if (resources.containsKey(name)) {
            throw new Failure(409, "ALREADY_EXISTS", "Resource already exists in the project (resource=" + name + ").");
        }
    }
}
