/*
 * Host for starting purchases by SKU, with book_ and card_ prefixes, a shared event bus and user
 * access.
 */
package com.renrinex.ibnuthaymeen.interfaces;

import com.renrinex.ibnuthaymeen.data.User;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public interface PurchaseContainer {
    public static final  String PURCHASE_BOOK_PREFIX="book_";
    public static final  String PURCHASE_CARD_PREFIX="card_";

    /**
     * Being an interface constant, one Bus is shared by every implementer; ThreadEnforcer.ANY
     * allows posting from any thread.
     */
    public static final Bus purchaceBus =
            new Bus(ThreadEnforcer.ANY);
    void purchaseBook(String sku);
    void purchaseCard(String sku,int price);
    User getUser_2();
}
