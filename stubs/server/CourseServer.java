// Stand-in for the course server (the host in res/values/config.xml: /course/info and
// /course/setting), served over the JDK's HTTP server on localhost from a data file of courses.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Map;

/**
 * Answers today's courses and the course setting from a data file (see courses.json). Courses carry
 * a weekday, 1 = Monday .. 7 = Sunday; /course/info answers those of the weekday of its `time`
 * parameter (milliseconds) in the system's default zone. A request without Authorization gets 401.
 */
public final class CourseServer {
    /** The data file shipped with the stand-in, relative to the project folder. */
    public static final Path DEFAULT_DATA = Paths.get("stubs", "server", "courses.json");
    /**
     * The data file is parsed once at construction, so changes to it need a restart. handle checks
     * Authorization first, then the path, and for /course/info it also requires a deviceId and an
     * all-digit time. Only a 200 response carries a JSON body: a status field of 200 plus either
     * the stored setting or courseData.courseInfos filtered by weekday. The 401, 404 and 400
     * responses have no body.
     */
    private static final Gson GSON = new Gson();
    private final HttpServer server;
    private final JsonObject data;

    private CourseServer(int port, Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = GSON.fromJson(reader, JsonObject.class);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts on the given localhost port (0 picks a free one), answering from dataFile.
     */
    public static CourseServer start(int port, Path dataFile) throws IOException {
        return new CourseServer(port, dataFile);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> query = AccountServer.parseForm(exchange.getRequestURI().getRawQuery());
        int status = 200;
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 200);
        if (authorization == null || authorization.isEmpty()) {
            status = 401;
        } else if ("/course/setting".equals(exchange.getRequestURI().getPath())) {
            answer.add("setting", data.get("setting"));
        } else if (!"/course/info".equals(exchange.getRequestURI().getPath())) {
            status = 404;
        } else if (query.get("deviceId") == null || !query.getOrDefault("time", "").matches("\\d+")) {
            status = 400;
        } else {
            int weekday = Instant.ofEpochMilli(Long.parseLong(query.get("time")))
                    .atZone(ZoneId.systemDefault()).getDayOfWeek().getValue();
            JsonArray courses = new JsonArray();
            for (JsonElement course : data.getAsJsonArray("courses")) {
                if (course.getAsJsonObject().get("weekday").getAsInt() == weekday) {
                    courses.add(course);
                }
            }
            JsonObject courseData = new JsonObject();
            courseData.add("courseInfos", courses);
            answer.add("courseData", courseData);
        }
        byte[] bytes = status == 200 ? GSON.toJson(answer).getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
