package com.atlassian.fisheye.event;

/** Stand-in for the host's event of a commit. */
public class CommitEvent {
    private final String repositoryName, changeSetId;

    public CommitEvent(String repositoryName, String changeSetId) {
        this.repositoryName = repositoryName;
        this.changeSetId = changeSetId;
    }

    public String getRepositoryName() { return repositoryName; }
    public String getChangeSetId() { return changeSetId; }
}
