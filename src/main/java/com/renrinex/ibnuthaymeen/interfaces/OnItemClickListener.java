/*
 * Click callback that carries only the clicked item's position.
 */
package com.renrinex.ibnuthaymeen.interfaces;

public interface OnItemClickListener {
    public void onItemClick(int position);
}
