package com.atlassian.fecru.plugin.webhooks.remote;

import com.atlassian.fisheye.spi.data.ChangesetDataFE;
import com.atlassian.fisheye.spi.data.RepositoryDataFE;

/** What payload.vm renders: a changeset and its repository. */
public class WebHookPayload {
    private final RepositoryDataFE repository;
    private final ChangesetDataFE changeset;

    public WebHookPayload(RepositoryDataFE repository, ChangesetDataFE changeset) {
        this.repository = repository;
        this.changeset = changeset;
    }

    public RepositoryDataFE getRepository() { return repository; }
    public ChangesetDataFE getChangeset() { return changeset; }
}
