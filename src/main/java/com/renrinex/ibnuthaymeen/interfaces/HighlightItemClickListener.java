/*
 * Callbacks for a highlight row: opening the item or deleting it.
 */
package com.renrinex.ibnuthaymeen.interfaces;

import com.gallelio.model.Highlight;

public interface HighlightItemClickListener {
    void onItemClicked(Highlight highlightItem);
    void btnDeleteClicked(Highlight highlight);
}
