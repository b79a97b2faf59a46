/*
 * Stand-in for Google Play Billing 1.x (that version is not served here): a store on this device whose
 * buyer pays nothing, so every purchase flow ends unpaid. It keeps what was bought and not yet consumed.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    /** The store's purchase screen: the purchase the buyer paid for, or null when nothing was paid. */
    public interface Store {
        Purchase buy(String sku);
    }

    public static Store store = sku -> null;
    private static final List<Purchase> owned = new ArrayList<>();
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Reports OK at once on the calling thread; the Play library binds to the Play Store service
     * and reports later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public void endConnection() {
        ready = false;
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        for (Purchase purchase : owned)
            if (purchase.getSku().equals(params.getSku()))
                return BillingResponse.ITEM_ALREADY_OWNED;
        new Handler(Looper.getMainLooper()).post(() -> {
            Purchase purchase = store.buy(params.getSku());
            if (purchase == null) {
                listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            } else {
                owned.add(purchase);
                listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
            }
        });
        return BillingResponse.OK;
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        boolean consumed = owned.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
        consumeListener.onConsumeResponse(consumed ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED, purchaseToken);
    }

    /**
     * Gives only purchases not yet consumed, whereas the library's history also keeps consumed
     * ones.
     */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        historyListener.onPurchaseHistoryResponse(BillingResponse.OK, new ArrayList<>(owned));
    }
}
