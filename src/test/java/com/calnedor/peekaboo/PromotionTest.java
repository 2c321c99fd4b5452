/*
 * Drives the splash screen's store promotion in landscape. One test launches the tenth start and
 * follows the icon, the three-slot overlay, a store link and the close button through to the menu.
 * The other builds overlays directly with PromotionHelper for three languages and checks how many
 * slots each fills. closeSplash ends every launched splash after each test.
 */
package com.calnedor.peekaboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class PromotionTest {

    @After
    public void closeSplash() {
        SplashHarness.closeAll();
    }

    /**
     * Slot ids in fill order; index i pairs with the i-th expected store link in both tests.
     */
    private static final int[] ICONS = {R.id.promotion_promotion_icon_1, R.id.promotion_promotion_icon_2,
            R.id.promotion_promotion_icon_3};

    @Test
    public void tenthStartShowsPromotionThatOpensTheStore() throws Exception {
        // Nine earlier starts make this launch the tenth, the start on which the icon is expected
        // to be visible.
        SplashHarness.startedBefore(9);
        SplashView splash = SplashHarness.launch().get();
        ImageView icon = SplashHarness.field(splash, "promotionImage");
        assertEquals(View.VISIBLE, icon.getVisibility());

        SplashHarness.idle(4000);
        SplashHarness.tap(splash, icon);
        View overlay = SplashHarness.field(splash, "promotionLayout");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        String[] expected = {"market://details?id=com.example.gameforkids",
                "market://details?id=com.example.puzzleforchildren", "market://details?id=com.example.appforkids"};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], overlay.findViewById(ICONS[i]).getTag());
        }

        // The started intent's data must equal the second slot's tag, so a tap opens the link that
        // slot carries.
        SplashHarness.tap(splash, overlay.findViewById(R.id.promotion_promotion_icon_2));
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(expected[1], store.getDataString());

        // Closing only hides the overlay; the play button must still lead to the menu afterwards.
        SplashHarness.tap(splash, overlay.findViewById(R.id.promotion_close_button));
        assertEquals(View.GONE, overlay.getVisibility());
        SplashHarness.tap(splash, splash.findViewById(R.id.splash_play_button));
        assertEquals("com.calnedor.peekaboo.MenuView", shadowOf(splash).getNextStartedActivity().getAction());
    }

    @Test
    public void noIconOnNinthStartAndOneToThreeAppsByLanguage() throws Exception {
        SplashHarness.startedBefore(8);
        SplashView splash = SplashHarness.launch().get();
        // A null field shows the icon was never set up on this start, not merely hidden.
        assertNull(SplashHarness.field(splash, "promotionImage"));

        String[][] cases = {{"pt", "market://details?id=com.example.puzzlefortoddlersfree"},
                {"da", "market://details?id=com.example.appforkids", "market://details?id=com.example.puzzlefortoddlersfree"},
                {"sv", "market://details?id=com.example.gameforkids", "market://details?id=com.example.puzzleforchildren",
                        "market://details?id=com.example.appforkids"}};
        for (String[] apps : cases) {
            // The default locale is set before Promotion.create, and each case builds into a fresh
            // FrameLayout, so no slot state carries over between languages.
            Locale.setDefault(new Locale(apps[0]));
            FrameLayout overlay = PromotionHelper.createPromotionView(splash, new FrameLayout(splash),
                    PromotionHelper.Promotion.create());
            for (int i = 0; i < 3; i++) {
                View slot = overlay.findViewById(ICONS[i]);
                // Entry 0 of a case is the language and the rest are its links, so apps.length - 1
                // slots are filled. For "da", length 3, slots 0 and 1 are visible with its two
                // links, and slot 2 is gone with a null tag; a message such as "da2" names the
                // failing slot.
                assertEquals(apps[0] + i, i < apps.length - 1 ? View.VISIBLE : View.GONE, slot.getVisibility());
                assertEquals(apps[0] + i, i < apps.length - 1 ? apps[i + 1] : null, slot.getTag());
            }
        }
    }
}
