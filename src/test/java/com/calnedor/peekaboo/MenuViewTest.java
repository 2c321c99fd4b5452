/*
 * Tests the menu screen: which categories start locked and the purchase dialog. It also checks how
 * a grant or revoke of the all-categories SKU through StoreBillingService unlocks or relocks
 * buttons, which intents the menu starts, and how the menu behaves after the app was left. Its
 * static helpers, startMenu, tap, button, locked and dialogShown, are shared with
 * CategorySuperViewTest, whose setup also runs setUp here. Each test starts unpurchased, since
 * setUp disposes the billing helper and revokes the SKU.
 */
package com.calnedor.peekaboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.iap.MySku;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.animation.Category;
import billing.StoreBillingService;

/** The menu, its locks and the purchase dialog over the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class MenuViewTest {

    /**
     * The SKU that unlocks all categories; the tests grant and revoke it.
     */
    private static final String SKU = MySku.ALL_CATEGORIES_SKU.getSku();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Raw media are registered, and the 640 by 360 size matches the config's qualifier, so
        // layouts come out as on such a screen.
        StartApp.registerRawMedia(context);
        DisplayUtils.setScreenSize(context, 640, 360);
        BillingHelper.dispose();
        StoreBillingService.revoke(SKU);
    }

    static MenuView startMenu() {
        MenuView menu = Robolectric.buildActivity(MenuView.class).setup().get();
        // Runs work posted during startup before the menu is handed to a test.
        ShadowLooper.idleMainLooper();
        return menu;
    }

    /** A finger down and up at the centre of the view, sent through the activity. */
    static void tap(MenuView menu, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre of the view in window coordinates.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets 100 ms of looper time pass so that handlers posted by the tap have run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /**
     * Each button sits first in a frame within the container and carries its Category as tag;
     * returns null if no frame has it.
     */
    static View button(MenuView menu, Category category) {
        ViewGroup container = menu.findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0).getTag() == category) {
                return ((ViewGroup) child).getChildAt(0);
            }
        }
        return null;
    }

    /** The lock icon is the button frame's second child, shown while the category is locked. */
    static boolean locked(MenuView menu, Category category) {
        ViewGroup frame = (ViewGroup) button(menu, category).getParent();
        return frame.getChildCount() > 1 && frame.getChildAt(1).getVisibility() == View.VISIBLE;
    }

    static boolean dialogShown(MenuView menu) {
        View box = menu.findViewById(R.id.purchase_main_box);
        // A null box means the dialog was never inflated; otherwise its parent's visibility tells
        // whether it is shown.
        return box != null && ((View) box.getParent()).getVisibility() == View.VISIBLE;
    }

    @Test
    public void farmOpenOthersLockedAndThePurchaseLock() {
        MenuView menu = startMenu();
        for (Category category : Category.values()) {
            // Only FARM and QUIZ start open; the category name serves as the failure message.
            assertEquals(category.name(), category != Category.FARM && category != Category.QUIZ, locked(menu, category));
        }
        // Locked buttons are darkened with an SRC_ATOP colour filter.
        assertEquals(new PorterDuffColorFilter(0x42000000, PorterDuff.Mode.SRC_ATOP),
                button(menu, Category.SAVANNA).getBackground().getColorFilter());

        tap(menu, button(menu, Category.SAVANNA));
        assertTrue(dialogShown(menu));
        assertEquals("$0.99", ((TextView) menu.findViewById(R.id.purchase_price_text)).getText().toString());

        // Saying yes does not unlock anything by itself: the dialog closes, nothing is bought and
        // no screen opens until billing reports the purchase.
        tap(menu, menu.findViewById(R.id.purchase_yes_button));
        assertFalse(dialogShown(menu));
        assertFalse(AppPrefs.isPurchased(context));
        assertTrue(locked(menu, Category.SAVANNA));
        assertNull(shadowOf(menu).getNextStartedActivity());

        // The grant reaches the app once the looper runs, and then every category opens.
        StoreBillingService.grant(SKU);
        ShadowLooper.idleMainLooper();
        assertTrue(AppPrefs.isPurchased(context));
        for (Category category : Category.values()) {
            assertFalse(category.name(), locked(menu, category));
        }

        // A revoke relocks the paid categories but leaves FARM open.
        StoreBillingService.revoke(SKU);
        ShadowLooper.idleMainLooper();
        assertFalse(AppPrefs.isPurchased(context));
        assertTrue(locked(menu, Category.GARAGE));
        assertFalse(locked(menu, Category.FARM));

        tap(menu, button(menu, Category.FARM));
        Intent started = shadowOf(menu).getNextStartedActivity();
        // Opening a category uses the CategoryView action with the category name as extra, slides
        // in from the left and finishes the menu.
        assertEquals("com.calnedor.peekaboo.CategoryView", started.getAction());
        assertEquals("FARM", started.getStringExtra(Category.getPreferenceKey()));
        assertEquals(R.anim.slide_in_left, shadowOf(menu).getPendingTransitionEnterAnimationResourceId());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void quizAlwaysOpensOnlyFirstTapCountsBackDoesNothing() {
        MenuView menu = startMenu();
        // Back is ignored on the menu.
        menu.onBackPressed();
        assertFalse(menu.isFinishing());

        tap(menu, button(menu, Category.QUIZ));
        // The farm tap after the quiz tap starts nothing more: only the first tap counts.
        tap(menu, button(menu, Category.FARM));
        assertEquals("com.calnedor.peekaboo.QuizView", shadowOf(menu).getNextStartedActivity().getAction());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void homeAndReturnResumesWithinTwoSecondsAndRestartsAfter() throws Exception {
        ActivityController<MenuView> controller = Robolectric.buildActivity(MenuView.class).setup();
        // Left and back at once: no other screen opens.
        controller.userLeaving().pause().stop().restart().start().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        controller.userLeaving().pause().stop();
        Thread.sleep(2000); // IdleTimer reads the wall clock
        controller.restart().start().resume();
        // After two seconds away, the menu sends the user to the splash screen and finishes.
        assertEquals(SplashView.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void purchaseDialogOnlyWhenBillingIsReady() {
        MenuView menu = startMenu();
        // Billing is disposed after start, so a tap on a locked category shows no dialog.
        BillingHelper.dispose();
        tap(menu, button(menu, Category.FOREST));
        assertFalse(dialogShown(menu));
    }
}
