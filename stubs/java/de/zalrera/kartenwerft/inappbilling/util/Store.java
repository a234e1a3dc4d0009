/*
 * Stand-in for Google Play in-app billing (the store), which can't be had here. It answers
 * unpaid: no product is owned and no purchase is ever made. Only a test's own call
 * (setOwnedForTest) may mark a product owned.
 */
package de.zalrera.kartenwerft.inappbilling.util;

import android.app.Activity;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class Store {
    public static final String EXTRA_SKU = "sku";
    private static final Set<String> owned = new HashSet<>();

    /** For tests only: marks a product owned (or not). */
    public static synchronized void setOwnedForTest(final String sku, final boolean isOwned) {
        if (isOwned) owned.add(sku);
        else owned.remove(sku);
    }

    public static synchronized boolean isOwned(final String sku) {
        return owned.contains(sku);
    }

    /** The store's answer to a purchase request: the stand-in makes no purchase. */
    public static int purchase(final String sku, final Intent result) {
        result.putExtra(EXTRA_SKU, sku);
        return Activity.RESULT_CANCELED;
    }

    /** A purchase is made only when the store answered OK for a product it owns. */
    public static boolean isPurchased(final int resultCode, final Intent data) {
        return resultCode == Activity.RESULT_OK && data != null && isOwned(data.getStringExtra(EXTRA_SKU));
    }
}
