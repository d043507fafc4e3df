package com.atlassian.fisheye.spi.data;

import java.util.Date;
import java.util.Set;

/** Stand-in for the host's changeset; newBuilder() gives one to fill, build() ends the filling. */
public class ChangesetDataFE {
    private String csid, displayId, author, comment;
    private Date date;
    private Set<String> branches, parents;

    public static ChangesetDataFE newBuilder() { return new ChangesetDataFE(); }
    public ChangesetDataFE build() { return this; }

    public String getCsid() { return csid; }
    public String getDisplayId() { return displayId; }
    public String getAuthor() { return author; }
    public String getComment() { return comment; }
    public Date getDate() { return date; }
    public Set<String> getBranches() { return branches; }
    public Set<String> getParents() { return parents; }

    public ChangesetDataFE setCsid(String value) { csid = value; return this; }
    public ChangesetDataFE setDisplayId(String value) { displayId = value; return this; }
    public ChangesetDataFE setAuthor(String value) { author = value; return this; }
    public ChangesetDataFE setComment(String value) { comment = value; return this; }
    public ChangesetDataFE setDate(Date value) { date = value; return this; }
    public ChangesetDataFE setBranches(Set<String> value) { branches = value; return this; }
    public ChangesetDataFE setParents(Set<String> value) { parents = value; return this; }
}
