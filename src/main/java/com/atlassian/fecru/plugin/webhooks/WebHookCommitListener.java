/*
 * Turns each commit event into one delivery per matching Web Hook. The listener joins the event
 * publisher when the container calls afterPropertiesSet and leaves it on destroy, so events reach
 * onCommit only in between. For each event the repository and changeset are fetched once and
 * shared by every hook. Each hook gets a fresh WebHookRemoteService, which does the sending.
 */
package com.atlassian.fecru.plugin.webhooks;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.plugin.webhooks.dao.WebHookDao;
import com.atlassian.fecru.plugin.webhooks.remote.WebHookRemoteService;
import com.atlassian.fisheye.event.CommitEvent;
import com.atlassian.fisheye.plugin.web.helpers.VelocityHelper;
import com.atlassian.fisheye.spi.services.RepositoryService;
import com.atlassian.fisheye.spi.services.RevisionDataService;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.Response;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/** Delivers each commit to the Web Hooks of its repository and those for all repositories. */
public class WebHookCommitListener implements InitializingBean, DisposableBean {
    private final EventPublisher eventPublisher;
    private final WebHookDao webHookDao;
    private final RepositoryService repositoryService;
    private final RevisionDataService revisionDataService;
    private final RequestFactory<Request<?, Response>> requestFactory;
    private final VelocityHelper velocityHelper;

    public WebHookCommitListener(EventPublisher eventPublisher, WebHookDao webHookDao, RepositoryService repositoryService,
            RevisionDataService revisionDataService, RequestFactory<Request<?, Response>> requestFactory, VelocityHelper velocityHelper) {
        this.eventPublisher = eventPublisher;
        this.webHookDao = webHookDao;
        this.repositoryService = repositoryService;
        this.revisionDataService = revisionDataService;
        this.requestFactory = requestFactory;
        this.velocityHelper = velocityHelper;
    }

    @EventListener
    public void onCommit(CommitEvent e) {
        // Both are fetched before the loop, so a commit with many hooks costs one lookup of each.
        var repository = repositoryService.getRepositoryInfo(e.getRepositoryName());
        var changeset = revisionDataService.getChangeset(e.getRepositoryName(), e.getChangeSetId());
        // Hooks are pinged in turn, in the order getAllMatching returns them, on the thread that
        // called onCommit.
        for (WebHook webHook : webHookDao.getAllMatching(e.getRepositoryName())) {
            new WebHookRemoteService(requestFactory, velocityHelper, webHook).ping(repository, changeset);
        }
    }

    /**
     * Without this call no commit reaches onCommit; the Spring container makes it after
     * construction.
     */
    public void afterPropertiesSet() { eventPublisher.register(this); }
    /**
     * Unregisters, so a stopped plug-in gets no more commits.
     */
    public void destroy() { eventPublisher.unregister(this); }
}
