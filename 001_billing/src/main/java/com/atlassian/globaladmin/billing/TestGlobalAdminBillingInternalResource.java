/*
 * Integration tests for the internal billing REST endpoints, which read, delete and set the stored
 * instance uuid and report product usage. The class-level setup starts a test server with a seeded
 * database through RestTestHelper and makes REST-assured send admin credentials with every
 * request. Before each test the uuid is reset to RestTestHelper.TEST_UUID, so the tests that
 * delete or overwrite it leave nothing behind for the next one. The server is shut down once,
 * after all tests have run.
 */
package com.atlassian.globaladmin.billing;

import com.atlassian.globaladmin.billing.util.RestTestHelper;

import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.jayway.restassured.RestAssured.expect;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.equalTo;

public class TestGlobalAdminBillingInternalResource
{
    /**
     * Value the set-uuid test writes; it differs from RestTestHelper.TEST_UUID so the follow-up GET
     * proves the POST changed the stored value.
     */
    private static final String NEW_UUID = "new-uuid";

    @BeforeClass
    public static void setUp() throws Exception {
        RestTestHelper.setupInstanceDatabase();
        RestTestHelper.setUpRestAssuredAsAdmin();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        RestTestHelper.tearDown();
    }

    @Before
    public void setUpForEachTest() {
        // JUnit does not fix the order of test methods, and testDeleteUuid and testSetUuid change
        // the uuid held by the server. Resetting it here keeps testGetUuid from depending on which
        // test ran before it.
        RestTestHelper.setUuidForTest(RestTestHelper.TEST_UUID);
    }

    @Test
    public void testGetUuid() {
        expect().statusCode(Response.Status.OK.getStatusCode())
                .body("uuid", equalTo(RestTestHelper.TEST_UUID))
                .when()
                .get("/rest/internal-billing/1/uuid");
    }

    @Test
    public void testDeleteUuid() {
        expect().statusCode(Response.Status.NO_CONTENT.getStatusCode())
                .when()
                .delete("/rest/internal-billing/1/uuid");

        // Once the uuid is deleted, the GET answers 204 No Content with no body, not 404.
        expect().statusCode(Response.Status.NO_CONTENT.getStatusCode())
                .when()
                .get("/rest/internal-billing/1/uuid");
    }

    @Test
    public void testSetUuid() {
        expect().statusCode(Response.Status.OK.getStatusCode())
                .body("uuid", equalTo(NEW_UUID))
                .when()
                .post("/rest/internal-billing/1/uuid/{uuid}", NEW_UUID);

        // The second GET shows that the new value was stored on the server, not just echoed back
        // in the POST response.
        expect().statusCode(Response.Status.OK.getStatusCode())
                .body("uuid", equalTo(NEW_UUID))
                .when()
                .get("/rest/internal-billing/1/uuid");
    }

    @Test
    public void testGetUsage() {
       // containsInAnyOrder fails if the products array holds any key beyond these five or lacks
       // one of them; only their order is free.
       expect().statusCode(Response.Status.OK.getStatusCode())
                .body("products.productKey", containsInAnyOrder("jira.ondemand", "confluence.ondemand",
                        "greenhopper.jira.ondemand", "bamboo.ondemand", "com.gliffy.integration.jira.ondemand"))
                .when()
                .get("/rest/internal-billing/1/usage");
    }
}
