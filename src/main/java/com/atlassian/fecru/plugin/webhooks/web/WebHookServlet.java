/*
 * Serves the web hook admin pages: GET renders the hook list as HTML or one hook as JSON for
 * editing, and POST saves, deletes or test-fires a hook. Both entry points first parse the path
 * into PathParams and answer 404 when parsing fails or the page does not match the method. POST
 * loads the hook named by the path, or starts a DetachedWebHook when no ID is given, and then
 * hands it to the action. Form input is validated and copied onto the hook by
 * extractPostParameters, persistence goes through WebHookDao, and every response is a Velocity
 * template rendered with a shared base context.
 */
package com.atlassian.fecru.plugin.webhooks.web;

import com.atlassian.fecru.internalapi.HelpUrls;
import com.atlassian.fecru.plugin.commithook.util.EncodingUtils;
import com.atlassian.fecru.plugin.commithook.util.MapBuilder;
import com.atlassian.fecru.plugin.webhooks.DetachedWebHook;
import com.atlassian.fecru.plugin.webhooks.PluginMetadata;
import com.atlassian.fecru.plugin.webhooks.WebHook;
import com.atlassian.fecru.plugin.webhooks.dao.WebHookDao;
import com.atlassian.fecru.plugin.webhooks.remote.RemoteService;
import com.atlassian.fecru.plugin.webhooks.remote.WebHookRemoteService;
import com.atlassian.fisheye.plugin.web.RequiresXsrfCheck;
import com.atlassian.fisheye.plugin.web.helpers.VelocityHelper;
import com.atlassian.fisheye.spi.admin.data.RepositoryData;
import com.atlassian.fisheye.spi.admin.services.RepositoryAdminService;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseHandler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class WebHookServlet extends HttpServlet
{
    private final RepositoryAdminService repositoryAdminService;
    private final WebHookDao webHookDao;
    private final VelocityHelper velocityHelper;
    private final RequestFactory<Request<?, Response>> requestFactory;
    private final HelpUrls helpUrls;

    public WebHookServlet(final RepositoryAdminService repositoryAdminService,
                          final WebHookDao webHookDao,
                          final VelocityHelper velocityHelper,
                          final RequestFactory<Request<?, Response>> requestFactory,
                          final HelpUrls helpUrls) {
        this.repositoryAdminService = repositoryAdminService;
        this.webHookDao = webHookDao;
        this.velocityHelper = velocityHelper;
        this.requestFactory = requestFactory;
        this.helpUrls = helpUrls;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        PathParams pathParams;
        try
        {
            // An IllegalArgumentException from parsing becomes a 404 that carries its message.
            pathParams = PathParams.fromPathInfo(req.getPathInfo());
        }
        catch (IllegalArgumentException e)
        {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
            return;
        }
        // Only LIST and EDIT are served over GET; SAVE, DELETE and TEST fall to the default branch
        // and answer 404.
        switch (pathParams.getPage())
        {
            case LIST:
                list(req, resp, pathParams);
                break;
            case EDIT:
                edit(req, resp, pathParams);
                break;
            default:
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found");
        }
    }


    @RequiresXsrfCheck
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        PathParams pathParams;
        try
        {
            pathParams = PathParams.fromPathInfo(req.getPathInfo());
        }
        catch (IllegalArgumentException e)
        {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
            return;
        }
        WebHook webHook;
        // An ID in the path must name a stored hook, otherwise the request fails with 404 before
        // any action runs. This includes TEST, even though test ignores the loaded hook.
        if (pathParams.getWebHookId() != null)
        {
            webHook = webHookDao.get(pathParams.getWebHookId());
            if (webHook == null)
            {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found");
                return;
            }
        }
        else
        {
            // A new hook starts detached with no ID, so save later routes it to webHookDao.create
            // rather than save.
            webHook = new DetachedWebHook(null);
        }

        switch (pathParams.getPage())
        {
            case SAVE:
                save(req, resp, pathParams, webHook);
                break;
            case DELETE:
                delete(req, resp, pathParams, webHook);
                break;
            case TEST:
                test(req, resp);
                break;
            default:
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found");
        }
    }

    /**
     * Render HTML to display a list of webhooks
     */
    protected void list(HttpServletRequest req, HttpServletResponse resp, PathParams pathParams) throws IOException
    {
        final Iterable<WebHook> webhooks = webHookDao.getAll();
        final Map<String,String> repoNameToDisplayName = getRepoNameToDisplayName();
        final Map<String,String> repoDisplayNameToName = getRepoDisplayNameToName();
        final Map<String, Object> context = createContextBuilder(req)
                .put("webHooks", webhooks)
                .put("repoNameToDisplayName", repoNameToDisplayName)
                .put("repoDisplayNameToName", repoDisplayNameToName)
                .put("helpUrls", helpUrls)
                .build();

        renderToHTMLResponse("list", context, resp);
    }

    /**
     * Render JSON to modify an existing webhook or create a new one
     */
    protected void edit(HttpServletRequest req, HttpServletResponse resp, PathParams pathParams) throws IOException
    {
        // A missing ID, or an ID with no stored hook, puts a null webHook in the context; unlike
        // doPost, this path does not answer 404.
        WebHook webHook = pathParams.getWebHookId() != null ? webHookDao.get(pathParams.getWebHookId()) : null;

        final Map<String, Object> context = createContextBuilder(req)
                .put("webHook", webHook)
                .build();

        renderToJSONResponse("edit", context, resp);
    }

    /**
     * Create or update a webhook and render the updated list as HTML
     */
    protected void save(HttpServletRequest req, HttpServletResponse resp, PathParams pathParams, WebHook webHook) throws IOException
    {
        try
        {
            // Validation runs before any DAO call, so a bad url or an unknown repository produces
            // a 400 and nothing is persisted.
            extractPostParameters(webHook, req);
        }
        catch (IllegalArgumentException e)
        {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }

        // The path ID, not the hook object, decides the DAO call: no ID means a fresh row, and an
        // ID means the loaded entity's changes are saved.
        if (pathParams.getWebHookId() == null)
        {
            webHookDao.create(webHook);
        }
        else
        {
            webHookDao.save(webHook);
        }

        // The list is read again after the write so the HTML includes it, in the order getAll
        // applies.
        final Map<String,String> repoNameToDisplayName = getRepoNameToDisplayName();
        final Map<String, Object> context = createContextBuilder(req)
                .put("webHooks", webHookDao.getAll())
                .put("repoNameToDisplayName", repoNameToDisplayName)
                .build();

        renderToHTMLResponse("save", context, resp);
    }

    /**
     * Delete a webhook and render the updated list as HTML
     */
    protected void delete(HttpServletRequest req, HttpServletResponse resp, PathParams pathParams, WebHook webHook) throws IOException
    {
        // doPost has already confirmed that this hook exists, so its ID goes straight to the DAO.
        webHookDao.delete(webHook.getID());

        final Map<String,String> repoNameToDisplayName = getRepoNameToDisplayName();
        final Map<String, Object> context = createContextBuilder(req)
                .put("webHooks", webHookDao.getAll())
                .put("repoNameToDisplayName", repoNameToDisplayName)
                .build();

        // Deletion reuses the save template, since both return the refreshed list.
        renderToHTMLResponse("save", context, resp);
    }

    /**
     * Send a test request and return the status code & response
     */
    protected void test(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        // The test builds its own detached hook from the form and never persists it, so a hook can
        // be tried before it is saved.
        WebHook webHook = new DetachedWebHook(null);
        final MapBuilder<String, Object> contextBuilder = createContextBuilder(req);

        try
        {
            extractPostParameters(webHook, req);
            final RemoteService remote = new WebHookRemoteService(requestFactory, velocityHelper, webHook);
            // The handler writes into the shared contextBuilder, and its values reach the template
            // only if it runs before build is called below.
            remote.test(new ResponseHandler<Response>() {
                @Override
                public void handle(Response response) throws ResponseException {
                    // Any 2xx code counts as success: 204 gives true, while 302 or 404 give false.
                    contextBuilder.put("testSuccessful", response.getStatusCode() >= 200 && response.getStatusCode() < 300);
                    contextBuilder.put("testStatusCode", response.getStatusCode());
                    contextBuilder.put("testStatusText", response.getStatusText());
                }
            });
        }
        catch (Exception e)
        {
            // Any failure, including an invalid url or an unknown repository, is logged and
            // reported with status code 0 and the exception message in place of a response.
            PluginMetadata.LOG.error("Error testing Web Hook: " + webHook.toString(), e);

            contextBuilder.put("testSuccessful", false);
            contextBuilder.put("testStatusCode", 0);
            contextBuilder.put("testStatusText", e.getMessage());
        }

        renderToJSONResponse("test", contextBuilder.build(), resp);
    }

    private MapBuilder<String, Object> createContextBuilder(HttpServletRequest req)
    {
        // Every template gets the encoder, the plugin metadata and the request as its base
        // context, and callers add their own keys on top.
        return MapBuilder.<String, Object>builder()
                .put("encoder", EncodingUtils.instance())
                .put("pluginMetadata", PluginMetadata.instance())
                .put("request", req);
    }

    /**
     * Extract parameters from the HTTP request and set them on the Web Hook
     */
    private void extractPostParameters(WebHook webHook, HttpServletRequest request)
    {
        try
        {
            // Parsing through URL rejects malformed input and stores the URL's own string form.
            webHook.setUrl(new URL(request.getParameter("url")).toString());
        }
        catch (MalformedURLException e)
        {
            throw new IllegalArgumentException("Invalid url", e);
        }

        String repoName = request.getParameter("repoName");
        // A blank repository name makes the hook global, so getAllMatching returns it for every
        // repository.
        if (!StringUtils.isBlank(repoName))
        {
            RepositoryData repository = repositoryAdminService.getRepositoryData(repoName);
            if (repository == null)
            {
                throw new IllegalArgumentException("No repository called " + repoName + " exists");
            }
            // Stores the name that the repository service returns rather than the raw parameter.
            webHook.setRepoName(repository.getName());
        }
        else
        {
            webHook.setRepoName(null);
        }

        // Username is always overwritten, with null when the field is absent.
        webHook.setUsername(request.getParameter("username"));

        String password = request.getParameter("password");
        // A blank password leaves the current value in place, so editing a hook without retyping
        // its password keeps it. Non-blank input is stored after passing through
        // EncodingUtils.base64Encode.
        if (!StringUtils.isBlank(password))
        {
            webHook.setPassword(EncodingUtils.base64Encode(password));
        }

    }

    private Map<String,String> getRepoNameToDisplayName()
    {
        return repositoryAdminService.getRepositories().stream()
                .collect(Collectors.toMap(RepositoryData::getName, RepositoryData::getDisplayName));
    }

    private Map<String,String> getRepoDisplayNameToName()
    {
        // Keys are compared case-insensitively through a TreeMap, and on a duplicate display name
        // the first repository wins, so "Core" and "core" both map to whichever appears first.
        return repositoryAdminService.getRepositories().stream()
                .collect(Collectors.toMap(RepositoryData::getDisplayName, RepositoryData::getName,
                    (e1, e2) -> e1, () -> new TreeMap<>(String::compareToIgnoreCase)));
    }

    private void renderToHTMLResponse(String templateName, Map<String, Object> context, HttpServletResponse resp) throws IOException
    {
        // The content type is set before getWriter so the writer uses UTF-8. Templates are looked
        // up under /fecru-webhook-templates/ with a .vm suffix.
        resp.setContentType("text/html;charset=UTF-8");
        velocityHelper.renderVelocityTemplate("/fecru-webhook-templates/" + templateName + ".vm", context, resp.getWriter());
    }

    private void renderToJSONResponse(String templateName, Map<String, Object> context, HttpServletResponse resp) throws IOException
    {
        // Template lookup is the same as for HTML, but the response is declared as JSON.
        resp.setContentType("application/json;charset=UTF-8");
        velocityHelper.renderVelocityTemplate("/fecru-webhook-templates/" + templateName + ".vm", context, resp.getWriter());
    }
}
