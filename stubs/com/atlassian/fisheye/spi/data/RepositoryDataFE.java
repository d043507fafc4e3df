package com.atlassian.fisheye.spi.data;

import com.atlassian.fisheye.spi.admin.data.RepositoryData;

/** Stand-in for the host's repository as RepositoryService gives it. */
public class RepositoryDataFE extends RepositoryData {
    public enum RepositoryState { RUNNING }

    public RepositoryDataFE(String name, String displayName, boolean enabled, RepositoryState state, boolean available) {
        super(name, displayName);
    }
}
