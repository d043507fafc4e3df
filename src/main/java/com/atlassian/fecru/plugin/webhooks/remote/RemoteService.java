/*
 * ping delivers a changeset with its repository and declares no checked exception. test passes the
 * reply to the caller's handler and may throw ResponseException.
 */
package com.atlassian.fecru.plugin.webhooks.remote;

import com.atlassian.fisheye.spi.data.ChangesetDataFE;
import com.atlassian.fisheye.spi.data.RepositoryDataFE;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseHandler;

public interface RemoteService {
    void ping(RepositoryDataFE repository, ChangesetDataFE changeset);
    void test(ResponseHandler<Response> responseHandler) throws ResponseException;
}
