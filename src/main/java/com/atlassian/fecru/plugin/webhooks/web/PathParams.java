/*
 * Parses servlet path info once into the page and the optional id that the servlet reads back.
 */
package com.atlassian.fecru.plugin.webhooks.web;

import org.apache.commons.lang.StringUtils;

/** The page and Web Hook id of a servlet path: /{page}[/{id}]. */
public class PathParams {
    public enum Page { LIST, EDIT, SAVE, DELETE, TEST }

    private final Page page;
    private final Integer webHookId;

    private PathParams(String[] parts) {
        // StringUtils.split drops empty tokens, so "//list/" gives one part, while a null or empty
        // path gives none and is refused.
        if (parts.length == 0 || parts.length > 2) {
            throw new IllegalArgumentException("No such page");
        }
        page = Page.valueOf(parts[0].toUpperCase());
        // NumberFormatException is an IllegalArgumentException, so "edit/x" fails the same way as
        // an unknown page.
        webHookId = parts.length == 2 ? Integer.valueOf(parts[1]) : null;
    }

    /** @throws IllegalArgumentException for an unknown page or an id not a number */
    public static PathParams fromPathInfo(String pathInfo) {
        return new PathParams(StringUtils.split(StringUtils.defaultString(pathInfo), '/'));
    }

    public Page getPage() { return page; }
    public Integer getWebHookId() { return webHookId; }
}
