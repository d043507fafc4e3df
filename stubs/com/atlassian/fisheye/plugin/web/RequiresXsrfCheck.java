package com.atlassian.fisheye.plugin.web;

/** Stand-in for the host's mark of a method that needs an XSRF token. */
public @interface RequiresXsrfCheck {
}
