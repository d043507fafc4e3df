package com.atlassian.fisheye.spi.admin.data;

/** Stand-in for the host's repository: its name and display name. */
public class RepositoryData {
    private final String name, displayName;

    public RepositoryData(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
}
