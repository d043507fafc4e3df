package com.atlassian.sal.api.net;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Stand-in for the host's HTTP request, sent with HttpURLConnection. */
public class Request<T extends Request<?, ?>, RS extends Response> {
    public enum MethodType { POST }

    private final HttpURLConnection connection;
    private String entity;

    Request(MethodType methodType, String url) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(methodType.name());
    }

    /**
     * Returns nothing here, whereas SAL's setHeader and setEntity return the request for chaining.
     */
    public void setHeader(String name, String value) { connection.setRequestProperty(name, value); }
    public void setEntity(String entity) { this.entity = entity; }

    /** Sends the credentials to that host only. */
    public void addBasicAuthentication(String host, String username, String password) {
        if (connection.getURL().getHost().equalsIgnoreCase(host)) {
            setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
    }

    /** @throws ResponseException when the connection fails */
    @SuppressWarnings("unchecked")
    public void execute(ResponseHandler<RS> responseHandler) throws ResponseException {
        try {
            connection.setDoOutput(true);
            try (OutputStream body = connection.getOutputStream()) {
                body.write(entity.getBytes(StandardCharsets.UTF_8));
            }
            responseHandler.handle((RS) new Response(connection.getResponseCode(), connection.getResponseMessage()));
        } catch (IOException e) {
            throw new ResponseException(e);
        }
    }
}
