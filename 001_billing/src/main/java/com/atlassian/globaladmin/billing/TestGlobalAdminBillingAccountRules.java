package com.atlassian.globaladmin.billing;

import com.atlassian.globaladmin.billing.util.RestTestHelper;
import com.jayway.restassured.http.ContentType;

import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.jayway.restassured.RestAssured.delete;
import static com.jayway.restassured.RestAssured.expect;
import static org.hamcrest.Matchers.empty;

/**
 * The billing rules the other suites leave out: a request without product keys, and an instance
 * whose UUID names no billing account. Neither test needs the UUID reset that the other suites do
 * before each test: the 400 comes before any account lookup.
 */
public class TestGlobalAdminBillingAccountRules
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

    @Test
    public void testProspectivePricesWithoutProductKeys() {
        // "{}" is valid JSON but has no productKeys, so the resource answers 400.
        expect().statusCode(Response.Status.BAD_REQUEST.getStatusCode())
                .when()
                .given().body("{}").contentType(ContentType.JSON)
                .post("/rest/billing/1/instance/prospective-prices");
    }

    @Test
    public void testNoAccountWithoutUuid() {
        // This makes sure no UUID is stored whatever ran before. The delete answers 204 even when
        // nothing is stored.
        delete("/rest/internal-billing/1/uuid");

        // Without a UUID, pricing still answers 200 with an empty list, while the two lookups
        // below answer 404.
        expect().statusCode(Response.Status.OK.getStatusCode())
                .body("activeProducts", empty())
                .when()
                .get("/rest/billing/1/instance/pricing");
        expect().statusCode(Response.Status.NOT_FOUND.getStatusCode())
                .when()
                .get("/rest/billing/1/instance/customer-details");
        expect().statusCode(Response.Status.NOT_FOUND.getStatusCode())
                .when()
                .get("/rest/billing/1/instance/is-auto-upgrade");
    }
}
