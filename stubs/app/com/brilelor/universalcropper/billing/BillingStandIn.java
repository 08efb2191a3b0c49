package com.brilelor.universalcropper.billing;

import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for the app store's billing service, which is not rebuilt here. Every purchase
 * answers unpaid; only a test's own call to setPurchasedForTest makes a product answer paid.
 */
public class BillingStandIn {

    private static final Set<String> purchased = new HashSet<>();

    /** Starts the purchase of productId; true only when the product is paid for. */
    public static boolean purchase(String productId) {
        return purchased.contains(productId);
    }

    /** For tests only. */
    public static void setPurchasedForTest(String productId) {
        purchased.add(productId);
    }
}
