/*
 * Keeps a Web Hook's fields in plain memory. The id may be null, and save always throws, so this
 * object never writes itself anywhere.
 */
package com.atlassian.fecru.plugin.webhooks;

/** A Web Hook held in memory, not stored: one to create or to test. */
public class DetachedWebHook implements WebHook {
    private final Integer id;
    private String url, username, password, repoName;

    public DetachedWebHook(Integer id) { this.id = id; }

    /**
     * Unboxes id, so this throws NullPointerException when hasID() is false.
     */
    public int getID() { return id; }
    public boolean hasID() { return id != null; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getRepoName() { return repoName; }
    public void setRepoName(String repoName) { this.repoName = repoName; }

    public void save() { throw new UnsupportedOperationException("A detached Web Hook is not stored"); }

    /**
     * Leaves out the username and password, so logging a hook shows no credentials.
     */
    public String toString() { return "WebHook[url=" + url + ", repoName=" + repoName + "]"; }
}
