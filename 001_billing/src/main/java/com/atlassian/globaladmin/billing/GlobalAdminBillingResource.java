package com.atlassian.globaladmin.billing;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import static java.util.Collections.singletonMap;

/**
 * Billing resource for the instance: its account with the billing system, found by the stored
 * instance UUID.
 */
@Path("billing/1/instance")
@Produces(MediaType.APPLICATION_JSON)
public class GlobalAdminBillingResource extends BillingResourceSupport
{
    /**
     * The inner join and b.active leave out deactivated products and products the account lacks.
     */
    private static final String ACTIVE_PRICES_SQL = "SELECT p.product_key AS \"productKey\", p.price AS \"price\""
            + " FROM billing_price p JOIN billing_product b ON b.product_key = p.product_key WHERE b.uuid = ? AND b.active";

    /**
     * Every product of the price list, with "active" TRUE or FALSE where the account has it active
     * or deactivated, and NULL where it lacks it.
     */
    private static final String PRICES_SQL = "SELECT p.product_key AS \"productKey\", p.price AS \"price\", b.active AS \"active\""
            + " FROM billing_price p LEFT JOIN billing_product b ON b.product_key = p.product_key AND b.uuid = ?";

    /**
     * Distinct users with access to each application of the installed products.
     */
    private static final String PRODUCT_USAGE_SQL = "SELECT p.application AS \"application\", COUNT(DISTINCT m.user_name) AS \"usage\""
            + " FROM (SELECT DISTINCT application FROM installed_product) p"
            + " LEFT JOIN application_access a ON a.application = p.application"
            + " LEFT JOIN cwd_membership m ON m.group_name = a.group_name GROUP BY p.application";

    /**
     * The labels become the field names inside creditCardDetails.
     */
    private static final String CREDIT_CARD_SQL = "SELECT card_name AS \"creditCardName\", card_type AS \"creditCardType\","
            + " masked_number AS \"creditCardMaskedNumber\", expiry_month AS \"creditCardExpiryMonth\","
            + " expiry_year AS \"creditCardExpiryYear\" FROM billing_credit_card WHERE uuid = ?";

    @GET
    @Path("uuid")
    public Map<String, String> getUuid() throws SQLException
    {
        checkAdmin();
        // With no stored UUID this answers 200 with "uuid": null, not 204.
        return singletonMap("uuid", getStoredUuid());
    }

    @GET
    @Path("pricing")
    public Map<String, List<Map<String, Object>>> getPricing() throws SQLException
    {
        checkAdmin();
        // With no stored UUID the parameter is null, and b.uuid = NULL matches no row. The result
        // is 200 with an empty list, as the account-rules test expects.
        return singletonMap("activeProducts", query(ACTIVE_PRICES_SQL, getStoredUuid()));
    }

    @GET
    @Path("product-usage")
    public List<Map<String, Object>> getProductUsage() throws SQLException
    {
        checkAdmin();
        // There is one row per application, not per product, so products sharing an application
        // share one count.
        return query(PRODUCT_USAGE_SQL);
    }

    /**
     * Sorts the requested keys by the account's state: active, deactivated, or new where the account
     * lacks a product that the price list holds. A key the price list lacks is left out.
     */
    @POST
    @Path("prospective-prices")
    @Consumes(MediaType.APPLICATION_JSON)
    public Map<String, List<Map<String, Object>>> getProspectivePrices(final Map<String, List<String>> request) throws SQLException
    {
        checkAdmin();
        // This covers a missing body and one without productKeys, such as "{}". The check runs
        // before any UUID lookup.
        if (request == null || request.get("productKeys") == null)
        {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        final Map<String, List<Map<String, Object>>> prices = new LinkedHashMap<>();
        // All three lists are always present, even when empty, and LinkedHashMap keeps this order.
        prices.put("activeProducts", new ArrayList<>());
        prices.put("newProducts", new ArrayList<>());
        prices.put("deactivatedProducts", new ArrayList<>());
        // PRICES_SQL tests the UUID in the ON clause, so products the account lacks survive with
        // active NULL. In a WHERE clause they would drop out.
        for (Map<String, Object> product : query(PRICES_SQL, getStoredUuid()))
        {
            // The flag is removed so the response rows carry only productKey and price.
            final Boolean active = (Boolean) product.remove("active");
            // The loop runs over price rows, not requested keys. A key asked for twice still
            // yields one entry, and a key the price list lacks yields none.
            if (request.get("productKeys").contains(product.get("productKey")))
            {
                // The null test must come first, because unboxing a null active would throw
                // NullPointerException. NULL means new, TRUE means active, FALSE means
                // deactivated.
                prices.get(active == null ? "newProducts" : active ? "activeProducts" : "deactivatedProducts").add(product);
            }
        }
        return prices;
    }

    /**
     * @return the account's credit card, or 404 when it has none
     */
    @GET
    @Path("customer-details")
    public Map<String, Map<String, Object>> getCustomerDetails() throws SQLException
    {
        checkAdmin();
        // With no stored UUID, the lookup matches nothing and answers 404, the same as an account
        // without a card.
        return singletonMap("creditCardDetails", single(query(CREDIT_CARD_SQL, getStoredUuid())));
    }

    /**
     * @return the account's auto-upgrade setting, or 404 when it has none
     */
    @GET
    @Path("is-auto-upgrade")
    public Map<String, Object> isAutoUpgrade() throws SQLException
    {
        checkAdmin();
        return single(query("SELECT auto_upgrade AS \"autoUpgrade\" FROM billing_auto_upgrade WHERE uuid = ?", getStoredUuid()));
    }

    private static Map<String, Object> single(final List<Map<String, Object>> rows)
    {
        if (rows.isEmpty())
        {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        // If several rows match, only the first is returned.
        return rows.get(0);
    }
}
