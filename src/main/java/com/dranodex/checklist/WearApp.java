/*
 * Process-wide static state shared by MainWearActivity and Adapter: path and preference key
 * constants, plus the item list and display flags.
 */
package com.dranodex.checklist;

import android.app.Application;

import java.util.ArrayList;

public class WearApp extends Application {
    public static final String PREF_DARK_THEME_KEY = "pref_dark_theme_key";
    public static final String VIBRATION_PATTERN = "vibration_pattern";
    public static final String CONFIRM_PATH = "/confirm";
    public static final String REPLY_PATH = "/reply";
    public static final String REMOVE_PATH = "/remove";
    public static final String CONFIG_CHANGE_PATH = "/config";
    public static ArrayList<Item> items = new ArrayList<Item>(); // Items to display on wear
    public static boolean dark = true;
    public static boolean phoneApp = false;
    static boolean subscribed;
    /**
     * When false, Adapter collapses state-0 rows and the counter drops the total.
     */
    static boolean showAll = true;
}
