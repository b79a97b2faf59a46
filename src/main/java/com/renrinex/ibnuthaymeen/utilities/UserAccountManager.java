/*
 * Mirrors the signed-in user's purchases from the Firebase Realtime Database under
 * users/<uid>/purchases into a local User, and turns in-app billing results into writes to that
 * same node. The constructor attaches a child listener for purchases and a value listener for
 * "android_key", then creates the billing manager. A successful purchase has its SKU parsed: a
 * book is written to the database and consumed, and a card expands into all its books on a
 * background thread before being consumed. Every change is posted on the UI thread to
 * PurchaseContainer's bus, and onDestroy must be called to detach the listeners and release
 * billing.
 */
package com.renrinex.ibnuthaymeen.utilities;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.activities.LoginActivity;
import com.renrinex.ibnuthaymeen.data.Book;
import com.renrinex.ibnuthaymeen.data.NotifyPurchaseInfo;
import com.renrinex.ibnuthaymeen.data.User;
import com.renrinex.ibnuthaymeen.interfaces.PurchaseContainer;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserAccountManager {

    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;
    private DatabaseReference purchasesReference;
    private Activity mActivity;
    private BillingManger billingManger;
    private String publicKey;
    /**
     * Local copy of the purchases map, keyed by book id without the "b_" prefix; only the child
     * listener and getUser read or change it here.
     */
    private User user = new User();

    /**
     * Counts consume retries after failed responses; it is shared across tokens and reset to 0 on
     * success or after the tenth retry.
     */
    private int consumeRetryCount = 0;

    public UserAccountManager(Activity activity) {
        mActivity = activity;
        init();
    }

    /**
     * Keeps the local purchases map in step with the database node; Firebase calls it once for
     * each existing child when attached, then for each later change.
     */
    ChildEventListener childEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            String bookId = parseKey(dataSnapshot.getKey());
            // The snapshot value is turned into a String and re-parsed with Gson, so the stored
            // fields must match User.PurchaseInfo's field names.
            user.getPurchases().put(bookId, new Gson().fromJson(dataSnapshot.getValue().toString(), User.PurchaseInfo.class));
            notifyPurchases(new NotifyPurchaseInfo(bookId, true));
        }

        private String parseKey(String key) {
            // Strips the prefix that handleBookPurchased adds, e.g. key "b_15" gives book id "15".
            return key.replace("b_", "");
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            String bookId = parseKey(dataSnapshot.getKey());
            user.getPurchases().put(bookId, new Gson().fromJson(dataSnapshot.getValue().toString(), User.PurchaseInfo.class));
            notifyPurchases(new NotifyPurchaseInfo(bookId, true));
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            String bookId = parseKey(dataSnapshot.getKey());
            // Notifies only when the book was known locally, so removing an unknown key posts
            // nothing.
            if (user.getPurchases().containsKey(bookId)) {
                user.getPurchases().remove(bookId);
                notifyPurchases(new NotifyPurchaseInfo(bookId, false));
            }
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    ValueEventListener publicKeyListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // The key arrives asynchronously; when billing already exists it receives the new
            // value, and each later change of "android_key" is pushed again.
            publicKey = dataSnapshot.getValue(String.class);
            if (billingManger != null)
                billingManger.setPublicKey(publicKey);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    public void init() {
        initFirebase();
        initBilling();
    }

    private void initFirebase() {
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Needs a signed-in user: getCurrentUser() must be non-null before the constructor runs.
        purchasesReference = mDatabase.child("users").child(mAuth.getCurrentUser().getUid()).child("purchases");
        // keepSynced keeps this node cached locally so purchase state is available while offline.
        purchasesReference.keepSynced(true);
        purchasesReference.addChildEventListener(childEventListener);
        mDatabase.child("android_key").addValueEventListener(publicKeyListener);

    }

    /**
     * One-shot read of the whole users/<uid> node; the listener fires once and is not kept
     * attached.
     */
    public static void getUser(ValueEventListener valueEventListener) {
        FirebaseDatabase.getInstance()
                .getReference()
                .child("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * publicKey is passed with whatever value it holds now, which is still null unless the key
     * listener has already fired; later values reach billing through setPublicKey.
     */
    private void initBilling() {
        billingManger = new BillingManger(mActivity, new BillingManger.BillingUpdatesListener() {
                    @Override
                    public void onServiceConnection(int result) {
                        // Re-enables the purchase button on any failed connection, and adds a
                        // toast only when there is no internet.
                        if (result != BillingClient.BillingResponse.OK) {
                            notifyPurchaseButtonEnable();
                            if (!Utilities.checkInternetConnection(mActivity))
                                Toast.makeText(mActivity, mActivity.getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
                        }

                    }

                    @Override
                    public void onConsumeFinished(String token, int responseCode) {
                        if (responseCode != BillingClient.BillingResponse.OK) {
                            // A failed consume is retried up to 10 times in total before the
                            // counter is reset and the token is left alone.
                            if (consumeRetryCount < 10) {
                                billingManger.consumeAsync(token);
                                consumeRetryCount++;
                            } else {
                                consumeRetryCount = 0;
                            }
                        } else {
                            consumeRetryCount = 0;
                        }
                    }


                    @Override
                    public void onPurchaseLaunchBillingFlow(final String sku, int response) {
                        if (response != BillingClient.BillingResponse.OK)
                            notifyPurchaseButtonEnable();

                        // An already-owned item cannot be bought again until consumed, so the
                        // matching purchase token is looked up and consumed to free it.
                        if (response == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                            billingManger.queryPurchasesAsync(new PurchaseHistoryResponseListener() {
                                @Override
                                public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
                                    if (responseCode == BillingClient.BillingResponse.OK) {
                                        for (Purchase purchase : purchasesList) {
                                            // Only the first purchase with the same SKU is
                                            // consumed.
                                            if (purchase.getSku().equals(sku)) {
                                                billingManger.consumeAsync(purchase.getPurchaseToken());
                                                break;
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onSkuDetailsError(String sku, int responseCode) {
                        if (responseCode != BillingClient.BillingResponse.OK)
                            notifyPurchaseButtonEnable();
                        if (!Utilities.checkInternetConnection(mActivity))
                            Toast.makeText(mActivity, mActivity.getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                        // Any purchase result, success or not, re-enables the button before
                        // purchases are processed.
                        notifyPurchaseButtonEnable();
                        if (responseCode == BillingClient.BillingResponse.OK) {
                            for (Purchase purchase : purchases) {
                                handlePurchase(purchase);
                            }
                        }
                    }
                }, publicKey
        );


    }

    public void purchaseItem(String productId) {
        billingManger.purchaseItem(productId, BillingClient.SkuType.INAPP);
    }

    /**
     * Maps a SKU to what it unlocks: "book_12" gives book id "12", and "card_3_40" gives card id
     * "3"; SKUs matching neither pattern are neither recorded nor consumed.
     */
    private void handlePurchase(Purchase purchase) {
        String sku = purchase.getSku();
        Pattern bookPattern = Pattern.compile("book_(\\d+)");
        Pattern cardPattern = Pattern.compile("card_(\\d+)_(\\d+)");

        Matcher bookMatcher = bookPattern.matcher(sku);
        // Integer division happens before the widening to double, so 5999 ms becomes 5.0 seconds.
        double timeStamp = System.currentTimeMillis() / 1000;

        boolean handled = false;
        if (bookMatcher.matches()) {
            handleBookPurchased(bookMatcher.group(1), new User.PurchaseInfo(purchase.getPurchaseToken(), purchase.getOrderId(), "a", timeStamp));
            handled = true;
        } else {
            Matcher cardMatcher = cardPattern.matcher(sku);
            if (cardMatcher.matches()) {
                handleCardPurchased(cardMatcher.group(1), new User.PurchaseInfo(purchase.getPurchaseToken(), purchase.getOrderId(), "a", timeStamp));
                handled = true;
            }
        }

        // Consuming only after the record is written lets the same SKU be bought again later.
        if (handled)
            billingManger.consumeAsync(purchase.getPurchaseToken());
    }

    /**
     * Runs off the UI thread because Book.getBooksWithCardId takes the Activity and may do slow
     * lookups.
     */
    private class handleCardPurchaseRunnable implements Runnable {

        private String cardId;
        private User.PurchaseInfo purchaseInfo;

        public handleCardPurchaseRunnable(String cardId, User.PurchaseInfo purchaseInfo) {
            this.cardId = cardId;
            this.purchaseInfo = purchaseInfo;
        }

        @Override
        public void run() {
            List<Book> books = Book.getBooksWithCardId(mActivity, Integer.valueOf(cardId));

            for (Book book : books) {
                // Books already present in the local map are skipped, so a card never overwrites
                // an existing purchase record.
                if (!user.getPurchases().containsKey(String.valueOf(book.getBookId())))
                    handleBookPurchased(String.valueOf(book.getBookId()), purchaseInfo);
            }
        }
    }

    /**
     * Writes the record under the "b_" key; the purchases listener then sees the same write and
     * updates the local map.
     */
    private void handleBookPurchased(String bookId, User.PurchaseInfo purchaseInfo) {
        mDatabase.child("users").child(mAuth.getCurrentUser().getUid())
                .child("purchases").child("b_" + bookId).setValue(purchaseInfo);

        notifyPurchases(new NotifyPurchaseInfo(bookId, true));
    }

    private void handleCardPurchased(String cardId, User.PurchaseInfo purchaseInfo) {
        new Thread(new handleCardPurchaseRunnable(cardId, purchaseInfo)).start();
    }


    /**
     * Bus posts are moved to the UI thread because callers include database, billing and
     * background-thread callbacks.
     */
    public void notifyPurchases(final NotifyPurchaseInfo purchase) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PurchaseContainer.purchaceBus.post(purchase);
            }
        });

    }


    //send to purchase button to enable it
    public void notifyPurchaseButtonEnable() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Subscribers tell this message from purchase updates by its type: a String
                // instead of NotifyPurchaseInfo.
                PurchaseContainer.purchaceBus.post("enable");
            }
        });
    }

    public void signOut() {
        mAuth.signOut();
        Intent intent = new Intent(mActivity, LoginActivity.class);
        // Clearing the task removes every existing activity, so Back cannot return to screens of
        // the signed-out user.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mActivity.startActivity(intent);
    }

    public void onDestroy() {
        // mDatabase is set in the same method as purchasesReference, so it serves as the guard for
        // both listeners.
        if (mDatabase != null) {
            purchasesReference.removeEventListener(childEventListener);
            mDatabase.child("android_key").removeEventListener(publicKeyListener);
        }

        if (billingManger != null) {
            billingManger.destroy();
        }
    }

    public User getUser() {
        return user;
    }
}
