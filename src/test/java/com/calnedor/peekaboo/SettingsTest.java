/*
 * Robolectric tests of the splash screen's settings panel in landscape. Each test starts the app
 * through SplashHarness, waits for the buttons to take touches, then taps the settings button.
 * Views the screen keeps only in private fields are reached by reflection. Preferences are read
 * back through AppPrefs to show that a tap is stored at once. @After destroys every launched
 * splash, so no timer or animation thread carries into the next test.
 */
package com.calnedor.peekaboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

import app.animation.Category;
import app.animation.Language;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class SettingsTest {

    @After
    public void closeSplash() {
        SplashHarness.closeAll();
    }

    private SplashView openSettings() throws Exception {
        SplashView splash = SplashHarness.launch().get();
        // 4000 ms of looper time is past the point where StartTest shows the buttons start taking
        // touches; after 2500 ms they still ignore taps.
        SplashHarness.idle(4000);
        SplashHarness.tap(splash, SplashHarness.<View>field(splash, "settingsButton"));
        return splash;
    }

    @Test
    public void chooseFrenchAndClose() throws Exception {
        SplashView splash = openSettings();
        FrameLayout settings = SplashHarness.field(splash, "settingsLayout");
        assertEquals(View.VISIBLE, settings.getVisibility());
        // Each language radio button is looked up by a tag that is the Language constant itself,
        // so these lookups return null if a button is tagged otherwise.
        RadioButton english = settings.findViewWithTag(Language.en);
        assertTrue(english.isChecked());
        // Flags are wider than tall, as their art is.
        assertTrue(english.getButtonDrawable().getIntrinsicWidth() > english.getButtonDrawable().getIntrinsicHeight());

        SplashHarness.tap(splash, settings.findViewWithTag(Language.fr));
        // The tap alone stores the choice: no close or save step comes before this read.
        assertEquals(Language.fr, AppPrefs.getLanguage(splash));
        for (Language language : Language.values()) {
            assertEquals(language == Language.fr, ((RadioButton) settings.findViewWithTag(language)).isChecked());
        }
        // The label and the farm checkbox already read in French while the panel is still open, so
        // the screen relabels its views as soon as the language changes.
        assertEquals("Langue", SplashHarness.<TextView>field(splash, "languageLabel").getText().toString());
        assertEquals("La ferme", ((CheckBox) settings.findViewById(R.id.farmCheck)).getText().toString());

        SplashHarness.tap(splash, SplashHarness.<View>field(splash, "settingsCloseButton"));
        assertEquals(View.GONE, settings.getVisibility());
        // Once the panel is closed, the same play tap that is ignored in the other test now starts
        // the menu.
        SplashHarness.tap(splash, splash.findViewById(R.id.splash_play_button));
        assertEquals("com.calnedor.peekaboo.MenuView", shadowOf(splash).getNextStartedActivity().getAction());
    }

    @Test
    public void boxesLockedWithoutPurchaseAndSavedWithIt() throws Exception {
        SplashView splash = openSettings();
        FrameLayout settings = SplashHarness.field(splash, "settingsLayout");
        CheckBox forest = settings.findViewById(R.id.forestCheck);
        // Forest starts disabled because nothing is purchased yet, while farm is already checked
        // (see the assert after the reopen).
        assertFalse(forest.isEnabled());
        // While settings are open the play button takes no touches.
        SplashHarness.tap(splash, splash.findViewById(R.id.splash_play_button));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The purchase flag is written straight to preferences. The panel is then closed and
        // reopened before the enabled state is checked.
        AppPrefs.setPurchased(splash, true, new Date());
        SplashHarness.tap(splash, SplashHarness.<View>field(splash, "settingsCloseButton"));
        SplashHarness.tap(splash, SplashHarness.<View>field(splash, "settingsButton"));
        assertTrue(forest.isEnabled());
        assertTrue(((CheckBox) settings.findViewById(R.id.farmCheck)).isChecked());
        SplashHarness.tap(splash, forest);
        // Ticking the unlocked forest box records FOREST in the purchased-products set that
        // AppPrefs keeps.
        assertTrue(AppPrefs.getPurchasedProducts(splash).contains(Category.FOREST));
    }
}
