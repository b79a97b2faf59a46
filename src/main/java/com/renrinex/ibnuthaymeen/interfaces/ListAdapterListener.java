/*
 * Builds the view for a list position, given the existing view and its parent.
 */
package com.renrinex.ibnuthaymeen.interfaces;

import android.view.View;
import android.view.ViewGroup;

public interface ListAdapterListener {
    View getView(int pos,View view,ViewGroup viewGroup);
}
