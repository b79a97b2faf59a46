/* Stand-in for Google Play Billing 1.x: the state of the connection to the store. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
