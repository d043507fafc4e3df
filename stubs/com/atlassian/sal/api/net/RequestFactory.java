package com.atlassian.sal.api.net;

import java.io.*;

/** Stand-in for the host's factory of HTTP requests. */
public class RequestFactory<T extends Request<?, ?>> {
    @SuppressWarnings("unchecked")
    public T createRequest(Request.MethodType methodType, String url) {
        try {
            return (T) new Request<T, Response>(methodType, url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
