/*
 * Runs the console as its users do: Main on a free port, the cloud stand-in (stubs/cloud) on
 * another, the frpc stand-in (stubs/frpc) as the frpc binary, and a TCP listener on 127.0.0.1:7000
 * as the frp server. Each test drives one job through the HTTP routes. Main starts with no tokens
 * stored, so the first token added through the API is what starts the auto-load.
 */
package com.welvero.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvero.client.service.AutoLoadService;
import com.welvero.client.service.CloudApiService;
import com.welvero.client.service.FrpcProcessManager;
import com.welvero.client.service.TokenService;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConsoleJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Redirects are not followed, so the 302 from "/" can be checked.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    private static final Path DATA_DIR = Paths.get(System.getenv("FRPC_DATA_DIR"));
    private static final Path CLOUD_DATA = DATA_DIR.resolve("cloud.json");
    /**
     * The same instance the console uses, since Main runs in this JVM.
     */
    private static final FrpcProcessManager PROCESSES = FrpcProcessManager.getInstance();

    private static int port;
    private static int cloudPort;
    private static Process cloud;
    private static ServerSocket frpServer;

    @BeforeAll
    static void startConsole() throws Exception {
        // Deleting the token file gives the console an empty token list at start, which the first
        // test depends on.
        Files.createDirectories(DATA_DIR);
        Files.deleteIfExists(DATA_DIR.resolve("data"));
        try {
            frpServer = new ServerSocket(7000, 50, InetAddress.getByName("127.0.0.1"));
            // Accepts each connection and keeps it in a list without reading or closing it;
            // closing frpServer in stopPeers makes accept throw and ends the loop.
            Thread acceptor = new Thread(() -> {
                List<Socket> open = new ArrayList<>();
                try {
                    while (true) {
                        open.add(frpServer.accept());
                    }
                } catch (IOException ignored) {
                }
            });
            // Daemon, so the blocked accept does not keep the JVM alive.
            acceptor.setDaemon(true);
            acceptor.start();
        } catch (BindException e) {
            // 7000 is already served by a listener on this machine, which serves as well
        }
        cloudPort = freePort();
        // The cloud starts with one mapping, r1 for tok-a, on server port 7000.
        writeCloud(List.of(record("r1", "tok-a", 7000, 8080, false)));
        startCloud();
        port = freePort();
        // Set before Main.main so the console uses this cloud; the version test later expects this
        // address in an error message.
        System.setProperty("cloud.server.url", "http://127.0.0.1:" + cloudPort);
        // Returns with the console serving on port, so the tests reach it over HTTP.
        Main.main(new String[]{String.valueOf(port)});
    }

    @AfterAll
    static void stopPeers() throws IOException {
        cloud.destroy();
        if (frpServer != null) {
            frpServer.close();
        }
    }

    @Test
    @Order(1)
    void firstTokenAddedLoadsMappingsAtOnce() throws Exception {
        // Before any token is stored, the cache answers with source "empty-cache".
        assertEquals("empty-cache", get("/api/app/port-mapping/loadCache").get("source"));
        assertEquals(true, send("POST", "/api/tokens/add", "{\"token\":\"tok-a\"}").get("success"));
        // Read straight after the add returns, without waiting, so the load and the frpc start
        // must have happened by then.
        List<Map<String, Object>> cached = mappings(get("/api/app/port-mapping/loadCache"));
        assertEquals("r1", cached.get(0).get("id"));
        assertEquals(true, cached.get(0).get("running"));
    }

    @Test
    void startServesHealthAndPage() throws Exception {
        assertEquals("healthy", get("/api/health").get("status"));
        HttpResponse<String> root = raw("GET", "/", null);
        assertEquals(302, root.statusCode());
        assertEquals("/index.html", root.headers().firstValue("Location").orElse(""));
        String page = raw("GET", "/index.html", null).body();
        // project.version must be passed in as a system property; the page must carry it between
        // tags and no longer hold the placeholder.
        assertTrue(page.contains(">" + System.getProperty("project.version") + "<"));
        assertFalse(page.contains("${project.version}"));
    }

    @Test
    void tokensAreKeptInTheDataFile() throws Exception {
        // POST /api/tokens replaces the list; the add below trims "  tok-y  ", and a blank token
        // is refused with 400.
        send("POST", "/api/tokens", "[\"tok-a\",\"tok-x\"]");
        send("POST", "/api/tokens/add", "{\"token\":\"  tok-y  \"}");
        assertEquals(400, raw("POST", "/api/tokens/add", "{\"token\":\"   \"}").statusCode());
        send("DELETE", "/api/tokens/tok-x", null);
        assertEquals(List.of("tok-a", "tok-y"), JSON.readValue(raw("GET", "/api/tokens", null).body(), List.class));
        // A fresh TokenService reads the data file, so this checks what the routes stored.
        assertEquals(List.of("tok-a", "tok-y"), new TokenService().getTokens());
        send("DELETE", "/api/tokens", null);
        assertEquals(List.of(), new TokenService().getTokens());
        // Duplicates, a blank line and padding in the file: the service trims, skips blanks and
        // keeps the first of each, in order.
        Files.writeString(DATA_DIR.resolve("data"), "tok-a\n\n  tok-b \ntok-a\n");
        assertEquals(List.of("tok-a", "tok-b"), new TokenService().getTokens());
        // Restores tok-a for the tests that run after this one.
        send("POST", "/api/tokens", "[\"tok-a\"]");
    }

    @Test
    void autoLoadAtStartFillsCacheWithStoredTokens() throws Exception {
        send("POST", "/api/tokens", "[\"tok-a\"]");
        writeCloud(List.of(record("r1", "tok-a", 7000, 8080, false), record("r9", "tok-a", 7000, 9090, false)));
        // A separate AutoLoadService; the test expects the console's cache to show what this
        // instance loaded. Periodic refresh is stopped so it does not outlive the test.
        AutoLoadService autoLoad = new AutoLoadService(new TokenService(), new CloudApiService(JSON));
        autoLoad.startAutoLoad();
        autoLoad.stopPeriodicRefresh();
        assertEquals(List.of("r1", "r9"), ids(get("/api/app/port-mapping/loadCache")));
    }

    @Test
    void loadByTokensMergesLocalStopsAndFillsAllAndCache() throws Exception {
        send("POST", "/api/tokens", "[\"tok-a\"]");
        int deadPort = freePort();
        // r3 belongs to tok-b, which is not stored, so only r1 and r2 are expected back.
        writeCloud(List.of(record("r1", "tok-a", 7000, 8080, false), record("r2", "tok-a", deadPort, 8081, false),
                record("r3", "tok-b", 7000, 8082, false)));
        Map<String, Object> loaded = send("POST", "/api/app/port-mapping/load-by-tokens",
                "{\"serverUrl\":\"http://127.0.0.1:" + cloudPort + "\"}");
        assertEquals("cloud-api", loaded.get("source"));
        assertEquals(List.of("r1", "r2"), ids(loaded));
        assertEquals("STOPED", mappings(loaded).get(1).get("status"));
        assertTrue(String.valueOf(mappings(loaded).get(1).get("errorMessage")).contains("login to server failed"));

        assertEquals(List.of("r1", "r2"), ids(get("/api/app/port-mapping/all")));
        List<Map<String, Object>> cached = mappings(get("/api/app/port-mapping/loadCache"));
        assertEquals(true, cached.get(0).get("running"));
        assertEquals(false, cached.get(1).get("running"));
        assertEquals("STOPED", cached.get(1).get("status"));
    }

    @Test
    void autoStarterFollowsEachCacheUpdate() throws Exception {
        send("POST", "/api/tokens", "[\"tok-a\"]");
        // r3 has androidControlEnabled set and must not be started.
        writeCloud(List.of(record("r1", "tok-a", 7000, 8080, false), record("r2", "tok-a", 7000, 8081, false),
                record("r3", "tok-a", 7000, 8082, true)));
        load();
        assertTrue(PROCESSES.isProcessRunning("r1") && PROCESSES.isProcessRunning("r2"));
        assertFalse(PROCESSES.isProcessRunning("r3"));
        long r1Pid = PROCESSES.getRunningFrpc().get("r1").pid();
        long r2Pid = PROCESSES.getRunningFrpc().get("r2").pid();

        // r2's localPort moves from 8081 to 9081, so r2 must be restarted with a new pid, while
        // the unchanged r1 keeps its process.
        writeCloud(List.of(record("r1", "tok-a", 7000, 8080, false), record("r2", "tok-a", 7000, 9081, false)));
        load();
        assertEquals(r1Pid, PROCESSES.getRunningFrpc().get("r1").pid());
        assertNotEquals(r2Pid, PROCESSES.getRunningFrpc().get("r2").pid());

        // r2 is gone from the cloud, so its process must be stopped.
        writeCloud(List.of(record("r1", "tok-a", 7000, 8080, false)));
        load();
        assertFalse(PROCESSES.isProcessRunning("r2"));

        // Killing the process directly, not through stopFrpc, takes the crash path; the polling
        // below waits up to about ten seconds for the cache to show it.
        PROCESSES.getRunningFrpc().get("r1").destroy();
        waitFor(() -> "STOPED".equals(mappings(get("/api/app/port-mapping/loadCache")).get(0).get("status")));
        Map<String, Object> crashed = mappings(get("/api/app/port-mapping/loadCache")).get(0);
        assertEquals("STOPED", crashed.get("status"));
        assertEquals(false, crashed.get("running"));
        assertTrue(String.valueOf(crashed.get("errorMessage")).contains("start proxy success"));

        // A reload starts r1 again, and an empty cloud list then stops every process.
        load();
        assertTrue(PROCESSES.isProcessRunning("r1"));
        writeCloud(List.of());
        load();
        assertTrue(PROCESSES.getRunningFrpc().isEmpty());
    }

    @Test
    void loadByTokensFallbacks() throws Exception {
        send("DELETE", "/api/tokens", null);
        // With no stored tokens, the load answers "empty-tokens" without asking the cloud.
        assertEquals("empty-tokens", send("POST", "/api/app/port-mapping/load-by-tokens", "{}").get("source"));
        send("POST", "/api/tokens", "[\"tok-a\"]");
        // A body that is not JSON gets a 500 with success false.
        HttpResponse<String> unparsable = raw("POST", "/api/app/port-mapping/load-by-tokens", "not json");
        assertEquals(500, unparsable.statusCode());
        assertEquals(false, JSON.readValue(unparsable.body(), Map.class).get("success"));
        // A serverUrl where nothing listens falls back to "mock-data" and echoes that URL.
        String deadCloud = "http://127.0.0.1:" + freePort();
        Map<String, Object> elsewhere = send("POST", "/api/app/port-mapping/load-by-tokens", "{\"serverUrl\":\"" + deadCloud + "\"}");
        assertEquals(List.of("mock-data", deadCloud), List.of(elsewhere.get("source"), elsewhere.get("cloudServerUrl")));

        cloud.destroy();
        cloud.waitFor();
        try {
            assertEquals("mock-data", send("POST", "/api/app/port-mapping/load-by-tokens", "{}").get("source"));
            Map<String, Object> version = get("/api/app/version/check?clientVersion=1.0.0");
            assertEquals(false, version.get("success"));
            // The version check cannot reach the cloud, and its message names the configured
            // address.
            assertTrue(String.valueOf(version.get("message")).contains("127.0.0.1:" + cloudPort));
        } finally {
            // Restarted on the same port for later tests, also when an assertion fails.
            startCloud();
        }
    }

    @Test
    void configsStartAndStopRealFrpcProcesses() throws Exception {
        // POST creates c1 with 201; the PUT below, with an id in the path, creates c2 as well.
        HttpResponse<String> created = raw("POST", "/api/configs",
                "{\"id\":\"c1\",\"name\":\"web\",\"serverAddr\":\"127.0.0.1\",\"localPort\":8080,\"remotePort\":6000,\"token\":\"t\"}");
        assertEquals(201, created.statusCode());
        // c2's server port has no listener, so its start fails.
        send("PUT", "/api/configs/c2", "{\"name\":\"down\",\"serverAddr\":\"127.0.0.1\",\"serverPort\":" + freePort()
                + ",\"localPort\":8081,\"token\":\"t\"}");
        assertEquals("down", get("/api/configs/c2").get("name"));
        assertEquals(404, raw("GET", "/api/configs/nope", null).statusCode());
        // A JSON array instead of an object is refused with 400.
        assertEquals(400, raw("POST", "/api/configs", "[1]").statusCode());

        assertEquals(true, send("POST", "/api/start/c1", null).get("success"));
        Process process = PROCESSES.getRunningFrpc().get("c1");
        assertTrue(process.isAlive());
        assertEquals(false, send("POST", "/api/start/c2", null).get("success"));
        assertTrue(PROCESSES.getLastErrorOutput("c2").contains("login to server failed"));
        assertEquals(404, raw("POST", "/api/start/nope", null).statusCode());

        assertEquals(true, send("POST", "/api/stop/c1", null).get("success"));
        // stopFrpc waited for the exit, so the process is already dead when the stop call returns.
        assertFalse(process.isAlive());
        // A second stop finds nothing registered.
        assertEquals(false, send("POST", "/api/stop/c1", null).get("success"));
        assertEquals(204, raw("DELETE", "/api/configs/c1", null).statusCode());
        assertEquals(404, raw("GET", "/api/configs/c1", null).statusCode());
    }

    @Test
    void versionCheckIsProxiedOrAnsweredLocally() throws Exception {
        Map<String, Object> older = get("/api/app/version/check?clientVersion=0.9.9");
        assertEquals(true, older.get("upgradeAvailable"));
        assertEquals("1.1.0", older.get("latestVersion"));
        assertEquals(false, get("/api/app/version/check?clientVersion=1.1.0").get("upgradeAvailable"));
        // A blank version (%20 is a space) gets a local answer with just these two keys.
        assertEquals(Map.of("success", true, "upgradeAvailable", false), get("/api/app/version/check?clientVersion=%20"));
        // %24%7Bv%7D is "${v}" URL-encoded, an unresolved placeholder, which gets no upgrade
        // offer.
        assertEquals(false, get("/api/app/version/check?clientVersion=%24%7Bv%7D").get("upgradeAvailable"));
    }

    // ============== helpers ==============

    private static Map<String, Object> record(String id, String token, int serverPort, int localPort, boolean android) {
        // Builds one cloud record; remotePort is "1" followed by the local port, so 8080 gives
        // "18080".
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", id);
        r.put("name", id);
        r.put("token", token);
        r.put("serverIp", "127.0.0.1");
        r.put("serverPort", serverPort);
        r.put("localPort", localPort);
        r.put("remotePort", "1" + localPort);
        r.put("protocol", "tcp");
        r.put("status", "RUNNING");
        r.put("androidControlEnabled", android);
        return r;
    }

    private static void writeCloud(List<Map<String, Object>> records) throws IOException {
        JSON.writeValue(CLOUD_DATA.toFile(), Map.of("latestVersion", "1.1.0", "portMappings", records));
    }

    private static void startCloud() throws Exception {
        cloud = new ProcessBuilder("python3", "stubs/cloud/cloud.py", String.valueOf(cloudPort), CLOUD_DATA.toString())
                .redirectErrorStream(true).redirectOutput(DATA_DIR.resolve("cloud.log").toFile()).start();
        waitFor(() -> {
            try (Socket ignored = new Socket("127.0.0.1", cloudPort)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    private static void load() throws Exception {
        // Every load made through this helper must come from the cloud, not from a fallback.
        assertEquals("cloud-api", send("POST", "/api/app/port-mapping/load-by-tokens", "{}").get("source"));
    }

    private static int freePort() throws IOException {
        // Binds port 0 to get a port the system picks, then closes it, so nothing listens there
        // until something else takes it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times at 100 ms, about ten seconds, then asserts once more so that a
        // timeout fails the test.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> mappings(Map<String, Object> response) {
        return (List<Map<String, Object>>) response.get("portMappings");
    }

    private static List<Object> ids(Map<String, Object> response) {
        List<Object> ids = new ArrayList<>();
        mappings(response).forEach(m -> ids.add(m.get("id")));
        return ids;
    }

    private static HttpResponse<String> raw(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> send(String method, String path, String body) throws Exception {
        // Parses every reply body as a JSON object; a body that is not one makes the call throw.
        return JSON.readValue(raw(method, path, body).body(), Map.class);
    }

    private static Map<String, Object> get(String path) throws Exception {
        return send("GET", path, null);
    }
}
