/*
 * Receives reader setting choices: font color, type and size, background color and orientation as
 * strings, and night mode as a boolean.
 */
package com.renrinex.ibnuthaymeen.interfaces;

public interface BookSettingListener {
    void fontColorSelected(String colorName);
    void fontTypeSelected(String typeName);
    void bgColorSelected(String colorName);
    void onOrientationChanged(String orientationName);
    void onNightModeSelected(boolean isNight);
    void fontSizeSelected(String size);
}
