/*
 * Sends a changeset notification to a web hook's URL as an HTTP POST with a JSON body rendered
 * from a Velocity template. Both ping and test build their request through createRequest. It adds
 * basic authentication when a username and stored password are both non-blank, sets JSON headers,
 * and renders the payload from a context holding an encoder, the plugin metadata and a
 * WebHookPayload. ping logs failures instead of throwing, while test passes the response to the
 * caller's handler and lets ResponseException propagate.
 */
package com.atlassian.fecru.plugin.webhooks.remote;

import com.atlassian.fecru.plugin.commithook.util.EncodingUtils;
import com.atlassian.fecru.plugin.commithook.util.MapBuilder;
import com.atlassian.fecru.plugin.webhooks.PluginMetadata;
import com.atlassian.fecru.plugin.webhooks.WebHook;
import com.atlassian.fisheye.plugin.web.helpers.VelocityHelper;
import com.atlassian.fisheye.spi.data.ChangesetDataFE;
import com.atlassian.fisheye.spi.data.RepositoryDataFE;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseHandler;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class WebHookRemoteService implements RemoteService
{
    private final RequestFactory<Request<?, Response>> requestFactory;
    private final VelocityHelper velocityHelper;
    /**
     * Supplies the target URL and credentials for every request, and the id and URL that ping
     * writes into its error log.
     */
    private final WebHook webHook;
    
    public WebHookRemoteService(RequestFactory<Request<?, Response>> requestFactory,
            VelocityHelper velocityHelper, WebHook webHook)
    {
        this.requestFactory = requestFactory;
        this.velocityHelper = velocityHelper;
        this.webHook = webHook;
    }
    
    /**
     * A non-2xx response is turned into a ResponseException inside the handler so it reaches the
     * same catch as transport failures. There it is logged with the hook id, URL, repository name
     * and changeset id and then swallowed, so the caller never sees an exception.
     */
    public void ping(final RepositoryDataFE repository, final ChangesetDataFE changeset)
    {
        try
        {
            createRequest(repository, changeset).execute(new ResponseHandler<Response>()
            {
                public void handle(Response response) throws ResponseException
                {
                    if (!response.isSuccessful())
                    {
                        throw new ResponseException("Expected a 2xx status code, got "
                                + response.getStatusCode() + "Cause: " + response.getStatusText());
                    }
                }
            });
        }
        catch (ResponseException e)
        {
            PluginMetadata.LOG.error(String.format("An error occurred while executing Web Hook\n"
                    + "\tid   -> %d\n"
                    + "\turl  -> %s\n"
                    + "\trepo -> %s\n"
                    + "\tcsid -> %s\n",
                    webHook.getID(), webHook.getUrl(), repository.getName(), changeset.getCsid()), e);
        }
    }

    /**
     * Builds a sample repository and changeset, so the hook's endpoint can be exercised without a
     * real commit. The caller's handler alone decides what counts as success.
     */
    public void test(ResponseHandler<Response> responseHandler) throws ResponseException
    {
        RepositoryDataFE repository = new RepositoryDataFE("WEBHOOK-TEST", "WEBHOOK-TEST", true, RepositoryDataFE.RepositoryState.RUNNING, true);
        ChangesetDataFE changeset = ChangesetDataFE.newBuilder().setCsid("1337").setDisplayId("1337")
            .setBranches(Collections.singleton("trunk")).setParents(Collections.singleton("1336"))
            .setAuthor("charlie").setComment("This is a fake commit used to test FishEye Web Hooks connection. Please ignore")
            .setDate(new Date()).build();

        createRequest(repository, changeset).execute(responseHandler);
    }

    private Request<?, Response> createRequest(RepositoryDataFE repository, ChangesetDataFE changeset)
    {
        Request<?, Response> request = requestFactory.createRequest(Request.MethodType.POST, webHook.getUrl());
        
        // The stored password is base64 encoded
        if (!StringUtils.isBlank(webHook.getUsername())
                && !StringUtils.isBlank(webHook.getPassword()))
        {
            // Credentials are bound to the host parsed from the hook URL; URI.create throws
            // IllegalArgumentException if that URL is not a valid URI.
            request.addBasicAuthentication(URI.create(webHook.getUrl()).getHost(), 
                    StringUtils.defaultString(webHook.getUsername()),
                    StringUtils.defaultString(EncodingUtils.base64Decode(webHook.getPassword())));
        }
        
        request.setHeader("Content-Type", "application/json");
        request.setHeader("Content-Encoding", "UTF-8");
        
        StringWriter writer = new StringWriter();

        try
        {
            // If rendering throws IOException, the error is only logged and the request still goes
            // out with whatever the writer holds, which may be an empty body.
            velocityHelper.renderVelocityTemplate(
                    getClass().getResourceAsStream("/fecru-webhook-templates/payload.vm"),
                    new HashMap<String, Object>(
                            createContextBuilder().put("payload", new WebHookPayload(repository, changeset)).build()),
                    writer);
        }
        catch (IOException e)
        {
            PluginMetadata.LOG.error("An error occurred while marshalling the Web Hook payload", e);
        }

        request.setEntity(writer.toString());
        
        return request;
    }
    
    /**
     * Returns the builder rather than a built map, so createRequest can add the payload entry
     * before building.
     */
    private MapBuilder<String, Object> createContextBuilder()
    {
        return MapBuilder.<String, Object>builder()
               .put("encoder", EncodingUtils.instance())
               .put("pluginMetadata", PluginMetadata.instance());
    }
}
