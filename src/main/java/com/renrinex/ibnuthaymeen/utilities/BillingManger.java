/*
 * Wraps a BillingClient for one activity. Each request goes through executeServiceRequest, which
 * runs it at once when the client is connected, or connects first and runs it only if setup
 * returns OK. Results go back to the BillingUpdatesListener: connection result, launch response,
 * consume result and purchase updates, the last because this object is the client's
 * PurchasesUpdatedListener. destroy ends the connection.
 */
package com.renrinex.ibnuthaymeen.utilities;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Talks to the store through BillingClient, connecting first whenever the connection is not ready.
 */
public class BillingManger implements PurchasesUpdatedListener {

    public interface BillingUpdatesListener {
        void onServiceConnection(int result);

        void onConsumeFinished(String token, int responseCode);

        void onPurchaseLaunchBillingFlow(String sku, int response);

        void onSkuDetailsError(String sku, int responseCode);

        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
    }

    private final Activity activity;
    private final BillingUpdatesListener listener;
    private final BillingClient billingClient;
    private String publicKey;

    public BillingManger(Activity activity, BillingUpdatesListener listener, String publicKey) {
        this.activity = activity;
        this.listener = listener;
        this.publicKey = publicKey;
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * A failed setup still reports its code to onServiceConnection but drops the request, so the
     * caller learns of the failure only there.
     */
    private void executeServiceRequest(final Runnable request) {
        if (billingClient.isReady()) {
            request.run();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                listener.onServiceConnection(responseCode);
                if (responseCode == BillingClient.BillingResponse.OK)
                    request.run();
            }

            // A lost connection is not redialled here; the next request finds isReady false and
            // connects again.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public void purchaseItem(final String sku, final String skuType) {
        // launchBillingFlow returns its response code at once; the purchase result itself arrives
        // later through onPurchasesUpdated.
        executeServiceRequest(() -> listener.onPurchaseLaunchBillingFlow(sku, billingClient.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setSku(sku).setType(skuType).build())));
    }

    public void consumeAsync(final String purchaseToken) {
        // The consume result reaches onConsumeFinished with the token first and the code second,
        // the reverse of the client's callback order.
        executeServiceRequest(() -> billingClient.consumeAsync(purchaseToken,
                (responseCode, token) -> listener.onConsumeFinished(token, responseCode)));
    }

    public void queryPurchasesAsync(final PurchaseHistoryResponseListener historyListener) {
        // Only the history of in-app items is queried, and it goes to the caller's listener, not
        // to BillingUpdatesListener.
        executeServiceRequest(() -> billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, historyListener));
    }

    public void destroy() {
        billingClient.endConnection();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        listener.onPurchasesUpdated(responseCode, purchases);
    }
}
