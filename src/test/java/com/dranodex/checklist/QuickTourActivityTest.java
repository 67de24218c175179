/*
 * Robolectric test that the quick tour's button walks through its five pages and then finishes the
 * activity.
 */
package com.dranodex.checklist;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.widget.TextView;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickTourActivityTest {
    @After
    public void resetWorkManager() {
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void buttonStepsThroughFivePagesThenFinishes() {
        QuickTourActivity a = Robolectric.setupActivity(QuickTourActivity.class);
        ViewPager pager = a.findViewById(R.id.pager);
        // Clicks one to four advance the pager; the fifth, on page 4, finishes the activity
        // instead, so the pager stays at 4.
        for (int page = 0; page < 5; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertFalse(a.isFinishing());
            a.findViewById(R.id.skip_tour_btn).performClick();
        }
        assertEquals(4, pager.getCurrentItem());
        assertEquals("Share and import", pager.getAdapter().getPageTitle(4));
        assertTrue(a.isFinishing());
    }
}
