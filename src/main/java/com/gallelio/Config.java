/*
 * Holds the reader's display settings as one shared instance. getConfigWithDefault loads it from
 * the folio_config preferences, or takes the given default, and the reader changes it through the
 * setters. saveConfig then writes that same object back. The getters turn null strings into "", so
 * toString and the stored values never hold null. Orientation is stored with the rest but is not
 * part of the CSS classes.
 */
package com.gallelio;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reading settings, kept in shared preferences. getConfigWithDefault hands out the current instance, which
 * the reader changes and saveConfig stores. toString gives the CSS classes of the page's html element, which
 * assets/config_style.css styles.
 */
public class Config {
    private static final String PREFS = "folio_config";
    /**
     * Set only by getConfigWithDefault, and saveConfig writes whatever it points to. A Config made
     * with the constructor is saved only if it was passed in as that method's default.
     */
    private static Config current;

    private String fontFamily;
    private String fontColor;
    private String backgroundColor;
    private String fontSize;
    private boolean nightMode;
    private String orientation;

    public Config(String fontFamily, String fontColor, String backgroundColor, String fontSize, boolean nightMode, String orientation) {
        this.fontFamily = fontFamily;
        this.fontColor = fontColor;
        this.backgroundColor = backgroundColor;
        this.fontSize = fontSize;
        this.nightMode = nightMode;
        this.orientation = orientation;
    }

    /**
     * The saved settings, or defaultConfig when none were saved yet.
     */
    public static Config getConfigWithDefault(Context context, Config defaultConfig) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The orientation key is taken as proof that settings were saved; any other key that is
        // missing then reads as "" or false. When nothing was saved, the caller's defaultConfig
        // object itself becomes current, so later setter calls on it change what saveConfig
        // stores.
        current = !p.contains("orientation") ? defaultConfig : new Config(p.getString("font_family", ""), p.getString("font_color", ""),
                p.getString("background_color", ""), p.getString("font_size", ""), p.getBoolean("night_mode", false), p.getString("orientation", ""));
        return current;
    }

    /**
     * Saves the instance that getConfigWithDefault handed out.
     */
    public static void saveConfig(Context context) {
        // Nothing is written before getConfigWithDefault has run at least once.
        if (current == null) return;
        // apply writes to disk asynchronously. The getters store "" for any null field.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("font_family", current.getFontFamily()).putString("font_color", current.getFontColor())
                .putString("background_color", current.getBackgroundColor()).putString("font_size", current.getFontSize())
                .putBoolean("night_mode", current.nightMode).putString("orientation", current.getOrientation()).apply();
    }

    public String getFontFamily() {
        return fontFamily == null ? "" : fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public String getFontColor() {
        return fontColor == null ? "" : fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getBackgroundColor() {
        return backgroundColor == null ? "" : backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getFontSize() {
        return fontSize == null ? "" : fontSize;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public String getOrientation() {
        return orientation == null ? "" : orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    /**
     * The CSS classes for the html element, e.g. "font_name_1 font_color_black bg_color_beige text_size_5".
     */
    @Override
    public String toString() {
        // With every part set and night mode on, this gives "font_name_1 font_color_black
        // bg_color_beige text_size_5 night_mode"; trim drops the space left at either end when the
        // first or last part is empty.
        return (getFontFamily() + " " + getFontColor() + " " + getBackgroundColor() + " " + getFontSize() + (nightMode ? " night_mode" : "")).trim();
    }
}
