/*
 * Drives the plug-in end to end. Each test gets its own StandInHost on a fresh in-memory H2
 * database with repositories A and B, and uses its servlet over HTTP. It then reads what Web Hooks
 * deliver to a local HttpServer, which the tests reach through the prefix in to.
 */
package com.atlassian.fecru.plugin.webhooks;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import host.StandInHost;
import java.net.*;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;

public class WebHooksTest {
    /**
     * A Vector, because the receiver's threads add entries while the test thread reads them.
     */
    private final List<String> received = new Vector<>();
    private final HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    private final String to = "url=http://127.0.0.1:" + receiver.getAddress().getPort();
    private final StandInHost host = new StandInHost(0, "jdbc:h2:mem:" + UUID.randomUUID(), "A:Alpha", "B:Beta");

    public WebHooksTest() throws Exception {
        receiver.createContext("/", exchange -> {
            // Each entry joins path, Authorization header (null when absent) and body, so one
            // startsWith checks the target, the credentials and the JSON's opening brace.
            received.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization") + new String(exchange.getRequestBody().readAllBytes()));
            // Hooks at /fail get 500; -1 sends no body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, -1);
            exchange.close();
        });
        receiver.start();
    }

    @After
    public void stop() throws Exception {
        host.stop();
        receiver.stop(0);
    }

    private String send(String page, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + host.getPort() + "/plugins/servlet/webhooks/" + page).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes());
        }
        int status = connection.getResponseCode();
        // Error statuses put their body in the error stream, and getInputStream would throw for
        // them.
        return status + " " + new String((status < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes());
    }

    private Map<String, Object> json(String text) {
        return new JSONObject(text.substring(text.indexOf('{'))).toMap();
    }

    @Test
    public void savesListsEditsAndDeletes() throws Exception {
        assertTrue(send("save", "url=http://h/b&repoName=A&username=u&password=p").contains("http://h/b"));
        send("save", "url=http://h/a&repoName=B");
        send("save", "url=http://h/z&repoName=");
        send("save", "url=http://h/y");
        // Pins the order: hooks with no repository come first, by URL (h/y before h/z, with an
        // empty repoName counting as none), then Alpha's h/b before Beta's h/a.
        assertTrue(send("list", null).matches("(?s)200 .*h/y.*All repositories.*h/z.*h/b.*Alpha.*h/a.*Beta.*"));
        assertEquals(Map.of("id", "1", "url", "http://h/b", "repoName", "A", "username", "u"), json(send("edit/1", null)));
        send("save/1", "url=http://h/c&repoName=B&username=v&password=");
        assertEquals(Map.of("id", "1", "url", "http://h/c", "repoName", "B", "username", "v"), json(send("edit/1", null)));
        send("delete/1", "");
        assertFalse(send("list", null).contains("h/c"));
    }

    @Test
    public void refusesBadRequests() throws Exception {
        assertTrue(send("save", "url=nope").matches("(?s)400 .*Invalid url.*"));
        assertTrue(send("save", "url=http://h/&repoName=C").matches("(?s)400 .*No repository called C exists.*"));
        // An unknown page, a non-numeric id and a save sent as GET without a form all give 404.
        for (String page : new String[] {"nope", "edit/x", "save"}) {
            assertTrue(page, send(page, null).startsWith("404 "));
        }
        assertFalse(send("list", null).contains("http://h/"));
    }

    @Test
    public void testSendsTheFakeCommitAndReportsWhatCameBack() throws Exception {
        assertEquals(Map.of("successful", true, "statusCode", 200, "statusText", "OK"), json(send("test", to + "/t&username=u&password=p")));
        assertTrue(received.get(0).startsWith("/t Basic dTpw{") && received.get(0).contains("\"csid\": \"1337\""));
        // Nothing listens on port 1, so the reply is unsuccessful, with status 0 and the error
        // text.
        assertTrue(send("test", "url=http://127.0.0.1:1/").matches("(?s).*false, \"statusCode\": 0, .*Connection refused.*"));
    }

    @Test
    public void commitReachesTheHooksOfItsRepositoryAndOfAll() throws Exception {
        send("save", to + "/fail&repoName=A");
        send("save", "url=http://127.0.0.1:1/");
        send("save", to + "/a&repoName=A&username=u&password=p");
        // Re-saving hook 3 with an empty password keeps the stored one, as the header checked
        // below shows.
        send("save/3", to + "/a&repoName=A&username=u&password=");
        send("save", to + "/all");
        send("save", to + "/b&repoName=B");
        // The comment keeps quotes and a backslash to test escaping in the payload.
        host.command("commit A c1 al Say \"hi\" \\o/");
        // A's two hooks and /all arrive. The port-1 hook cannot connect, /b belongs to B, and the
        // 500 from /fail does not stop the rest.
        assertEquals(3, received.size());
        assertTrue(received.get(0).startsWith("/fail null{") && received.get(1).startsWith("/a Basic dTpw{") && received.get(2).startsWith("/all null{"));
        Map<String, Object> payload = json(received.get(2));
        assertTrue(((Map<?, ?>) payload.get("changeset")).remove("date") instanceof Long);
        assertEquals(Map.of("repository", Map.of("name", "A", "displayName", "Alpha"), "changeset", Map.of("csid", "c1", "displayId", "c1",
                "author", "al", "comment", "Say \"hi\" \\o/", "branches", List.of(), "parents", List.of())), payload);
    }

    @Test
    public void deletingARepositoryRemovesItsHooks() throws Exception {
        send("save", "url=http://h/a&repoName=A");
        send("save", "url=http://h/b&repoName=B");
        send("save", "url=http://h/all");
        host.command("delete A");
        // The lookahead rules out "h/a<" anywhere, so A's hook is gone while B's and the
        // all-repositories one stay.
        assertTrue(send("list", null).matches("(?s)(?!.*h/a<).*h/all.*h/b.*"));
    }
}
