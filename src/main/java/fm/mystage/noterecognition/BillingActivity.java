/*
 * Base activity that binds to the Play Store in-app billing service, loads prices and owned
 * products into the shared static Billings state, and starts purchase flows. onCreate binds the
 * service; when the connection arrives, onServiceConnected stores the binder proxy and runs
 * AsyncBillingTask. That task first stores prices for active products, then marks owned ones
 * purchased, and finally posts refreshBillings to the subclass handler. purchaseItem launches the
 * store's buy intent with request code 1001, and onActivityResult matches that code to record the
 * bought product and refresh again. Subclasses supply the handler, the refresh step and toast
 * output.
 */
package fm.mystage.noterecognition;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;

import fm.mystage.noterecognition.billing.Billings;
import fm.mystage.noterecognition.util.Logger;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BillingActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String LOG_TAG = "BillingActivity";
    /**
     * Null until the service connects and again after it disconnects; every caller checks it
     * before use, so billing calls made before binding completes are skipped rather than
     * attempted.
     */
    protected IInAppBillingService mService;
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d(LOG_TAG, "Disconnected IInAppBillingService");
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            Logger.d(LOG_TAG, "Connected IInAppBillingService");
            mService = IInAppBillingService.Stub.asInterface(service);
            // Loading starts here rather than in onCreate because bindService is asynchronous and
            // mService is only set at this point.
            initBillings();
        }
    };

    /**
     * Builds a 32-character token by drawing each character uniformly from a fixed alphabet with
     * SecureRandom; a fresh token is made for every purchase and passed to getBuyIntent as the
     * developer payload.
     */
    private static String createDeveloperPayloadString() {
        final String chars = "8tGa1VwSc0PJyIdNCY9bXgLTkRmi6zfUuWDA7OrEFxs4jBloqnQh5Ke3pZHv2M";
        char[] check = chars.toCharArray();

        StringBuilder sb = new StringBuilder();
        Random rand = new SecureRandom();
        for (int i = 0; i < 32; i++) {
            char c = check[rand.nextInt(check.length)];
            sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Runs on the handler's thread after billing state changes, so subclasses can redraw from the
     * values now held in Billings.
     */
    protected abstract void refreshBillings();

    /**
     * Receives the refreshBillings runnables posted both from the background task and from
     * onActivityResult.
     */
    protected abstract Handler getHandler();

    protected abstract void toast(String s);

    protected void initBillings() {
        Logger.d(LOG_TAG, "Initiating Purchases");
        new AsyncBillingTask().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code that purchaseItem passes, so only results of that purchase flow
        // are handled here.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Only a successful result is processed; the product id is read from the purchase
            // JSON's productId field and mapped back to a Sku, so the in-memory purchase flag
            // flips without waiting for a new getPurchases query.
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    Billings.setSkuPurchased(Billings.getSku(sku));
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            refreshBillings();
                        }
                    });
                } catch (JSONException e) {
                    Logger.e(LOG_TAG, e.getMessage(), e);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent is pinned to the Play Store package so the bind targets only that app's
        // billing service; BIND_AUTO_CREATE starts the service if it is not already running.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    protected void purchaseItem(Billings.Sku sku) {
        try {
            // A price exists only for products that retrievePurchaseableItems reported as active,
            // so unpriced or inactive products show a toast instead of opening the store.
            if (Billings.hasPrice(sku)) {
                if (mService != null) {
                    Logger.e(LOG_TAG, "Trying to purchase item " + sku.getValue());
                    String developerPayloadString = createDeveloperPayloadString();
                    Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                            sku.getValue(), "inapp", developerPayloadString);
                    // The BUY_INTENT PendingIntent opens the store's purchase screen; its result
                    // comes back to onActivityResult carrying request code 1001.
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    startIntentSenderForResult(pendingIntent.getIntentSender(), 1001,
                            new Intent(),
                            Integer.valueOf(0), Integer.valueOf(0),
                            Integer.valueOf(0));
                } else {
                    toast("Communication failed, you can't purchase this item now. Please try again later.");
                }
            } else {
                toast("Sorry, this IAB isn't available.");
            }
        } catch (RemoteException e) {
            Logger.e(LOG_TAG, e.getMessage(), e);
        } catch (IntentSender.SendIntentException e) {
            Logger.e(LOG_TAG, e.getMessage(), e);
        }
    }

    private class AsyncBillingTask extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected Boolean doInBackground(Object... objects) {
            // Prices are fetched before owned items, and only the owned-items step posts
            // refreshBillings, so the refresh sees both prices and purchase flags.
            retrievePurchaseableItems();
            retrieveOwnedItems();
            return true;
        }

        protected void retrieveOwnedItems() {
            if (mService != null) {
                Logger.d(LOG_TAG, "Requesting owned items.");
                try {
                    Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    // Only a zero RESPONSE_CODE is processed; any other code leaves the purchase
                    // flags as they were and posts no refresh.
                    if (response == 0) {
                        ArrayList<String> ownedSkus =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        ArrayList<String> purchaseDataList =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList =
                                ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        String continuationToken =
                                ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                        // The three lists are parallel and share index i; each owned product id is
                        // compared with every Sku value, and ids with no matching Sku are ignored.
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            String purchaseData = purchaseDataList.get(i);
                            String signature = signatureList.get(i);
                            String sku = ownedSkus.get(i);

                            Logger.d(LOG_TAG, "RECEIVED OWNED ITEM: " + sku);

                            for (Billings.Sku mySku : Billings.Sku.values()) {
                                if (sku.equals(mySku.getValue())) {
                                    Logger.d(LOG_TAG, "SETTING STATE OF ITEM " + sku + " TO PURCHASED");
                                    Billings.setSkuPurchased(mySku);
                                }
                            }
                        }
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                refreshBillings();
                            }
                        });
                    }
                } catch (RemoteException e) {
                    Logger.e(LOG_TAG, e.getMessage(), e);
                }

            }
        }

        protected void retrievePurchaseableItems() {
            if (mService != null) {
                Logger.d(LOG_TAG, "Requesting purchaseable items.");
                try {
                    // Every Sku value is sent in ITEM_ID_LIST, so a single getSkuDetails call
                    // returns details for all known products.
                    ArrayList<String> skuList = new ArrayList<String>();
                    Billings.Sku[] skus = Billings.Sku.values();
                    for (Billings.Sku s : skus) {
                        skuList.add(s.getValue());
                    }
                    Bundle querySkus = new Bundle();
                    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                    Bundle skuDetails = mService.
                            getSkuDetails(3, getPackageName(), "inapp", querySkus);
                    int response = skuDetails.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        ArrayList<String> responseList
                                = skuDetails.getStringArrayList("DETAILS_LIST");

                        for (String thisResponse : responseList) {
                            JSONObject object = new JSONObject(thisResponse);
                            String currency_code = object.getString("price_currency_code");
                            String sku = object.getString("productId");
                            String price = object.getString("price");
                            String title = object.getString("title");
                            Logger.d(LOG_TAG, "CURRENCY: " + currency_code);

                            Logger.d(LOG_TAG, "RECEIVED IAB " + sku + " WITH TITLE " + title);
                            // Products whose title contains inactive or # are skipped, so they get
                            // neither a checked flag nor a price, and purchaseItem later refuses
                            // them. For example, a product titled "save (inactive)" stays
                            // unpriced.
                            if (!title.contains("inactive") && !title.contains("#")) {
                                for (Billings.Sku mySku : Billings.Sku.values()) {
                                    if (sku.equals(mySku.getValue())) {
                                        Billings.setChecked(mySku);
                                    }
                                }

                                for (Billings.Sku mySku : Billings.Sku.values()) {
                                    if (sku.equals(mySku.getValue())) {
                                        Billings.setSkuPrice(mySku, price);
                                        Logger.d(LOG_TAG, "SETTING PRICE FOR " + sku + " TO " + price);
                                    }
                                }

                            } else {
                                Logger.d(LOG_TAG, "IAB " + title + " IS INACTIVE, CONTINUE");
                            }
                        }
                    }
                } catch (RemoteException e) {
                    Logger.e(LOG_TAG, e.getMessage(), e);
                } catch (JSONException e) {
                    Logger.e(LOG_TAG, e.getMessage(), e);
                }
            }
        }
    }
}
