package com.atlassian.fecru.plugin.webhooks;

import net.java.ao.Entity;

/**
 * A Web Hook as ActiveObjects stores it: the URL a commit's payload is POSTed to, basic auth
 * credentials (the password base64 encoded) and the repository it is for, null for all of them.
 */
public interface WebHook extends Entity {
    String getUrl();
    void setUrl(String url);
    String getUsername();
    void setUsername(String username);
    String getPassword();
    void setPassword(String password);
    String getRepoName();
    void setRepoName(String repoName);

    /** A stored Web Hook always has an ID; a {@link DetachedWebHook} may have none. */
    default boolean hasID() { return true; }
}
