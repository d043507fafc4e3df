package com.atlassian.fisheye.plugin.web;

/** Stand-in for the host's mark of a servlet method that needs an XSRF token; the stand-in host checks none. */
public @interface RequiresXsrfCheck {
}
