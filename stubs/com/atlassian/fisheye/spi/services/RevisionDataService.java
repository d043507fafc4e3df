package com.atlassian.fisheye.spi.services;

import com.atlassian.fisheye.spi.data.ChangesetDataFE;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host's changesets: those the stand-in host records. */
public class RevisionDataService {
    private final Map<String, ChangesetDataFE> changesets = new ConcurrentHashMap<>();

    public void add(String repository, ChangesetDataFE changeset) { changesets.put(repository + "/" + changeset.getCsid(), changeset); }
    public ChangesetDataFE getChangeset(String repository, String csid) { return changesets.get(repository + "/" + csid); }
}
