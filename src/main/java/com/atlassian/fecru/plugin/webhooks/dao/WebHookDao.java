/*
 * Stores, finds and removes Web Hooks by integer id; getAllMatching gives the hooks that the
 * commit listener pings for a repository name.
 */
package com.atlassian.fecru.plugin.webhooks.dao;

import com.atlassian.fecru.plugin.webhooks.WebHook;

public interface WebHookDao {
    /** Those for all repositories first, by URL, then the others by repository name. */
    Iterable<WebHook> getAll();
    Iterable<WebHook> getAllMatching(String repoName);
    void create(WebHook webHook);
    void save(WebHook webHook);
    WebHook get(int id);
    void delete(int id);
}
