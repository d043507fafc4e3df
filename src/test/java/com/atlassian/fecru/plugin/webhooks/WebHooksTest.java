package com.atlassian.fecru.plugin.webhooks;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import host.StandInHost;
import java.net.*;
import java.net.http.*;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;

/** Through the stand-in host over HTTP, with a receiver of Web Hooks on 127.0.0.1. */
public class WebHooksTest {
    private final List<String> received = new ArrayList<>();
    private HttpServer receiver;
    private String receiverUrl;
    private StandInHost host;

    @Before
    public void start() throws Exception {
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            received.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization") + new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, -1);
            exchange.close();
        });
        receiver.start();
        receiverUrl = "http://127.0.0.1:" + receiver.getAddress().getPort();
        host = new StandInHost(0, "jdbc:h2:mem:" + UUID.randomUUID(), "A:Alpha", "B:Beta");
    }

    @After
    public void stop() throws Exception {
        host.stop();
        receiver.stop(0);
    }

    private HttpResponse<String> send(String page, String form) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.getPort() + "/plugins/servlet/webhooks/" + page));
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private JSONObject json(String text) {
        return new JSONObject(text.substring(text.indexOf('{')));
    }

    @Test
    public void savesListsEditsAndDeletes() throws Exception {
        assertTrue(send("save", "url=http://h/b&repoName=A&username=u&password=p").body().contains("http://h/b"));
        send("save", "url=http://h/a&repoName=B");
        send("save", "url=http://h/z&repoName=");
        send("save", "url=http://h/y");
        assertTrue(send("list", null).body().matches("(?s).*h/y.*All repositories.*h/z.*h/b.*Alpha.*h/a.*Beta.*"));
        assertEquals(Map.of("id", "1", "url", "http://h/b", "repoName", "A", "username", "u"), json(send("edit/1", null).body()).toMap());

        send("save/1", "url=http://h/c&repoName=B&username=v&password=");
        assertEquals(Map.of("id", "1", "url", "http://h/c", "repoName", "B", "username", "v"), json(send("edit/1", null).body()).toMap());
        assertFalse(send("delete/1", "").body().contains("http://h/c"));
        assertFalse(send("list", null).body().contains("http://h/c"));
    }

    @Test
    public void refusesBadRequests() throws Exception {
        assertTrue(send("save", "url=nope").body().contains("Invalid url"));
        HttpResponse<String> response = send("save", "url=http://h/&repoName=C");
        assertTrue(response.statusCode() == 400 && response.body().contains("No repository called C exists"));
        for (String page : new String[] {"nope", "edit/x", "save", "list/1/2"}) {
            assertEquals(page, 404, send(page, null).statusCode());
        }
        assertFalse(send("list", null).body().contains("http://h/"));
    }

    @Test
    public void testSendsTheFakeCommitAndReportsWhatCameBack() throws Exception {
        assertEquals(Map.of("successful", true, "statusCode", 200, "statusText", "OK"), json(send("test", "url=" + receiverUrl + "/t&username=u&password=p").body()).toMap());
        assertTrue(received.get(0).startsWith("/t Basic dTpw"));
        assertEquals("1337", json(received.get(0)).getJSONObject("changeset").get("csid"));

        JSONObject test = json(send("test", "url=http://127.0.0.1:1/").body());
        assertEquals("false 0", test.get("successful") + " " + test.get("statusCode"));
        assertTrue(test.getString("statusText").contains("Connection refused"));
    }
}
