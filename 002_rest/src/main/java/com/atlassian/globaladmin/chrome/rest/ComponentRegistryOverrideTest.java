/*
 * The base class starts a fresh server with the sysadmin fixture SQL before the test and stops it
 * afterwards. The test writes a registry holding only "other" to a temporary file and stores its
 * file: URI as the override. It then checks that billing is missing while the override is stored
 * and is back once it is deleted. Both halves depend on the shipped registry holding a "billing"
 * entry and lacking "other".
 */
package com.atlassian.globaladmin.chrome.rest;

import com.atlassian.crowd.acceptance.tests.horde.rest.HordeRestServer;
import com.atlassian.crowd.plugins.usermanagement.rest.resource.RestResourceTest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.ws.rs.core.UriBuilder;

import org.junit.Test;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

/**
 * While an override is stored, the components are read from the registry it points at; once it is
 * deleted, the shipped registry is back.
 */
public class ComponentRegistryOverrideTest extends RestResourceTest
{
    public ComponentRegistryOverrideTest()
    {
        super(HordeRestServer.newServer()
                .withInitialSql("usermanagement_testdata_sysadmin.sql")
                .withPostUpgradeSql("setup-sysadmin.sql")
                .build());
    }

    @Test
    public void overrideReplacesShippedRegistryUntilDeleted() throws Exception
    {
        final File registry = File.createTempFile("component-registry", ".json");
        registry.deleteOnExit();
        Files.write(registry.toPath(), "[{\"id\": \"other\", \"name\": \"Other\", \"url\": \"/other\"}]".getBytes(StandardCharsets.UTF_8));

        // The PUT body is the URI text itself, which AdminSettingsResource stores as sent and
        // opens again on each registry read.
        asSysadmin("componentRegistry/override").put(registry.toURI().toString());

        assertThat(asSysadmin("components").get(String.class), containsString("\"other\""));
        // A 404 for billing shows that the override replaces the shipped registry instead of being
        // merged with it.
        assertEquals(404, asSysadmin("component/billing").get(ClientResponse.class).getStatus());

        asSysadmin("componentRegistry/override").delete();

        assertEquals(200, asSysadmin("component/billing").get(ClientResponse.class).getStatus());
        // "other" is gone again, so reads are back on the shipped file.
        assertEquals(404, asSysadmin("component/other").get(ClientResponse.class).getStatus());
    }

    private WebResource asSysadmin(final String path)
    {
        // Each call builds a new client resource under rest/admin-settings/1, with HTTP Basic
        // credentials for sysadmin.
        return restResourceHelper.getAuthenticatedWebResourceAsSysadmin(UriBuilder.fromUri(restResourceHelper.getRestServer().getBaseUrl())
                .path("rest/admin-settings/1").path(path).build());
    }
}
