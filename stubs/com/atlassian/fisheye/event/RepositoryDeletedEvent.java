package com.atlassian.fisheye.event;

/** Stand-in for the host's event of a repository's deletion. */
public class RepositoryDeletedEvent {
    private final String repositoryName;

    public RepositoryDeletedEvent(String repositoryName) { this.repositoryName = repositoryName; }

    public String getRepositoryName() { return repositoryName; }
}
