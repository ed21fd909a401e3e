/*
 * Integration tests that check who may call three admin-settings REST endpoints on a server seeded
 * from SQL scripts. Each test builds an endpoint URI from a shared base-URL builder, sends a GET,
 * PUT or DELETE as an anonymous caller, a regular admin or a sysadmin through the inherited
 * restResourceHelper, and asserts the response status. Anonymous calls are expected to be
 * unauthorized, regular-admin calls to return 500, and sysadmin calls to return 200 or 204. The
 * sysadmin PUT test deletes its override afterwards so the value does not stay set on the server.
 */
package com.atlassian.globaladmin.chrome.rest;

import com.atlassian.crowd.acceptance.rest.RestServer;
import com.atlassian.crowd.acceptance.tests.horde.rest.HordeRestServer;
import com.atlassian.crowd.plugins.usermanagement.rest.resource.RestResourceTest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.net.URI;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.junit.Test;

import static com.atlassian.crowd.plugins.usermanagement.rest.resource.HttpMatchers.isUnauthorized;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

public class UnifiedAdminChromeTest extends RestResourceTest
{
    public UnifiedAdminChromeTest()
    {
        // The server loads an initial SQL script and then a post-upgrade script; the authenticated
        // requests below rely on whatever accounts and data these scripts provide.
        super(HordeRestServer.newServer()
                .withInitialSql("usermanagement_testdata_sysadmin.sql")
                .withPostUpgradeSql("setup-sysadmin.sql")
                .build());
    }

    @Test
    public void unauthenticatedUserShouldNotBeAbleToAccessViewComponentsResource()
    {
        final URI uri = getViewComponentsUri();

        // No credentials are attached, so the isUnauthorized matcher checks the server's rejection
        // of an unauthenticated caller rather than a role check.
        final ClientResponse response = requestAsAnon(uri, MediaType.APPLICATION_JSON_TYPE).get(ClientResponse.class);

        assertThat(response, isUnauthorized());
    }

    @Test
    public void unauthenticatedUserShouldNotBeAbleToGetComponentConfigurationResource()
    {
        final URI uri = getComponentConfigResourceUri();

        final ClientResponse response = requestAsAnon(uri, MediaType.APPLICATION_JSON_TYPE).get(ClientResponse.class);

        assertThat(response, isUnauthorized());
    }

    @Test
    public void unauthenticatedUserShouldNotBeAbleToGetComponentRegistryOverrideResource()
    {
        final URI uri = getComponentRegistryOverrideResourceUri();

        final ClientResponse response = requestAsAnon(uri, MediaType.APPLICATION_JSON_TYPE).get(ClientResponse.class);

        assertThat(response, isUnauthorized());
    }

    @Test
    public void unauthenticatedUserShouldNotBeAbleToPutComponentRegistryOverrideResource()
    {
        final URI uri = getComponentRegistryOverrideResourceUri();

        // The PUT carries no body; the assertion only covers that an anonymous caller is turned
        // away.
        final ClientResponse response = requestAsAnon(uri, MediaType.APPLICATION_JSON_TYPE).put(ClientResponse.class);

        assertThat(response, isUnauthorized());
    }

    @Test
    public void unauthenticatedUserShouldNotBeAbleToDeleteComponentRegistryOverrideResource()
    {
        final URI uri = getComponentRegistryOverrideResourceUri();

        final ClientResponse response = requestAsAnon(uri, MediaType.APPLICATION_JSON_TYPE).delete(ClientResponse.class);

        assertThat(response, isUnauthorized());
    }

    @Test
    public void regularAdminShouldNotBeAbleToAccessViewComponentsResource()
    {
        final URI uri = getViewComponentsUri();

        final ClientResponse response = requestAsRegularAdmin(uri, MediaType.APPLICATION_JSON_TYPE).get(ClientResponse.class);
        // An authenticated admin without sysadmin rights is expected to get exactly 500 here,
        // which is distinct from the unauthorized result for anonymous callers; the same status is
        // pinned for every regular-admin test below.
        assertEquals(500, response.getStatus());
    }

    @Test
    public void regularAdminShouldNotBeAbleToGetComponentConfigurationResource()
    {
        final URI uri = getComponentConfigResourceUri();

        final ClientResponse response = requestAsRegularAdmin(uri, MediaType.APPLICATION_JSON_TYPE)
                .get(ClientResponse.class);

        assertEquals(500, response.getStatus());
    }

    @Test
    public void regularAdminShouldNotBeAbleToGetComponentRegistryOverrideResource()
    {
        final URI uri = getComponentRegistryOverrideResourceUri();

        // The override resource is requested with a plain-text Accept header, unlike the JSON used
        // for the components and component-configuration resources.
        final ClientResponse response = requestAsRegularAdmin(uri, MediaType.TEXT_PLAIN_TYPE).get(ClientResponse.class);

        assertEquals(500, response.getStatus());
    }

    @Test
    public void regularAdminShouldNotBeAbleToPutComponentRegistryOverrideResource()
    {
        final URI uri = getComponentRegistryOverrideResourceUri();

        final ClientResponse response = requestAsRegularAdmin(uri, MediaType.TEXT_PLAIN_TYPE).put(ClientResponse.class);

        assertEquals(500, response.getStatus());
    }

    @Test
    public void regularAdminShouldNotBeAbleToDeleteComponentRegistryOverrideResource()
    {
        final URI uri = getComponentRegistryOverrideResourceUri();

        final ClientResponse response = requestAsRegularAdmin(uri, MediaType.TEXT_PLAIN_TYPE).delete(ClientResponse.class);

        assertEquals(500, response.getStatus());
    }

    @Test
    public void sysadminUserShouldBeAbleToAccessViewComponentsResource()
    {
        final URI uri = getViewComponentsUri();

        final ClientResponse response = requestAsSysadmin(uri, MediaType.APPLICATION_JSON_TYPE).get(ClientResponse.class);
        assertEquals(200, response.getStatus());
    }

    @Test
    public void sysadminAdminShouldBeAbleToGetComponentConfigurationResource()
    {
        final URI uri = getComponentConfigResourceUri();

        final ClientResponse response = requestAsSysadmin(uri, MediaType.APPLICATION_JSON_TYPE)
                .get(ClientResponse.class);

        assertEquals(200, response.getStatus());
    }

    @Test
    public void sysadminAdminShouldBeAbleToPutComponentRegistryOverrideResource()
    {
        final URI uri = getComponentRegistryOverrideResourceUri();

        final ClientResponse response = restResourceHelper.getAuthenticatedWebResourceAsSysadmin(uri)
                .entity("http://testUrl").put(ClientResponse.class);

        assertEquals(204, response.getStatus());

        // Removes the override just set so it does not remain in place on the shared server.
        restResourceHelper.getAuthenticatedWebResourceAsSysadmin(uri).delete();
    }

    @Test
    public void sysadminAdminShouldBeAbleToDeleteComponentRegistryOverrideResource()
    {
        final URI uri = getComponentRegistryOverrideResourceUri();

        // No override is set within this test before the DELETE, and 204 is still the expected
        // status.
        final ClientResponse response = requestAsSysadmin(uri, MediaType.TEXT_PLAIN_TYPE).delete(ClientResponse.class);

        assertEquals(204, response.getStatus());
    }

    @Test
    public void sysadminAdminShouldBeAbleToGetComponentRegistryOverrideResource()
    {
        final URI uri = getComponentRegistryOverrideResourceUri();

        // Sent without an explicit Accept header, unlike the other override requests, and expects
        // 200.
        final ClientResponse response = restResourceHelper.getAuthenticatedWebResourceAsSysadmin(uri).get(ClientResponse.class);

        assertEquals(200, response.getStatus());
    }

    private URI getViewComponentsUri()
    {
        return getAdminSettingsBaseUrl().path("components").build();
    }

    private UriBuilder getAdminSettingsBaseUrl()
    {
        final RestServer restServer = restResourceHelper.getRestServer();
        return UriBuilder.fromUri(restServer.getBaseUrl().toString())
                .path("rest")
                .path("admin-settings")
                .path("1");
    }

    private URI getComponentConfigResourceUri()
    {
        // Targets the configuration of the component named billing, e.g.
        // .../rest/admin-settings/1/component/billing.
        return getAdminSettingsBaseUrl()
                .path("component")
                .path("billing")
                .build();
    }

    private URI getComponentRegistryOverrideResourceUri()
    {
        // Yields .../rest/admin-settings/1/componentRegistry/override, the single resource used by
        // the GET, PUT and DELETE tests.
        return getAdminSettingsBaseUrl()
                .path("componentRegistry")
                .path("override")
                .build();
    }

    /**
     * Uses the plain web resource with no authentication, so the request reaches the server as an
     * anonymous user.
     */
    private WebResource.Builder requestAsAnon(final URI uri, final MediaType acceptType)
    {
        return restResourceHelper.getWebResource(uri).accept(acceptType);
    }

    /**
     * Authenticates as the regular admin account and sets the given Accept type.
     */
    private WebResource.Builder requestAsRegularAdmin(final URI uri, final MediaType acceptType)
    {
        return restResourceHelper
                .getAuthenticatedWebResourceAsAdmin(uri).accept(acceptType);
    }

    /**
     * Same as the regular-admin builder but authenticated as the sysadmin account.
     */
    private WebResource.Builder requestAsSysadmin(final URI uri, final MediaType acceptType)
    {
        return restResourceHelper
                .getAuthenticatedWebResourceAsSysadmin(uri).accept(acceptType);
    }
}
