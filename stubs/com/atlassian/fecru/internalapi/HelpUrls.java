package com.atlassian.fecru.internalapi;

/** Stand-in for the host's help links; the stand-in host has no help pages. */
public class HelpUrls {
    public String getUrl(String topic) { return "/help/" + topic; }
}
