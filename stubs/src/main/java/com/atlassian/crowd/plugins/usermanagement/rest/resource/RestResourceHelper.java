/*
 * All resources share one Client. Each signed-in resource gets its own Basic filter, with the user
 * name reused as the password.
 */
package com.atlassian.crowd.plugins.usermanagement.rest.resource;

import com.atlassian.crowd.acceptance.rest.RestServer;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import java.net.URI;

/**
 * Stand-in for the outside test framework's helper: starts and stops a {@link RestServer} and
 * hands out Jersey client resources, anonymous or signed in as the fixture's admin or sysadmin.
 */
public class RestResourceHelper
{
    private final RestServer restServer;

    private final Client client = Client.create();

    public RestResourceHelper(final RestServer restServer)
    {
        this.restServer = restServer;
    }

    public void before() throws Exception
    {
        restServer.before();
    }

    public void after() throws Exception
    {
        restServer.after();
    }

    public RestServer getRestServer()
    {
        return restServer;
    }

    public WebResource getWebResource(final URI uri)
    {
        return client.resource(uri);
    }

    public WebResource getAuthenticatedWebResourceAsAdmin(final URI uri)
    {
        return getAuthenticatedWebResource(uri, "admin", "admin");
    }

    public WebResource getAuthenticatedWebResourceAsSysadmin(final URI uri)
    {
        return getAuthenticatedWebResource(uri, "sysadmin", "sysadmin");
    }

    private WebResource getAuthenticatedWebResource(final URI uri, final String username, final String password)
    {
        final WebResource webResource = getWebResource(uri);
        webResource.addFilter(new HTTPBasicAuthFilter(username, password));
        return webResource;
    }
}
