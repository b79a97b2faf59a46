/*
 * Callbacks for going back or for picking a result passed as an Object.
 */
package com.renrinex.ibnuthaymeen.interfaces;

public interface SearchWithTextListener
{
    void onBackClicked();
    void onItemClicked(Object itemObject);
}
