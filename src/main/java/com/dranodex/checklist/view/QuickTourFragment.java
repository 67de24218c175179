/*
 * One quick-tour page: a centred TextView showing a title and its text, taken at the same index
 * from two string arrays and separated by a blank line.
 */
package com.dranodex.checklist.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranodex.checklist.R;

/**
 * One page of the quick tour: its title and a line of text.
 */
public class QuickTourFragment extends Fragment {

    /**
     * The page index goes into the fragment's arguments, so it is still there when the system
     * recreates the fragment.
     */
    public static QuickTourFragment newInstance(int position) {
        QuickTourFragment fragment = new QuickTourFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int position = getArguments().getInt("position");
        TextView page = new TextView(getActivity());
        page.setGravity(Gravity.CENTER);
        page.setTextSize(20);
        // position must be in range for both arrays.
        page.setText(getResources().getStringArray(R.array.quick_tour_titles_array)[position] + "\n\n"
                + getResources().getStringArray(R.array.quick_tour_texts_array)[position]);
        return page;
    }
}
