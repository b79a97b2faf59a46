/*
 * Callback that receives the href of the clicked item.
 */
package com.renrinex.ibnuthaymeen.interfaces;

public interface FehrsClickListener {
    void onItemClicked(String href);
}
