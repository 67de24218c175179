/*
 * Keeps item colours as one JSON array under the CONFIG_ITEMS preference; every operation loads
 * and parses the whole list with Gson, changes it in memory and writes it back.
 */
package com.dranodex.checklist.features.color;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Item colours, kept in the preferences as one JSON list.
 */
public class ConfigStore {

    private static final String CONFIG_ITEMS = "CONFIG_ITEMS";

    private final SharedPreferences preferences;

    public ConfigStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private List<ConfigItem> load() {
        List<ConfigItem> items = new Gson().fromJson(preferences.getString(CONFIG_ITEMS, "[]"),
                new TypeToken<List<ConfigItem>>(){}.getType());
        // Falls back to an empty list when Gson yields null, so callers can iterate without a
        // check.
        return items == null ? new ArrayList<ConfigItem>() : items;
    }

    private void store(List<ConfigItem> items) {
        // apply() writes to disk in the background, but the preferences in memory hold the new
        // value at once, so the next load reads it.
        preferences.edit().putString(CONFIG_ITEMS, new Gson().toJson(items)).apply();
    }

    public ConfigItem find(long itemId) {
        for (ConfigItem item : load()) {
            if (item.itemId == itemId) {
                return item;
            }
        }
        return null;
    }

    public void save(ConfigItem configItem) {
        List<ConfigItem> items = load();
        // Any earlier entry for the same item is dropped first, so saving again replaces the
        // colour instead of adding a second entry.
        removeFrom(items, configItem.itemId);
        items.add(configItem);
        store(items);
    }

    public void remove(long itemId) {
        List<ConfigItem> items = load();
        // Writes only when an entry was actually found.
        if (removeFrom(items, itemId)) {
            store(items);
        }
    }

    private static boolean removeFrom(List<ConfigItem> items, long itemId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).itemId == itemId) {
                items.remove(i);
                return true;
            }
        }
        return false;
    }
}
