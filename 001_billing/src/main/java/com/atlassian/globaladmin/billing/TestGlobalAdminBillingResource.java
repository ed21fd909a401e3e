/*
 * Integration tests for the admin billing resource under /rest/billing/1/instance. They check that
 * anonymous and non-admin callers are refused, and that an admin gets the expected uuid, pricing,
 * product usage, prospective prices, customer details and auto-upgrade flag. The lifecycle matches
 * the internal resource tests: one server and admin REST-assured setup per class, and a uuid reset
 * before each test. Each expected value comes from the SQL seed data loaded by RestTestHelper and
 * from the uuid set at the time of the request.
 */
package com.atlassian.globaladmin.billing;

import com.atlassian.globaladmin.billing.util.RestTestHelper;
import com.jayway.restassured.http.ContentType;

import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.jayway.restassured.RestAssured.expect;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

public class TestGlobalAdminBillingResource
{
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
        RestTestHelper.setUuidForTest(RestTestHelper.TEST_UUID);
    }
    @Test
    public void testGetUuidAnonymous() {
        // auth().none() overrides the preemptive admin credentials set in setUp, so this request
        // carries no Authorization header. The resource answers 403, not 401.
        expect().statusCode(Response.Status.FORBIDDEN.getStatusCode())
                .given().auth().none().when()
                .get("/rest/billing/1/instance/uuid");
    }

    @Test
    public void testGetPricingAnonymous() {
        expect().statusCode(Response.Status.FORBIDDEN.getStatusCode())
                .given().auth().none().when()
                .get("/rest/billing/1/instance/pricing");
    }

    @Test
    public void testGetPricingAsNonAdmin() {
        // The basic credentials given here replace the global admin ones for this request only, so
        // the call is made as an authenticated user who is not an admin.
        expect().statusCode(Response.Status.FORBIDDEN.getStatusCode())
                .given().auth().basic(RestTestHelper.NON_ADMIN_USERNAME, RestTestHelper.NON_ADMIN_PASSWORD).when()
                .get("/rest/billing/1/instance/pricing");
    }

    @Test
    public void testGetProductUsageAsNonAdmin() {
        expect().statusCode(Response.Status.FORBIDDEN.getStatusCode())
                .given().auth().basic(RestTestHelper.NON_ADMIN_USERNAME, RestTestHelper.NON_ADMIN_PASSWORD).when()
                .get("/rest/billing/1/instance/product-usage");
    }

    @Test
    public void testGetUuid() {
        expect().statusCode(Response.Status.OK.getStatusCode())
                .body("uuid", equalTo(RestTestHelper.TEST_UUID))
                .when()
                .get("/rest/billing/1/instance/uuid");
    }

    @Test
    public void testGetPricing() {
        // Exactly three active products must come back. Any extra or missing key fails the test,
        // whatever the order.
        expect().statusCode(Response.Status.OK.getStatusCode())
                .body("activeProducts.productKey", containsInAnyOrder("jira.ondemand", "confluence.ondemand",
                        "bamboo.ondemand"))
                .when()
                .get("/rest/billing/1/instance/pricing");
    }

    @Test
    public void testGetProductUsage() {
        // "application" gathers that field from every element of the top-level JSON array. Each
        // find closure then picks the single element for one application and reads its usage
        // count, which must be 1, 3 and 1 in the seeded data.
        expect().statusCode(Response.Status.OK.getStatusCode())
                .body("application", containsInAnyOrder("JIRA", "CONFLUENCE", "BAMBOO"))
                .body("find {it.application == 'JIRA'}.usage", equalTo(1))
                .body("find {it.application == 'CONFLUENCE'}.usage", equalTo(3))
                .body("find {it.application == 'BAMBOO'}.usage", equalTo(1))
                .when()
                .get("/rest/billing/1/instance/product-usage");

    }

    @Test
    public void testGetProspectivePrices() {
        // expected to add: bonfire.jira.ondemand, team.calendars.confluence.ondemand and com.gliffy.integration.confluence.ondemand
        // expected to deactivate: com.atlassian.confluence.plugins.confluence-questions.ondemand,
        // com.atlassian.servicedesk.ondemand and com.gliffy.integration.jira.ondemand
        String productKeys = "{\n" +
                "    \"productKeys\": [\n" +
                "        \"jira.ondemand\",\n" +
                "        \"confluence.ondemand\",\n" +
                "        \"bamboo.ondemand\",\n" +
                "        \"greenhopper.jira.ondemand\",\n" +
                "        \"com.atlassian.servicedesk.ondemand\",\n" +
                "        \"bonfire.jira.ondemand\",\n" +
                "        \"com.gliffy.integration.jira.ondemand\",\n" +
                "        \"com.atlassian.confluence.plugins.confluence-questions.ondemand\",\n" +
                "        \"team.calendars.confluence.ondemand\",\n" +
                "        \"com.gliffy.integration.confluence.ondemand\"\n" +
                "    ]\n" +
                "}";

        // The uuid is switched for this test only, because the expected active, new and
        // deactivated sets belong to the instance state behind TEST_UUID_PROSPECTIVE_PRICES. The
        // @Before hook restores TEST_UUID for the next test.
        RestTestHelper.setUuidForTest(RestTestHelper.TEST_UUID_PROSPECTIVE_PRICES);

        // The JSON built above is posted with a JSON content type, and the response must split its
        // results into three lists that each match exactly. greenhopper.jira.ondemand is sent but
        // is expected in none of the three lists.
        expect().statusCode(Response.Status.OK.getStatusCode())
                .body("activeProducts.productKey", containsInAnyOrder("jira.ondemand", "confluence.ondemand",
                        "bamboo.ondemand"))
                .body("newProducts.productKey", containsInAnyOrder("bonfire.jira.ondemand",
                        "com.gliffy.integration.confluence.ondemand", "team.calendars.confluence.ondemand"))
                .body("deactivatedProducts.productKey", containsInAnyOrder("com.atlassian.confluence.plugins.confluence-questions.ondemand",
                        "com.atlassian.servicedesk.ondemand", "com.gliffy.integration.jira.ondemand"))
                .when()
                .given().body(productKeys).contentType(ContentType.JSON)
                .post("/rest/billing/1/instance/prospective-prices");
    }

    @Test
    public void getCustomerDetails() {
        // root("creditCardDetails") makes every following body path relative to that nested
        // object, so "creditCardName" reads creditCardDetails.creditCardName.
        expect().statusCode(Response.Status.OK.getStatusCode())
                .root("creditCardDetails")
                .body("creditCardName", equalTo("Test User"))
                .body("creditCardType", equalTo("VISA"))
                .body("creditCardMaskedNumber", equalTo("xxxxxxxxxxxx1111"))
                .body("creditCardExpiryMonth", equalTo(12))
                .body("creditCardExpiryYear", equalTo(2014))
                .when()
                .get("/rest/billing/1/instance/customer-details");
    }

    @Test
    public void getIsAutoUpgrade() {
        // is(true) only matches a JSON boolean, so a string "true" in the response would fail.
        expect().statusCode(Response.Status.OK.getStatusCode())
                .body("autoUpgrade", is(true))
                .when()
                .get("/rest/billing/1/instance/is-auto-upgrade");
    }
}
