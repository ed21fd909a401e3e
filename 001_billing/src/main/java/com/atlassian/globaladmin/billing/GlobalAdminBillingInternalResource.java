package com.atlassian.globaladmin.billing;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import static java.util.Collections.singletonMap;

/**
 * Internal billing resource: the instance UUID and the usage of the installed products.
 */
@Path("internal-billing/1")
@Produces(MediaType.APPLICATION_JSON)
public class GlobalAdminBillingInternalResource extends BillingResourceSupport
{
    /**
     * Users who can use each installed product's application, counted once even when several of
     * their groups grant it.
     */
    private static final String USAGE_SQL = "SELECT p.product_key AS \"productKey\", COUNT(DISTINCT m.user_name) AS \"usage\""
            + " FROM installed_product p LEFT JOIN application_access a ON a.application = p.application"
            + " LEFT JOIN cwd_membership m ON m.group_name = a.group_name GROUP BY p.product_key";

    /**
     * @return 200 with the stored UUID, or 204 when none is stored
     */
    @GET
    @Path("uuid")
    public Response getUuid() throws SQLException
    {
        checkAdmin();
        final String uuid = getStoredUuid();
        // A 204 carries no body, so clients must check the status. The billing/1/instance/uuid
        // endpoint instead answers 200 with a null uuid.
        return uuid == null ? Response.noContent().build() : Response.ok(singletonMap("uuid", uuid)).build();
    }

    @POST
    @Path("uuid/{uuid}")
    public Map<String, String> setUuid(@PathParam("uuid") final String uuid) throws SQLException
    {
        // The UUID is a path segment, so it can never contain a slash.
        checkAdmin();
        // KEY (property_name) makes a second set replace the stored value instead of adding a row.
        // The values fill the columns in table order: name, then value.
        update("MERGE INTO instance_property KEY (property_name) VALUES (?, ?)", UUID_PROPERTY, uuid);
        return singletonMap("uuid", uuid);
    }

    @DELETE
    @Path("uuid")
    public void deleteUuid() throws SQLException
    {
        checkAdmin();
        // Deleting when nothing is stored still answers 204, as every void resource method does.
        update("DELETE FROM instance_property WHERE property_name = ?", UUID_PROPERTY);
    }

    @GET
    @Path("usage")
    public Map<String, List<Map<String, Object>>> getUsage() throws SQLException
    {
        checkAdmin();
        // A product with no access rows still appears, with usage 0. The LEFT JOINs keep it, and
        // COUNT(DISTINCT) skips the nulls.
        return singletonMap("products", query(USAGE_SQL));
    }
}
