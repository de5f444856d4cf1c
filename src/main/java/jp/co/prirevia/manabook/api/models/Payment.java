/*
 * Models a payment record: an active flag, the expiry date, the first and last payment dates, and
 * the store product bought. Every date field defaults to the epoch, so a payment without an expiry
 * sorts before any payment expiring after the epoch. compareTo orders payments by expiry date
 * alone, so sorting puts the earliest expiry first.
 */
package jp.co.prirevia.manabook.api.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Payment extends ManabookModel implements Comparable<Payment> {

    @JsonProperty(required = true, value = "active")
    private boolean mActive = false;

    @JsonProperty(required = true, value = "expires_at")
    private Date mExpiresAt = new Date(0);

    @JsonProperty("initial_payment_at")
    private Date mInitialPaymentAt = new Date(0);

    @JsonProperty("last_payment_at")
    private Date mLastPaymentAt = new Date(0);

    /**
     * Store-side details of the purchased product, read from the nested "store_product" object.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Product {

        @JsonProperty("store_product_id")
        private String mProductId;

        @JsonProperty("store_name")
        private String mStoreName;

        public String getStoreName() {
            return mStoreName;
        }

        public String getProductId() {
            return mProductId;
        }
    }

    /**
     * Has no default, so getProduct returns null when the JSON omits "store_product".
     */
    @JsonProperty("store_product")
    private Product mProduct;

    public boolean isActive() {
        return mActive;
    }


    public Date getExpiration() {
        return mExpiresAt;
    }

    public Date getInitialPayment() {
        return mInitialPaymentAt;
    }

    public Date getLastPayment() {
        return mLastPaymentAt;
    }

    public Product getProduct() {
        return mProduct;
    }

    @JsonIgnore
    @Override
    public int compareTo(Payment that) {
        // A null argument, or a null expiry on either side, throws NullPointerException; payments
        // with equal expiry dates compare as 0 even if they differ otherwise.
        Date self = getExpiration();
        Date them = that.getExpiration();
        return self.compareTo(them);
    }
}
