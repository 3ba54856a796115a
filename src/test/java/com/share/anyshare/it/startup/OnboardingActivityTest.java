/*
 * Walks the three intro pages with the single Next button. Two clicks move the pager from page 0
 * to page 2 while the label reads "Next". On the last page the label reads "Start", and clicking
 * it marks the intro complete in StartupState, starts MainActivity and finishes the intro.
 */
package com.share.anyshare.it.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.share.anyshare.it.MainActivity;
import com.share.anyshare.it.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A4: the intro pages. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {
    @Test
    public void nextTurnsThreePagesThenStartGoesOn() {
        OnboardingActivity intro = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ViewPager2 pager = intro.findViewById(R.id.sl_start_viewpager_intro);
        TextView next = intro.findViewById(R.id.sl_start_btn_next);
        assertEquals(3, pager.getAdapter().getItemCount());

        // Two rounds turn page 0 into page 2; the looper is idled after each click so the page
        // change takes effect.
        for (int page = 0; page < 2; page++) {
            assertEquals("Next", next.getText().toString());
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Start", next.getText().toString());
        // On the last page the same button ends the intro instead of turning the page.
        next.performClick();

        assertTrue(new StartupState(intro).introComplete());
        assertEquals(MainActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }
}
