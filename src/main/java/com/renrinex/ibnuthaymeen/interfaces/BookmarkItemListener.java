/*
 * Row callbacks for clicking or deleting an item, both typed as plain Object.
 */
package com.renrinex.ibnuthaymeen.interfaces;

public interface BookmarkItemListener {
    void onItemClicked(Object item);
    void btnDeleteClicked(Object entity);
}
