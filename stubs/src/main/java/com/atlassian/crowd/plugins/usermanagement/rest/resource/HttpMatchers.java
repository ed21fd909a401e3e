/*
 * Matches a Jersey client response only when its status is 401.
 */
package com.atlassian.crowd.plugins.usermanagement.rest.resource;

import com.sun.jersey.api.client.ClientResponse;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

/**
 * Stand-in for the outside test framework's matchers on Jersey client responses.
 */
public class HttpMatchers
{
    public static Matcher<ClientResponse> isUnauthorized()
    {
        return new TypeSafeMatcher<ClientResponse>()
        {
            @Override
            protected boolean matchesSafely(final ClientResponse response)
            {
                return response.getStatus() == ClientResponse.Status.UNAUTHORIZED.getStatusCode();
            }

            @Override
            public void describeTo(final Description description)
            {
                description.appendText("a response with status 401");
            }
        };
    }
}
