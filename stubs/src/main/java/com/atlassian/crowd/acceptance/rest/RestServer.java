package com.atlassian.crowd.acceptance.rest;

import java.net.URI;

/**
 * Stand-in for the outside test-server framework: a server that the acceptance suites start before
 * their tests and stop after them.
 */
public interface RestServer
{
    void before() throws Exception;

    void after() throws Exception;

    URI getBaseUrl();
}
