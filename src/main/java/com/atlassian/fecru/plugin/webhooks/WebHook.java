/*
 * Names the string columns of a Web Hook. DetachedWebHook implements them too, so the same code
 * can read or fill either a stored hook or an unsaved one.
 */
package com.atlassian.fecru.plugin.webhooks;

import net.java.ao.Entity;

/** A stored Web Hook: a URL, basic auth (the password base64 encoded), a repository or null for all. */
public interface WebHook extends Entity {
    String getUrl();
    void setUrl(String url);
    String getUsername();
    void setUsername(String username);
    String getPassword();
    void setPassword(String password);
    String getRepoName();
    void setRepoName(String repoName);

    /** A stored one always has; a {@link DetachedWebHook} may not. */
    default boolean hasID() { return true; }
}
