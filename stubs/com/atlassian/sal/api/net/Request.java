package com.atlassian.sal.api.net;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

/** Stand-in for the host's HTTP request, sent with HttpURLConnection. */
public class Request<T extends Request<?, ?>, RS extends Response> {
    public enum MethodType { POST }

    private final MethodType methodType;
    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String entity, authorization, authorizedHost;

    Request(MethodType methodType, String url) {
        this.methodType = methodType;
        this.url = url;
    }

    public void setHeader(String name, String value) { headers.put(name, value); }
    public void setEntity(String entity) { this.entity = entity; }

    /** Sends the credentials to that host only. */
    public void addBasicAuthentication(String host, String username, String password) {
        authorizedHost = host;
        authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** @throws ResponseException when the connection fails, or as the handler throws it */
    @SuppressWarnings("unchecked")
    public void execute(ResponseHandler<RS> responseHandler) throws ResponseException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(methodType.name());
            headers.forEach(connection::setRequestProperty);
            if (authorization != null && connection.getURL().getHost().equalsIgnoreCase(authorizedHost)) {
                connection.setRequestProperty("Authorization", authorization);
            }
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
