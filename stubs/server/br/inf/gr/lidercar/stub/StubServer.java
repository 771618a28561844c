// Stand-in for the vehicle-tracking server (none runs here): see README, "Stand-ins".
// It answers only the calls the app makes, from its in-memory state: users, devices, positions,
// stops, events, command types, the commands it was sent and device photos. The state comes from a
// JSON file like stubs/sample-state.json, where a time may be written "now-<minutes>m", or through
// the methods below; every change reaches the open sockets. It listens on 127.0.0.1.
package br.inf.gr.lidercar.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class StubServer extends Dispatcher {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern RELATIVE_TIME = Pattern.compile("now-(\\d+)m");
    private static final Pattern SESSION_COOKIE = Pattern.compile("JSESSIONID=([\\w-]+)");

    private MockWebServer server = new MockWebServer();
    private final ObjectNode state;
    private final Map<String, JsonNode> sessions = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();

    public StubServer(ObjectNode state) {
        this.state = state;
        for (String list : new String[]{"users", "devices", "positions", "stops", "events", "commandTypes", "commands"}) {
            if (!state.has(list)) {
                state.putArray(list);
            }
        }
        resolveTimes(state);
    }

    public static StubServer load(File file) throws IOException {
        return new StubServer((ObjectNode) MAPPER.readTree(file));
    }

    /** Starts on the port, or on a free one for 0. */
    public void start(int port) throws IOException {
        InetAddress address = InetAddress.getByName("127.0.0.1");
        if (port == 0) {
            try (ServerSocket free = new ServerSocket(0, 1, address)) {
                port = free.getLocalPort();
            }
        }
        server.setDispatcher(this);
        // on a given port MockWebServer reuses the address, so restart can bind it again at once
        server.start(address, port);
    }

    /** The address the app signs in to, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public synchronized ObjectNode user(long id) {
        return find("users", "id", id);
    }

    public synchronized ObjectNode device(long id) {
        return find("devices", "id", id);
    }

    /** The commands the app sent, oldest first. */
    public synchronized List<JsonNode> commands() {
        List<JsonNode> commands = new ArrayList<>();
        state.get("commands").forEach(commands::add);
        return commands;
    }

    public synchronized void putPhoto(String name, byte[] image) {
        photos.put(name, image);
    }

    /** Adds a device and tells the open sockets. */
    public void putDevice(ObjectNode device) {
        synchronized (this) {
            ((ArrayNode) state.get("devices")).add(device);
        }
        broadcast();
    }

    /** Adds a position as its device's latest and tells the open sockets. */
    public void addPosition(ObjectNode position) {
        synchronized (this) {
            resolveTimes(position);
            ArrayNode positions = (ArrayNode) state.get("positions");
            long id = 1;
            for (JsonNode old : positions) {
                id = Math.max(id, old.get("id").asLong() + 1);
            }
            position.put("id", id);
            positions.add(position);
            ObjectNode device = device(position.get("deviceId").asLong());
            device.put("positionId", id);
            device.set("lastUpdate", position.get("fixTime"));
        }
        broadcast();
    }

    /** Drops every open connection, as a restart does; the state and the sessions stay. */
    public void restart() throws IOException {
        int port = server.getPort();
        server.shutdown();
        sockets.clear();
        server = new MockWebServer();
        start(port);
    }

    public int openSockets() {
        return sockets.size();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        try {
            if (path.startsWith("/photos/devices/")) {
                byte[] photo = photos.get(url.pathSegments().get(2));
                return photo == null ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(photo));
            }
            if (path.equals("/api/session") && request.getMethod().equals("POST")) {
                HttpUrl form = HttpUrl.get("http://form/?" + request.getBody().readUtf8());
                ObjectNode user = signIn(form.queryParameter("email"), form.queryParameter("password"));
                if (user == null) {
                    return new MockResponse().setResponseCode(401);
                }
                String session = UUID.randomUUID().toString();
                sessions.put(session, user);
                return json(withoutPassword(user)).setHeader("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
            }
            JsonNode user = signedIn(request);
            if (user == null) {
                return new MockResponse().setResponseCode(401);
            }
            switch (request.getMethod() + " " + path) {
                case "GET /api/socket":
                    return new MockResponse().withWebSocketUpgrade(new SocketListener());
                case "GET /api/devices":
                    return json(state.get("devices"));
                case "GET /api/positions":
                    return json(url.queryParameter("id") != null
                            ? list("positions", "id", Long.parseLong(url.queryParameter("id")))
                            : latestPositions());
                // Every existing device gets the same stored commandTypes list here, whereas the
                // real server lists the types that its device's protocol supports.
                case "GET /api/commands/types":
                    return device(Long.parseLong(url.queryParameter("deviceId"))) == null
                            ? new MockResponse().setResponseCode(404) : json(state.get("commandTypes"));
                case "POST /api/commands/send":
                    return sendCommand((ObjectNode) MAPPER.readTree(request.getBody().readUtf8()));
                // Stops come from the stored stops list filtered by start time, not computed from
                // the device's positions as the real server's report does.
                case "GET /api/reports/stops":
                    return json(inPeriod(list("stops", "deviceId", Long.parseLong(url.queryParameter("deviceId"))),
                            "startTime", url.queryParameter("from"), url.queryParameter("to")));
                case "GET /api/reports/events":
                    ArrayNode events = MAPPER.createArrayNode();
                    for (String deviceId : url.queryParameterValues("deviceId")) {
                        events.addAll(list("events", "deviceId", Long.parseLong(deviceId)));
                    }
                    return json(inPeriod(events, "eventTime", url.queryParameter("from"), url.queryParameter("to")));
                default:
                    // Any signed-in user may replace any user here; the real server checks that
                    // the caller is allowed to manage that user.
                    if (path.startsWith("/api/users/") && request.getMethod().equals("PUT")) {
                        return updateUser(Long.parseLong(url.pathSegments().get(2)), (ObjectNode) MAPPER.readTree(request.getBody().readUtf8()));
                    }
                    // Any other call gets 404 here, although the real server answers many more API
                    // paths.
                    return new MockResponse().setResponseCode(404);
            }
        } catch (RuntimeException | IOException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
        }
    }

    private MockResponse sendCommand(ObjectNode command) {
        if (device(command.path("deviceId").asLong()) == null) {
            return new MockResponse().setResponseCode(400).setBody("Device not found");
        }
        ArrayNode commands = (ArrayNode) state.get("commands");
        // The command is only recorded and echoed back with an id; unlike the real server, nothing
        // is delivered to a device.
        command.put("id", commands.size() + 1);
        commands.add(command);
        return json(command);
    }

    /** Keeps the user it is sent; without a password the old one stays. */
    private MockResponse updateUser(long id, ObjectNode sent) {
        ObjectNode user = user(id);
        if (user == null) {
            return new MockResponse().setResponseCode(404);
        }
        if (!sent.hasNonNull("password")) {
            sent.set("password", user.get("password"));
        }
        user.removeAll().setAll(sent);
        return json(withoutPassword(user));
    }

    private ObjectNode signIn(String email, String password) {
        for (JsonNode user : state.get("users")) {
            if (user.path("email").asText().equals(email) && user.path("password").asText().equals(password)) {
                return (ObjectNode) user;
            }
        }
        return null;
    }

    /** The user of the session cookie, or of Basic credentials. */
    private JsonNode signedIn(RecordedRequest request) {
        Matcher cookie = SESSION_COOKIE.matcher(String.valueOf(request.getHeader("Cookie")));
        if (cookie.find() && sessions.containsKey(cookie.group(1))) {
            return sessions.get(cookie.group(1));
        }
        String authorization = request.getHeader("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6))).split(":", 2);
            return signIn(credentials[0], credentials.length > 1 ? credentials[1] : null);
        }
        return null;
    }

    private synchronized ArrayNode latestPositions() {
        ArrayNode latest = MAPPER.createArrayNode();
        for (JsonNode device : state.get("devices")) {
            latest.addAll(list("positions", "id", device.path("positionId").asLong()));
        }
        return latest;
    }

    private ArrayNode inPeriod(ArrayNode items, String field, String from, String to) {
        ArrayNode found = MAPPER.createArrayNode();
        for (JsonNode item : items) {
            Instant time = OffsetDateTime.parse(item.get(field).asText()).toInstant();
            if (!time.isBefore(OffsetDateTime.parse(from).toInstant()) && !time.isAfter(OffsetDateTime.parse(to).toInstant())) {
                found.add(item);
            }
        }
        return found;
    }

    private ObjectNode find(String list, String field, long value) {
        ArrayNode found = list(list, field, value);
        return found.isEmpty() ? null : (ObjectNode) found.get(0);
    }

    private ArrayNode list(String list, String field, long value) {
        ArrayNode found = MAPPER.createArrayNode();
        for (JsonNode item : state.get(list)) {
            if (item.path(field).asLong() == value) {
                found.add(item);
            }
        }
        return found;
    }

    private static JsonNode withoutPassword(ObjectNode user) {
        return user.deepCopy().without("password");
    }

    private static MockResponse json(JsonNode body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    /** Replaces each "now-<minutes>m" text under node with that time, in ISO 8601 UTC. */
    private static void resolveTimes(JsonNode node) {
        if (node instanceof ObjectNode) {
            node.fields().forEachRemaining(field -> {
                Matcher relative = RELATIVE_TIME.matcher(field.getValue().asText());
                if (field.getValue().isTextual() && relative.matches()) {
                    field.setValue(new TextNode(Instant.now().truncatedTo(ChronoUnit.SECONDS)
                            .minus(Long.parseLong(relative.group(1)), ChronoUnit.MINUTES).toString()));
                }
            });
        }
        node.forEach(StubServer::resolveTimes);
    }

    private String updateMessage(String name, JsonNode items) {
        return MAPPER.createObjectNode().set(name, items).toString();
    }

    private void broadcast() {
        for (WebSocket socket : sockets) {
            sendState(socket);
        }
    }

    private void sendState(WebSocket socket) {
        String devices, positions;
        synchronized (this) {
            devices = updateMessage("devices", state.get("devices"));
            positions = updateMessage("positions", latestPositions());
        }
        socket.send(devices);
        socket.send(positions);
    }

    private class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            sockets.add(webSocket);
            sendState(webSocket);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            sockets.remove(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sockets.remove(webSocket);
        }
    }
}
