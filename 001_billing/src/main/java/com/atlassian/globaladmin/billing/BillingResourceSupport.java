package com.atlassian.globaladmin.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * What the billing resources share: the instance database, the stored instance UUID and the check
 * that lets only administrators through.
 */
abstract class BillingResourceSupport
{
    static final String ADMIN_GROUP = "administrators";

    static final String UUID_PROPERTY = "uuid";

    @Context
    private DataSource dataSource;

    @Context
    private SecurityContext securityContext;

    /**
     * Answers 403 to anyone who is not an administrator, anonymous callers included.
     */
    void checkAdmin()
    {
        // 403 comes back even for a caller with no login, unlike checkSysadmin in the
        // admin-settings resource, which answers 401 first.
        if (!securityContext.isUserInRole(ADMIN_GROUP))
        {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
    }

    /**
     * @return the stored instance UUID, or null when none is stored
     */
    String getStoredUuid() throws SQLException
    {
        // The quoted label keeps the key lower case. H2 folds an unquoted label to upper case, and
        // get("uuid") would then miss.
        final List<Map<String, Object>> rows = query("SELECT property_value AS \"uuid\" FROM instance_property WHERE property_name = ?", UUID_PROPERTY);
        // Only the first matching row counts. A stored NULL value also gives null, the same as no
        // row.
        return rows.isEmpty() ? null : (String) rows.get(0).get("uuid");
    }

    /**
     * @return one map a row, keyed by column label, so that the labels name the JSON fields
     */
    List<Map<String, Object>> query(final String sql, final Object... parameters) throws SQLException
    {
        // Each call opens and closes its own connection, so two calls in one request are not one
        // transaction.
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = prepare(connection, sql, parameters);
             ResultSet resultSet = statement.executeQuery())
        {
            final ResultSetMetaData metaData = resultSet.getMetaData();
            final List<Map<String, Object>> rows = new ArrayList<>();
            while (resultSet.next())
            {
                final Map<String, Object> row = new LinkedHashMap<>();
                for (int column = 1; column <= metaData.getColumnCount(); column++)
                {
                    // The LinkedHashMap keeps the select order, so the JSON fields follow the SQL.
                    // If two columns share a label, the later one wins.
                    row.put(metaData.getColumnLabel(column), resultSet.getObject(column));
                }
                rows.add(row);
            }
            return rows;
        }
    }

    /**
     * The row count is dropped, so a delete that matches nothing succeeds silently.
     */
    void update(final String sql, final Object... parameters) throws SQLException
    {
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = prepare(connection, sql, parameters))
        {
            statement.executeUpdate();
        }
    }

    private static PreparedStatement prepare(final Connection connection, final String sql, final Object... parameters) throws SQLException
    {
        final PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++)
        {
            // Parameters bind by position, starting at 1, in the order given.
            statement.setObject(i + 1, parameters[i]);
        }
        return statement;
    }
}
