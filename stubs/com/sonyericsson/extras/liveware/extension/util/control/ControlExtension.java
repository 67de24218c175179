// Stands in for the Sony SmartWatch host's extension library (ControlExtension), which no registry serves;
// written from its callers, not from the maker's code. The watch's screen is the last text shown.
package com.sonyericsson.extras.liveware.extension.util.control;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** What the extension shows on one host's watch and how it answers the watch's taps. */
public abstract class ControlExtension {

    protected final Context mContext;
    private List<String> shownLines = new ArrayList<>();

    public ControlExtension(Context context, String hostAppPackageName) {
        mContext = context;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onTap() {
    }

    /** Puts the lines of text on the watch's screen. */
    protected void showLines(List<String> lines) {
        shownLines = new ArrayList<>(lines);
    }

    /** The lines the watch's screen shows now. */
    public List<String> getShownLines() {
        return shownLines;
    }
}
