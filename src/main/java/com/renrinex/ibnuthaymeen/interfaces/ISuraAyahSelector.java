/*
 * Receives the selected Sora together with an integer ayah.
 */
package com.renrinex.ibnuthaymeen.interfaces;

import com.renrinex.ibnuthaymeen.data.Sora;

public interface ISuraAyahSelector {
    void onSuraAndAyahSelected(Sora sora,int ayah);
}
