/*
 * withInitialSql and withPostUpgradeSql must be set before before(), which runs the initial script
 * and then the post-upgrade script on one connection; build() returns the same object. One
 * JdbcDataSource is both injected into resources and used by BasicAuthFilter, so authentication
 * and resources see the same rows. Anonymous requests get an empty group list, so every
 * isUserInRole check on them is false. after() issues SHUTDOWN, which drops the in-memory database
 * that DB_CLOSE_DELAY=-1 kept open between connections.
 */
package com.atlassian.crowd.acceptance.tests.horde.rest;

import com.atlassian.crowd.acceptance.rest.RestServer;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.PackagesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.inject.SingletonTypeInjectableProvider;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.sql.DataSource;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;

/**
 * Stand-in for the outside test server. {@link #before()} loads a fresh in-memory H2 database from
 * the initial and post-upgrade SQL resources, then serves every JAX-RS root resource under
 * com.atlassian.globaladmin with Jersey 1 on the JDK's HTTP server at http://localhost:8095/crowd/rest,
 * JSON through Jackson, the database handed to resources as a {@link DataSource} through {@code @Context}.
 * HTTP Basic credentials are checked against the users in the database; a request without them goes
 * on anonymous.
 */
public class HordeRestServer implements RestServer
{
    private static final int PORT = 8095;

    private static final String RESOURCE_PACKAGE = "com.atlassian.globaladmin";

    private String initialSql;

    private String postUpgradeSql;

    private JdbcDataSource dataSource;

    private HttpServer httpServer;

    public static HordeRestServer newServer()
    {
        return new HordeRestServer();
    }

    public HordeRestServer withInitialSql(final String resource)
    {
        initialSql = resource;
        return this;
    }

    public HordeRestServer withPostUpgradeSql(final String resource)
    {
        postUpgradeSql = resource;
        return this;
    }

    public HordeRestServer build()
    {
        return this;
    }

    @Override
    public void before() throws Exception
    {
        dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:horde;DB_CLOSE_DELAY=-1");
        try (Connection connection = dataSource.getConnection())
        {
            runScript(connection, initialSql);
            runScript(connection, postUpgradeSql);
        }

        final ResourceConfig config = new PackagesResourceConfig(RESOURCE_PACKAGE);
        config.getClasses().add(JacksonJsonProvider.class);
        config.getSingletons().add(new SingletonTypeInjectableProvider<Context, DataSource>(DataSource.class, dataSource) {});
        config.getContainerRequestFilters().add(new BasicAuthFilter(dataSource));

        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        httpServer.createContext(getBaseUrl().getPath() + "/rest", ContainerFactory.createContainer(HttpHandler.class, config));
        httpServer.start();
    }

    /**
     * Stops the server and discards the database, so the next {@link #before()} starts clean.
     */
    @Override
    public void after() throws Exception
    {
        httpServer.stop(0);
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement())
        {
            statement.execute("SHUTDOWN");
        }
    }

    @Override
    public URI getBaseUrl()
    {
        return URI.create("http://localhost:" + PORT + "/crowd");
    }

    private static void runScript(final Connection connection, final String resource) throws Exception
    {
        try (Reader script = new InputStreamReader(HordeRestServer.class.getResourceAsStream("/" + resource), StandardCharsets.UTF_8))
        {
            RunScript.execute(connection, script);
        }
    }

    /**
     * Checks HTTP Basic credentials against cwd_user (401 when they are wrong) and sets a
     * SecurityContext on every request, anonymous ones too; a role is the name of a group the
     * user belongs to.
     */
    private static class BasicAuthFilter implements ContainerRequestFilter
    {
        private final DataSource dataSource;

        BasicAuthFilter(final DataSource dataSource)
        {
            this.dataSource = dataSource;
        }

        @Override
        public ContainerRequest filter(final ContainerRequest request)
        {
            final String header = request.getHeaderValue(HttpHeaders.AUTHORIZATION);
            Principal principal = null;
            List<String> groups = new ArrayList<>();
            if (header != null && header.startsWith("Basic "))
            {
                final String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
                if (!column("SELECT credential FROM cwd_user WHERE user_name = ?", credentials[0]).contains(credentials[1]))
                {
                    throw new WebApplicationException(Response.Status.UNAUTHORIZED);
                }
                principal = () -> credentials[0];
                groups = column("SELECT group_name FROM cwd_membership WHERE user_name = ?", credentials[0]);
            }
            request.setSecurityContext(new UserSecurityContext(principal, groups));
            return request;
        }

        private List<String> column(final String sql, final String userName)
        {
            try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql))
            {
                statement.setString(1, userName);
                final List<String> values = new ArrayList<>();
                try (ResultSet resultSet = statement.executeQuery())
                {
                    while (resultSet.next())
                    {
                        values.add(resultSet.getString(1));
                    }
                }
                return values;
            }
            catch (SQLException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    private static class UserSecurityContext implements SecurityContext
    {
        private final Principal principal;

        private final List<String> groups;

        UserSecurityContext(final Principal principal, final List<String> groups)
        {
            this.principal = principal;
            this.groups = groups;
        }

        @Override
        public Principal getUserPrincipal()
        {
            return principal;
        }

        @Override
        public boolean isUserInRole(final String role)
        {
            return groups.contains(role);
        }

        @Override
        public boolean isSecure()
        {
            return false;
        }

        @Override
        public String getAuthenticationScheme()
        {
            return principal == null ? null : BASIC_AUTH;
        }
    }
}
