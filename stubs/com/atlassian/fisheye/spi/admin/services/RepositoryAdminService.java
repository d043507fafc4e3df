package com.atlassian.fisheye.spi.admin.services;

import com.atlassian.fisheye.spi.admin.data.RepositoryData;

import java.util.*;
import java.util.concurrent.ConcurrentSkipListMap;

/** Stand-in for the host's repositories: those the stand-in host holds. */
public class RepositoryAdminService {
    private final Map<String, RepositoryData> repositories = new ConcurrentSkipListMap<>();

    public void add(RepositoryData repository) { repositories.put(repository.getName(), repository); }
    public void remove(String name) { repositories.remove(name); }
    public RepositoryData getRepositoryData(String name) { return repositories.get(name); }
    public Collection<RepositoryData> getRepositories() { return repositories.values(); }
}
