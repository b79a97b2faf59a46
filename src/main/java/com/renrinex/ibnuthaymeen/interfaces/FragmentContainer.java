/*
 * Contract for a host that adds or replaces fragments, goes back, exposes its CustomBar and
 * handles the menu button.
 */
package com.renrinex.ibnuthaymeen.interfaces;

import androidx.fragment.app.Fragment;

import com.renrinex.ibnuthaymeen.customviews.CustomBar;

public interface FragmentContainer {
    void addFragment(Fragment fragment, boolean isPop);

    void replaceFragment(Fragment fragment, boolean isPop);

    void goBack();
    public CustomBar getBar();
    void menuButtonClicked();
}
