/*
 * Shared static setup for the billing REST integration tests. It starts a test server seeded from
 * SQL scripts, sets REST-assured's global defaults, and sets the instance uuid through the
 * internal endpoint. All of this state is static and shared by every test in the JVM. The expected
 * order of calls is setupInstanceDatabase, then one of the setUpRestAssured methods, then
 * setUuidForTest, with tearDown last.
 */
package com.atlassian.globaladmin.billing.util;

import com.atlassian.crowd.acceptance.tests.horde.rest.HordeRestServer;
import com.atlassian.crowd.plugins.usermanagement.rest.resource.RestResourceHelper;
import com.jayway.restassured.parsing.Parser;

import static com.jayway.restassured.RestAssured.authentication;
import static com.jayway.restassured.RestAssured.basePath;
import static com.jayway.restassured.RestAssured.defaultParser;
import static com.jayway.restassured.RestAssured.enableLoggingOfRequestAndResponseIfValidationFails;
import static com.jayway.restassured.RestAssured.port;
import static com.jayway.restassured.RestAssured.post;
import static com.jayway.restassured.RestAssured.preemptive;
import static org.hamcrest.MatcherAssert.assertThat;

public class RestTestHelper
{
    public static final String ADMIN_USERNAME = "admin";

    public static final String ADMIN_PASSWORD = "admin";

    public static final String SYADMIN_USESRNAME = "sysadmin";

    public static final String SYADMIN_PASSWORD = "sysadmin";

    public static final String NON_ADMIN_USERNAME = "regularuser";

    public static final String NON_ADMIN_PASSWORD = "regularuser";

    public static final String TEST_UUID = "test-uuid";

    public static final String TEST_UUID_PROSPECTIVE_PRICES = "test-uuid-prospective-prices";

    /**
     * Stays null until setupInstanceDatabase runs, and tearDown checks for that.
     */
    private static RestResourceHelper restResourceHelper;

    public static void setupInstanceDatabase() throws Exception {
        // The server loads the initial SQL when it is created and the second script after its
        // upgrade step. before() starts it, and after() in tearDown stops it.
        restResourceHelper = new RestResourceHelper(HordeRestServer.newServer()
                .withInitialSql("usermanagement_testdata_sysadmin.sql")
                .withPostUpgradeSql("setup-sysadmin.sql")
                .build());

        restResourceHelper.before();
    }

    public static void tearDown() throws Exception {
        // The null check lets tearDown run safely when setupInstanceDatabase failed or never ran.
        if(restResourceHelper!=null) {
            restResourceHelper.after();
        }
    }

    public static void setUpRestAssuredWithoutAuth(){
        // These assignments change REST-assured's static defaults, so they affect every later
        // request in the JVM, not only requests from the calling test class.
        port = 8095;
        basePath = "/crowd";
        defaultParser = Parser.JSON;
        // Requests and responses are logged only when an expectation fails, so passing tests
        // produce no output.
        enableLoggingOfRequestAndResponseIfValidationFails();
    }

    public static void setUpRestAssuredAsAdmin() {
        setUpRestAssuredWithoutAuth();
        // preemptive() sends the Basic header on the first request instead of waiting for a 401
        // challenge.
        authentication = preemptive().basic(ADMIN_USERNAME, ADMIN_PASSWORD);
    }

    public static void setUpRestAssuredAsSysadmin() {
        setUpRestAssuredWithoutAuth();
        authentication = preemptive().basic(SYADMIN_USESRNAME, SYADMIN_PASSWORD);
    }

    public static void setUuidForTest(String newUuid) {
        // This call uses whatever global authentication is already set, so one of the
        // setUpRestAssured methods must run first. The "uuid" field is read from the JSON the
        // endpoint returns.
        String response = post("/rest/internal-billing/1/uuid/{uuid}", newUuid)
                .then().extract().path("uuid");
        // Uses the boolean form of assertThat, which fails with this message when the echoed uuid
        // differs. A null newUuid would throw a NullPointerException here instead.
        assertThat("UUID has not been successfully set", newUuid.equals(response));
    }


}
