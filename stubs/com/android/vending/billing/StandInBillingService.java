/*
 * Stand-in for the Play store's billing service, for runs where no store is installed: it offers
 * every product asked for at a price, owns nothing, and its buy intent opens the store page
 * without completing a purchase. Only a test's own call to own() makes a product owned.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {

    public static final String PRICE = "1,99 €";

    private final Context context;
    private final ArrayList<String> owned = new ArrayList<>();

    public StandInBillingService(Context context) {
        this.context = context;
    }

    public void own(String sku) {
        owned.add(sku);
    }

    private static String json(String... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            details.add(json("productId", sku, "type", type, "price", PRICE, "price_currency_code", "EUR", "title", sku));
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent storePage = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName + "&sku=" + sku));
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, storePage, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The type and continuationToken are ignored; every owned product comes back in one page,
        // with no INAPP_CONTINUATION_TOKEN.
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String sku : owned) {
            data.add(json("productId", sku, "packageName", packageName));
            // Signatures stay empty, where the Play service signs each purchase data string, and
            // the data here lacks a purchase token and purchase state.
            signatures.add("");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }
}
