package com.atlassian.crowd.plugins.usermanagement.rest.resource;

import com.atlassian.crowd.acceptance.rest.RestServer;

import org.junit.After;
import org.junit.Before;

/**
 * Stand-in for the outside test framework's JUnit 4 base: starts the server before each test and
 * stops it after.
 */
public abstract class RestResourceTest
{
    protected final RestResourceHelper restResourceHelper;

    protected RestResourceTest(final RestServer restServer)
    {
        restResourceHelper = new RestResourceHelper(restServer);
    }

    @Before
    public void startServer() throws Exception
    {
        restResourceHelper.before();
    }

    @After
    public void stopServer() throws Exception
    {
        restResourceHelper.after();
    }
}
