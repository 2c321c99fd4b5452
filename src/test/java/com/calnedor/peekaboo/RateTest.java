/*
 * Checks the splash's rate prompt. From the fifth start it shows and is counted, and a tap on its
 * button opens the app's store page, hides the prompt, records the review and keeps the prompt
 * hidden on later launches. It stays hidden on the fourth start and when the stored review flag
 * cannot be read.
 */
package com.calnedor.peekaboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class RateTest {

    @After
    public void closeSplash() {
        SplashHarness.closeAll();
    }

    @Test
    public void promptShowsAfterEnoughStartsAndOnlyUntilTapped() throws Exception {
        // Four earlier starts make this launch the fifth.
        SplashHarness.startedBefore(4);
        SplashView splash = SplashHarness.launch().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_rate_layout).getVisibility());
        // Showing the prompt counts it once.
        assertEquals(1, AppPrefs.getNrOfReviewShowed(splash));

        SplashHarness.idle(4000);
        SplashHarness.tap(splash, splash.findViewById(R.id.splash_rate_button));
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.calnedor.peekaboo", store.getDataString());
        assertEquals(View.GONE, splash.findViewById(R.id.splash_rate_layout).getVisibility());
        assertTrue(AppPrefs.hasReviewed(splash));

        // A fresh launch in the same test must read the review flag the tap saved.
        SplashView next = SplashHarness.launch().get();
        assertEquals(View.GONE, next.findViewById(R.id.splash_rate_layout).getVisibility());
    }

    @Test
    public void promptHiddenWithFewStartsOrAFailedLoad() throws Exception {
        // Three earlier starts: one too few for the prompt.
        SplashHarness.startedBefore(3);
        SplashView fourthStart = SplashHarness.launch().get();
        assertEquals(View.GONE, fourthStart.findViewById(R.id.splash_rate_layout).getVisibility());

        // A review flag stored under another type cannot be read.
        AppPrefs.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("hasreviewed", "no").commit();
        SplashView failedLoad = SplashHarness.launch().get();
        assertEquals(View.GONE, failedLoad.findViewById(R.id.splash_rate_layout).getVisibility());
    }
}
