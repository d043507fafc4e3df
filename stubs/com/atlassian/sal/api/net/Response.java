package com.atlassian.sal.api.net;

/** Stand-in for the host's HTTP response: its status. */
public class Response {
    /**
     * Status only, without SAL's body and headers.
     */
    private final int statusCode;
    private final String statusText;

    Response(int statusCode, String statusText) {
        this.statusCode = statusCode;
        this.statusText = statusText;
    }

    public int getStatusCode() { return statusCode; }
    public String getStatusText() { return statusText; }
    public boolean isSuccessful() { return statusCode >= 200 && statusCode < 300; }
}
