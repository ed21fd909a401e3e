/*
 * Every endpoint runs checkSysadmin first, then either parses the registry JSON or reads or writes
 * the single instance_property row named by OVERRIDE_PROPERTY. That row is the only state the
 * endpoints share. setOverride and deleteOverride change it, and every registry read looks it up
 * again. Nothing is cached, so a change applies from the next request. The registry is parsed into
 * a list of plain maps, and a single component is found by its "id" entry.
 */
package com.atlassian.globaladmin.chrome.rest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Admin-settings resource for system administrators: the admin view components of the component
 * registry, and the override URL that replaces the shipped registry while it is stored.
 */
@Path("admin-settings/1")
public class AdminSettingsResource
{
    private static final String SYSADMIN_GROUP = "system-administrators";

    private static final String OVERRIDE_PROPERTY = "component.registry.override";

    private static final String REGISTRY_RESOURCE = "/component-registry.json";

    @Context
    private DataSource dataSource;

    @Context
    private SecurityContext securityContext;

    @GET
    @Path("components")
    @Produces(MediaType.APPLICATION_JSON)
    public List<Map<String, Object>> getComponents() throws SQLException, IOException
    {
        checkSysadmin();
        return readRegistry();
    }

    @GET
    @Path("component/{componentId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Object> getComponent(@PathParam("componentId") final String componentId) throws SQLException, IOException
    {
        checkSysadmin();
        // The whole registry is read again on each call, and the first entry whose "id" equals the
        // path segment wins. An entry without an "id" never matches, because equals(null) is
        // false.
        for (Map<String, Object> component : readRegistry())
        {
            if (componentId.equals(component.get("id")))
            {
                return component;
            }
        }
        // When nothing matches, including when the registry is an empty array, the answer is 404.
        throw new WebApplicationException(Response.Status.NOT_FOUND);
    }

    /**
     * Declares no @Produces, so an anonymous caller gets 401 whatever it accepts.
     *
     * @return the stored override URL as text, empty when none is stored
     */
    @GET
    @Path("componentRegistry/override")
    public Response getOverride() throws SQLException
    {
        checkSysadmin();
        final String override = readOverride();
        // A missing row and a stored empty string both give the same empty 200 body.
        return Response.ok(override == null ? "" : override, MediaType.TEXT_PLAIN_TYPE).build();
    }

    @PUT
    @Path("componentRegistry/override")
    public void setOverride(final String url) throws SQLException
    {
        checkSysadmin();
        // MERGE with KEY (property_name) is H2's upsert, so a second PUT replaces the stored URL
        // rather than adding a row. The text is stored as sent and is only parsed as a URL on the
        // next registry read.
        update("MERGE INTO instance_property KEY (property_name) VALUES (?, ?)", OVERRIDE_PROPERTY, url);
    }

    @DELETE
    @Path("componentRegistry/override")
    public void deleteOverride() throws SQLException
    {
        checkSysadmin();
        // Deleting when nothing is stored changes no row and still succeeds. Either way,
        // readRegistry then falls back to the shipped file.
        update("DELETE FROM instance_property WHERE property_name = ?", OVERRIDE_PROPERTY);
    }

    /**
     * Anonymous callers get 401. A signed-in user who is not a system administrator gets an
     * exception that nothing maps, so the container answers 500.
     */
    private void checkSysadmin()
    {
        // This check has to come first, because the role check below calls
        // getUserPrincipal().getName().
        if (securityContext.getUserPrincipal() == null)
        {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        if (!securityContext.isUserInRole(SYSADMIN_GROUP))
        {
            throw new SecurityException(securityContext.getUserPrincipal().getName() + " is not a system administrator");
        }
    }

    /**
     * Reads the registry from the stored override URL, or from the shipped file when none is stored.
     */
    private List<Map<String, Object>> readRegistry() throws SQLException, IOException
    {
        final String override = readOverride();
        // The leading slash makes the classpath lookup start at the root. An override is opened
        // with URL.openStream, so any scheme the JDK can open works, such as the file: URI the
        // test uses. A malformed override makes new URL throw an IOException on every read until
        // the override is deleted.
        final InputStream registry = override == null ? getClass().getResourceAsStream(REGISTRY_RESOURCE) : new URL(override).openStream();
        return new ObjectMapper().readValue(registry, new TypeReference<List<Map<String, Object>>>() {});
    }

    private String readOverride() throws SQLException
    {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT property_value FROM instance_property WHERE property_name = ?"))
        {
            statement.setString(1, OVERRIDE_PROPERTY);
            try (ResultSet resultSet = statement.executeQuery())
            {
                // Only the first matching row is read. MERGE keyed on property_name keeps one row
                // per name.
                return resultSet.next() ? resultSet.getString(1) : null;
            }
        }
    }

    private void update(final String sql, final String... parameters) throws SQLException
    {
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql))
        {
            for (int i = 0; i < parameters.length; i++)
            {
                // Parameters are bound as strings in the order given, starting at JDBC index 1.
                statement.setString(i + 1, parameters[i]);
            }
            statement.executeUpdate();
        }
    }
}
