/*
 * Callback that receives the Category whose item was clicked.
 */
package com.renrinex.ibnuthaymeen.interfaces;

import com.renrinex.ibnuthaymeen.data.Category;

public interface TopicItemListener {
    void onItemClicked(Category category);
}
