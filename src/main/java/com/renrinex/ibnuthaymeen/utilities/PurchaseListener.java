/*
 * Connects a callback to the shared Otto bus in PurchaseContainer. After register, a
 * NotifyPurchaseInfo event goes to onPurchase, and any String event calls onPurchaseButtonEnable.
 * register must come before events arrive, because both subscribers use the stored callback.
 * filterWithBooks finds the index of the book that a purchase event refers to.
 */
package com.renrinex.ibnuthaymeen.utilities;

import com.renrinex.ibnuthaymeen.data.Book;
import com.renrinex.ibnuthaymeen.data.NotifyPurchaseInfo;
import com.renrinex.ibnuthaymeen.interfaces.PurchaseContainer;
import com.squareup.otto.Subscribe;

import java.util.List;

public class PurchaseListener {
    PurchaseListenerCallback listenerCallback;
    boolean isRegistered = false;

    public void register(PurchaseListenerCallback listenerCallback) {
        this.listenerCallback = listenerCallback;
        // Otto sends each posted event to the @Subscribe method whose parameter type matches it.
        PurchaseContainer.purchaceBus.register(this);
        isRegistered = true;
    }

    public void unRegister() {
        // The flag keeps an instance that was never registered from being unregistered, which Otto
        // rejects with an exception.
        if (isRegistered) PurchaseContainer.purchaceBus.unregister(this);
    }

    @Subscribe
    public void purchaseSubscribe(NotifyPurchaseInfo notifyInfo) {
        listenerCallback.onPurchase(notifyInfo);
    }

    @Subscribe
    public void purchaseSubscribe(String info) {
        listenerCallback.onPurchaseButtonEnable();
    }

    /**
     * Matches the event id against each book id turned into a string. An id of "42" returns the
     * index of the book with id 42. The result is -1 when nothing matches or the list is null or
     * empty.
     */
    public static int filterWithBooks(NotifyPurchaseInfo notifyPurchaseInfo, List<Book> books) {
        if (books != null && !books.isEmpty()) {
            for (int i = 0; i < books.size(); i++) {
                if (notifyPurchaseInfo.getId().equals(String.valueOf(books.get(i).getBookId()))) {
                    return i;
                }
            }
        }
        return -1;
    }

    public interface PurchaseListenerCallback {
        void onPurchase(NotifyPurchaseInfo purchaseInfo);

        void onPurchaseButtonEnable();
    }
}
