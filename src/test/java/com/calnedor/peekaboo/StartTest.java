/*
 * Robolectric tests of the launch path in landscape: manifest launcher, splash timing, orientation
 * and restart. SplashHarness.launch() takes PreSplashView through to SplashView on a paused frame
 * clock, so each wait is an explicit idle. Several asserts read static fields of DisplayUtils that
 * launching a screen fills in. Those values outlast one activity, so each check follows the launch
 * that sets them.
 */
package com.calnedor.peekaboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class StartTest {

    @After
    public void closeSplash() {
        SplashHarness.closeAll();
    }

    @Test
    public void launcherOpensSplashAndPlayOpensMenu() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The manifest must name PreSplashView as the launcher; SplashHarness.launch() builds it
        // directly and would not notice a change here.
        assertEquals(PreSplashView.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0).activityInfo.name);

        SplashView splash = SplashHarness.launch().get();
        // shorterSide is set during launch. In landscape the shorter side is the height, for
        // example 480 when the display measures 854×480.
        assertEquals(Math.min(splash.getResources().getDisplayMetrics().widthPixels,
                splash.getResources().getDisplayMetrics().heightPixels), DisplayUtils.shorterSide);
        SplashHarness.idle(4000);
        SplashHarness.tap(splash, splash.findViewById(R.id.splash_play_button));

        Intent menu = shadowOf(splash).getNextStartedActivity();
        assertEquals("com.calnedor.peekaboo.MenuView", menu.getAction());
        // The action string equals the MenuView class name and must resolve to that activity
        // through the manifest's intent filter.
        assertEquals("com.calnedor.peekaboo.MenuView", splash.getPackageManager().resolveActivity(menu, 0).activityInfo.name);
        // Splash finishes itself once it has started the menu.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void orientationFollowsRotation() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Activity.WINDOW_SERVICE);
        // ROTATION_270 must lead to reverse landscape, both on the activity and in the static
        // DisplayUtils.screenOrientation that other code reads.
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        Activity reversed = Robolectric.buildActivity(PreSplashView.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, reversed.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, DisplayUtils.screenOrientation);

        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // A new PreSplashView is built after the rotation change, since the first one already
        // fixed its orientation at setup.
        Activity normal = Robolectric.buildActivity(PreSplashView.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, normal.getRequestedOrientation());
    }

    @Test
    public void buttonsTakeTouchesOnlyOnceFadedIn() throws Exception {
        SplashView splash = SplashHarness.launch().get();
        // Counting launch's two 100 ms idles and the tap's 50 ms lead-in, the first tap lands near
        // 2750 ms, too early. The second lands near 4350 ms, when the button works.
        SplashHarness.idle(2500);
        SplashHarness.tap(splash, splash.findViewById(R.id.splash_play_button));
        assertNull(shadowOf(splash).getNextStartedActivity());
        SplashHarness.idle(1500);
        SplashHarness.tap(splash, splash.findViewById(R.id.splash_play_button));
        assertEquals("com.calnedor.peekaboo.MenuView", shadowOf(splash).getNextStartedActivity().getAction());
    }

    @Test
    public void readyComesOnFirstStartAndAfterPause() throws Exception {
        ActivityController<SplashView> controller = SplashHarness.launch();
        SplashView splash = controller.get();
        // onReady sets the orientation from the rotation at that time.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, splash.getRequestedOrientation());

        WindowManager wm = (WindowManager) splash.getSystemService(Activity.WINDOW_SERVICE);
        // ROTATION_180 reaches the requested orientation only through the pause and resume that
        // follow.
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        controller.pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, splash.getRequestedOrientation());
        // A pause of almost no time must not restart the splash.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Back after 2 s or more: the splash starts over.
        Thread.sleep(2100);
        controller.pause().resume();
        Intent restart = shadowOf(splash).getNextStartedActivity();
        // The restart targets SplashView by explicit component, not by action, and the old
        // instance finishes.
        assertEquals(SplashView.class.getName(), restart.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
