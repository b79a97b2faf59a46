/*
 * Callback that reports which menu item was clicked, by its integer id.
 */
package com.renrinex.ibnuthaymeen.interfaces;

public interface OnMenuItemSelectedListener {
    public void onMenuItemClicked(int itemId);
}
