/*
 * Stores web hooks through Active Objects and returns them either sorted or filtered by
 * repository. Writes run inside executeInTransaction callbacks, while reads call ao directly. A
 * hook with a null repository name applies to every repository: getAllMatching returns it with the
 * exact matches, and the repository-deleted listener leaves it alone. The listener only receives
 * events between afterPropertiesSet, which registers this object, and destroy, which unregisters
 * it.
 */
package com.atlassian.fecru.plugin.webhooks.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.plugin.webhooks.WebHook;
import com.atlassian.fisheye.event.RepositoryDeletedEvent;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class DefaultWebHookDao implements WebHookDao, InitializingBean, DisposableBean
{
    private final ActiveObjects ao;
    private final EventPublisher eventPublisher;

    public DefaultWebHookDao(ActiveObjects ao, EventPublisher eventPublisher) {
        this.ao = ao;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public Iterable<WebHook> getAll()
    {
        // Arrays.asList wraps the found array in a fixed-size list, which Collections.sort can
        // still reorder in place.
        List<WebHook> webHooks = Arrays.asList(ao.find(WebHook.class));
        // Hooks without a repository come first, ordered by URL, followed by hooks with a
        // repository, ordered by repository name only. Collections.sort is stable, so hooks on the
        // same repository keep the order ao.find gave. For example, (null, URL b) < (null, URL c)
        // < ("alpha", any) < ("beta", any).
        Collections.sort(webHooks, new Comparator<WebHook>() {
            @Override
            public int compare(WebHook webHook, WebHook webHook1)
            {
                // null is not the same as not null; null < not null in order
                String repoName = webHook.getRepoName();
                String repoName1 = webHook1.getRepoName();
                if (repoName == null && repoName1 == null)
                {
                    return webHook.getUrl().compareTo(webHook1.getUrl());
                }
                else if (repoName != null && repoName1 != null)
                {
                    return repoName.compareTo(repoName1);
                }
                else if (repoName == null)
                {
                    return -1;
                }
                else
                {
                    return 1;
                }
            }
        });
        return webHooks;
    }

    @Override
    public Iterable<WebHook> getAllMatching(String repoName)
    {
        return Arrays.asList(getAllMatchingAsArray(repoName));
    }

    private WebHook[] getAllMatchingAsArray(String repoName)
    {
        // With repoName "core" this returns the hooks on core plus every global hook. With a null
        // repoName, REPO_NAME = NULL matches no row in SQL, so only the global hooks come back.
        return ao.find(WebHook.class, "REPO_NAME = ? or REPO_NAME is null", repoName);
    }

    @Override
    public void create(final WebHook webHook)
    {
        // A new row is built from the hook's field values, so the passed object is never stored
        // itself and must not already carry an ID.
        if (webHook.hasID()) {
            throw new IllegalArgumentException("Cannot create a Web Hook with an existing ID");
        }
        ao.executeInTransaction(new TransactionCallback<Void>()
        {
            public Void doInTransaction() {
                ao.create(WebHook.class, param("URL", webHook.getUrl()), param("USERNAME", webHook.getUsername()), param("PASSWORD", webHook.getPassword()), param("REPO_NAME", webHook.getRepoName()));
                return null;
            }
        });
    }

    @Override
    public void save(final WebHook webHook)
    {
        ao.executeInTransaction(new TransactionCallback<Void>()
        {
            @Override
            public Void doInTransaction()
            {
                // Writes the entity's changed fields, so it only works on hooks obtained from ao;
                // the servlet sends ID-less hooks to create instead.
                webHook.save();
                return null;
            }
        });
    }

    @Override
    public WebHook get(int id)
    {
        return ao.get(WebHook.class, id);
    }

    @Override
    public void delete(final int id)
    {
        ao.executeInTransaction(new TransactionCallback<Void>()
        {
            @Override
            public Void doInTransaction()
            {
                ao.delete(ao.get(WebHook.class, id));
                return null;
            }
        });
    }

    @EventListener
    public void onRepositoryDeleted(final RepositoryDeletedEvent e)
    {
        ao.executeInTransaction(new TransactionCallback<Void>()
        {
            @Override
            public Void doInTransaction()
            {
                // This is an exact match only, so global hooks with a null REPO_NAME survive the
                // repository's deletion.
                WebHook[] webHooksForThisRepository = ao.find(WebHook.class, "REPO_NAME = ?", e.getRepositoryName());
                ao.delete(webHooksForThisRepository);
                return null;
            }
        });
    }

    private DBParam param(String field, Object value)
    {
        return new DBParam(field,value);
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        // Spring calls this after construction; without it onRepositoryDeleted would never be
        // invoked.
        eventPublisher.register(this);
    }

    @Override
    public void destroy() throws Exception
    {
        eventPublisher.unregister(this);
    }
}
