package com.atlassian.fecru.plugin.webhooks.remote;

import com.atlassian.fisheye.spi.data.ChangesetDataFE;
import com.atlassian.fisheye.spi.data.RepositoryDataFE;

/** What payload.vm renders: a changeset and its repository. */
public record WebHookPayload(RepositoryDataFE repository, ChangesetDataFE changeset) {
}
