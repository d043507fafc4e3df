package com.atlassian.sal.api.net;

/** Stand-in for the host's handler of an HTTP response. */
public interface ResponseHandler<T extends Response> {
    void handle(T response) throws ResponseException;
}
