/*
 * Click callback that carries both the clicked view and its position.
 */
package com.renrinex.ibnuthaymeen.interfaces;

import android.view.View;

public interface RecyclerViewClickListener {

    public void onItemClicked(View view, int position);
}
