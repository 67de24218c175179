/*
 * Shows a swipeable five-page introduction, each page a QuickTourFragment for its index, titled
 * from a string array. The skip button steps one page forward and closes the activity on the last
 * page.
 */
package com.dranodex.checklist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.widget.Button;

import com.dranodex.checklist.view.QuickTourFragment;

public class QuickTourActivity extends FragmentActivity {

    ViewPager pager;
    PagerAdapter pagerAdapter;
    /**
     * Read in onCreate before the adapter is set, because getPageTitle indexes into it; the array
     * needs at least five entries.
     */
    String[] pageTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quicktour);

        pageTitles = getResources().getStringArray(R.array.quick_tour_titles_array);

        pager = findViewById(R.id.pager);
        pagerAdapter = new TourPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        final Button skipTourButton = findViewById(R.id.skip_tour_btn);
        skipTourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentitem = pager.getCurrentItem();
                // Index 4 is the last page, which has to match the count of 5 returned by getCount();
                // there the button closes the tour.
                if (currentitem < 4) {
                    pager.setCurrentItem(currentitem + 1);
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * FragmentPagerAdapter keeps made fragments in the fragment manager, so getItem runs once per
     * position and is not called again on revisit.
     */
    private class TourPagerAdapter extends FragmentPagerAdapter {

        public TourPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return QuickTourFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }
    }
}
