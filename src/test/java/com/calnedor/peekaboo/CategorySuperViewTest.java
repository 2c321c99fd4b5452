/*
 * Runs the farm screen in Robolectric on a surface shadow whose canvas is a 640x360 bitmap, so the
 * test can read from the bitmap's description what the game loop drew. Tests open the screen with
 * the intent the menu produced and fire the holder's callbacks by hand with surfaceCreated and
 * surfaceDestroyed. They use loopAlive to see whether a GameLoop thread is running. Order matters:
 * the surface must be created before anything is drawn, and destroyed after pause and stop for the
 * loop to end. A third test steps the background cloud with chosen loop times and reads its
 * private position by reflection.
 */
package com.calnedor.peekaboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.List;

import app.animation.Category;
import app.animation.GameLoop;

/** The farm screen, its loop thread and the cloud's rule. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi", shadows = CategorySuperViewTest.BitmapSurface.class)
public class CategorySuperViewTest {

    /** A surface whose canvas draws into a bitmap, as a real surface would on the screen. */
    @Implements(SurfaceView.class)
    public static class BitmapSurface extends ShadowSurfaceView {
        /**
         * Sized like the 640dp by 360dp mdpi screen in the config, so a full frame fits.
         */
        final Bitmap screen = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        /**
         * Every lockCanvas hands out a fresh canvas on the same bitmap, so all frames pile up in
         * one place the test can inspect.
         */
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(screen);
            }
        };

        /**
         * Replacing getHolder sends the activity's callback registration to this holder, whose
         * callbacks the static helpers below then replay.
         */
        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Reuses the menu test's setup, which registers raw media, sets the screen size and leaves
        // billing unpurchased, since the first test starts from the menu.
        new MenuViewTest().setUp();
    }

    /**
     * Scans every thread in the JVM, so it finds the loop whoever started it; true if any live
     * GameLoop exists.
     */
    static boolean loopAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof GameLoop && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void menuToFarmDrawsTheBarnAndBackEndsTheLoop() throws Exception {
        MenuView menu = MenuViewTest.startMenu();
        MenuViewTest.tap(menu, MenuViewTest.button(menu, Category.FARM));
        // The farm is opened with the exact intent the menu produced, so its action and category
        // extra are tested as well.
        Intent intent = shadowOf(menu).getNextStartedActivity();

        ActivityController<CategorySuperView> controller = Robolectric.buildActivity(CategorySuperView.class, intent).setup();
        CategorySuperView farm = controller.get();
        // The content view's first child is the game's SurfaceView, and the config's shadows make
        // its shadow a BitmapSurface.
        SurfaceView view = (SurfaceView) ((ViewGroup) farm.findViewById(android.R.id.content)).getChildAt(0);
        BitmapSurface surface = (BitmapSurface) shadowOf(view);
        // Nothing is drawn until the callbacks hear of the surface; the loop then draws on its own
        // thread, hence the poll that follows.
        surfaceCreated(surface);
        // Waits at most 5 s (5,000,000,000 ns) for the barn image to show up in what was drawn,
        // checking every 10 ms.
        long end = System.nanoTime() + 5_000_000_000L;
        while (!shadowOf(surface.screen).getDescription().contains("iphone5_barn_background0_cutout") && System.nanoTime() < end) {
            Thread.sleep(10);
        }
        // The description is also the failure message, so a failed check shows what was drawn
        // instead.
        assertTrue(shadowOf(surface.screen).getDescription(),
                shadowOf(surface.screen).getDescription().contains("iphone5_barn_background0_cutout"));
        assertTrue(loopAlive());

        // Back needs both the down and the up to count; together they must open the menu and
        // finish the farm.
        farm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        farm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("com.calnedor.peekaboo.MenuView", shadowOf(farm).getNextStartedActivity().getAction());
        assertTrue(farm.isFinishing());

        // Pause and stop come before the surface goes, as on a device; only once surfaceDestroyed
        // has returned must no loop thread be left.
        controller.pause().stop();
        surfaceDestroyed(surface);
        assertFalse(loopAlive());
        controller.destroy();
    }

    @Test
    public void homeAndReturnResumesWithinTwoSecondsAndRestartsAfter() throws Exception {
        // Built directly with the action and category extra the menu would send, without going
        // through the menu.
        Intent intent = new Intent("com.calnedor.peekaboo.CategoryView").putExtra(Category.getPreferenceKey(), "FARM");
        ActivityController<CategorySuperView> controller = Robolectric.buildActivity(CategorySuperView.class, intent).setup();
        BitmapSurface surface = (BitmapSurface) shadowOf(((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0));
        surfaceCreated(surface);

        // A first trip away and back within two seconds: the loop restarts on the new surface and
        // no other screen is opened.
        controller.userLeaving().pause().stop();
        surfaceDestroyed(surface);
        controller.restart().start().resume();
        surfaceCreated(surface);
        assertTrue(loopAlive());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        controller.userLeaving().pause().stop();
        surfaceDestroyed(surface);
        Thread.sleep(2000); // IdleTimer reads the wall clock
        // Coming back after two seconds away sends the user to the splash screen and finishes the
        // farm.
        controller.restart().start().resume();
        assertEquals(SplashView.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    /**
     * Calls every registered callback on the test thread, as the system would when the window gets
     * its surface.
     */
    static void surfaceCreated(BitmapSurface surface) {
        for (SurfaceHolder.Callback callback : surface.holder.getCallbacks()) {
            callback.surfaceCreated(surface.holder);
        }
    }

    /** As the system does when the window goes; must return once the loop has been told to stop. */
    static void surfaceDestroyed(BitmapSurface surface) throws InterruptedException {
        // Runs on its own thread so that a callback which blocks for good, such as one waiting on
        // a loop that never stops, fails the assertion after 5 s instead of hanging the test run.
        Thread destroyer = new Thread(() -> {
            for (SurfaceHolder.Callback callback : surface.holder.getCallbacks()) {
                callback.surfaceDestroyed(surface.holder);
            }
        });
        destroyer.start();
        destroyer.join(5000);
        assertFalse("surfaceDestroyed hangs", destroyer.isAlive());
    }

    /** Steps at 60 ms, 120 ms, ... of loop time, 3 px left each, and back to the middle past 0. */
    @Test
    public void cloudStepsLeftAndReturnsToTheStart() throws Exception {
        // A width of 1136 puts the cloud's start at 568, half of it.
        DisplayUtils.setScreenSize(context, 1136, 640);
        BackgroundView view = new BackgroundView(context);
        // The cloud is the first entry of the view's private objects list; its x is read by
        // reflection.
        Field objects = BackgroundView.class.getDeclaredField("objects");
        objects.setAccessible(true);
        Object cloud = ((List<?>) objects.get(view)).get(0);
        Field x = cloud.getClass().getDeclaredField("x");
        x.setAccessible(true);

        // 59 ms is before the first 60 ms mark, so there is no step yet; 66 passes it (one step,
        // 565); 99 falls short of 120, so there is still only one.
        view.updateObjects(59);
        assertEquals(568, x.getInt(cloud));
        view.updateObjects(66);
        assertEquals(565, x.getInt(cloud));
        view.updateObjects(99);
        assertEquals(565, x.getInt(cloud));
        // 568 = 3 * 189 + 1: step 190 leaves x at -2, the next one goes back to the start.
        for (int frame = 2; frame <= 190; frame++) {
            // One call per 60 ms mark for frames 2 to 190 adds 189 steps: 565 - 3 * 189 = -2.
            view.updateObjects(60L * frame);
        }
        assertEquals(-2, x.getInt(cloud));
        // Step 191 starts from a negative x and puts the cloud back at 568.
        view.updateObjects(60L * 191);
        assertEquals(568, x.getInt(cloud));
    }
}
