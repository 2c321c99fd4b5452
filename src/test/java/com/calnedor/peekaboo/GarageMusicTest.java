/*
 * Drives the garage and music screens from start to end in Robolectric, with the sounds shadow
 * recording each sound played so counts can be checked. Screens are opened with start, found with
 * view and touched with tap at the centre of their visible part. waitUntil idles the main looper
 * and sleeps in turns for up to 30 s, so animations timed by the clock can finish. Most steps
 * repeat a tap through tapAnd until its effect shows, since the screens ignore some taps, such as
 * those during a zoom. Each job is followed through all its rounds to the reward and the return to
 * the menu.
 */
package com.calnedor.peekaboo;

import static com.calnedor.peekaboo.SplashHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import app.animation.Category;
import com.calnedor.peekaboo.SavannaForestTest.ShadowSounds;

/** Issues 12 and 13: the garage and music screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land-mdpi", shadows = ShadowSounds.class)
public class GarageMusicTest {

    /**
     * The activity under test, set by start and read by view, tap and the menu assertions.
     */
    private Activity screen;

    @Before
    public void setUp() {
        // Matches the 1136 by 640 qualifier, so the scale and width checks hold in pixels.
        DisplayUtils.setScreenSize(RuntimeEnvironment.getApplication(), 1136, 640);
        // The played list is static, so it is cleared to count from zero in each test.
        ShadowSounds.played.clear();
    }

    @Test
    public void garageJob() throws Exception {
        start(CategoryViewGarage.class, Category.GARAGE);
        View cloud = view(R.id.game_cloud_big_1);
        float cloudX = cloud.getX();
        // The scene is running once the big cloud has moved left and the garage shake sound has
        // played.
        waitUntil(() -> cloud.getX() < cloudX && ShadowSounds.count(R.raw.garage_shake) > 0);
        for (int vehicle = 1; vehicle <= 16; vehicle++) {
            // Each round: tapping the shaking garage opens the doors, shown by the left door at
            // full alpha, and plays opendoors once more, so its count equals the round number.
            waitUntil(() -> tapAnd(R.id.game_shaking, () -> view(R.id.game_left_door).getAlpha() == 1f));
            assertEquals(View.GONE, view(R.id.game_shaking).getVisibility());
            assertEquals(vehicle, ShadowSounds.count(R.raw.opendoors));
            idle(1000);
            // One second in, the background is zoomed 2.78 times and the vehicle animation is
            // playing.
            assertEquals(2.78f, view(R.id.game_background).getScaleX(), 0.001f);
            assertTrue(((GameImageView) view(R.id.game_zoom_animation)).getCurrentModelInUse().isRunning());
            // Tapping the background zooms back out and the garage shows again; 1.1 s later the
            // zoom is undone and the door is hidden for the next round.
            waitUntil(() -> tapAnd(R.id.game_background, () -> view(R.id.game_shaking).getVisibility() == View.VISIBLE));
            idle(1100);
            assertEquals(1f, view(R.id.game_background).getScaleX(), 0.001f);
            assertEquals(0f, view(R.id.game_left_door).getAlpha(), 0f);
        }
        // After the last vehicle the next tap on the garage plays the reward, not a zoom.
        waitUntil(() -> tapAnd(R.id.game_shaking, () -> view(R.id.game_shaking).getVisibility() == View.GONE));
        assertEquals(0f, view(R.id.game_left_door).getAlpha(), 0f);
        assertEquals(1, ShadowSounds.count(R.raw.reward_scene3));
        // The reward ends by sending the user to the menu and finishing the screen.
        assertEquals("com.calnedor.peekaboo.MenuView", shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());
    }

    /** Each cloud pair: the second is launched from the right once the first is half out; one fully out stops and hides. */
    @Test
    public void garageCloudsHandOver() throws Exception {
        start(CategoryViewGarage.class, Category.GARAGE);
        GameImageView first = (GameImageView) view(R.id.game_cloud_big_1);
        GameImageView second = (GameImageView) view(R.id.game_cloud_big_2);
        float firstX = first.getX();
        waitUntil(() -> first.getX() < firstX);
        // While the first cloud is still mostly on screen, the second stays hidden.
        assertEquals(0f, second.getAlpha(), 0f);

        // One pixel past half its width off the left edge; the second must then show and enter
        // from the right, left of x = longerSide.
        first.setNextX(-first.getWidth() / 2f - 1);
        waitUntil(() -> second.getAlpha() == 1f && second.getX() < DisplayUtils.longerSide);
        // Once fully off screen, the first must hide and stay where it stopped while the second
        // keeps moving.
        first.setNextX(-first.getWidth() - 1);
        waitUntil(() -> first.getAlpha() == 0f);
        float stoppedAt = first.getX();
        float secondX = second.getX();
        waitUntil(() -> second.getX() < secondX);
        assertEquals(stoppedAt, first.getX(), 0f);

        // Roles swap: the second going half out launches the first again, which shows up right of
        // where it stopped.
        second.setNextX(-second.getWidth() / 2f - 1);
        waitUntil(() -> first.getAlpha() == 1f && first.getX() > stoppedAt);
    }

    @Test
    public void garageIgnoresTapsWhileZoomingAndLoading() throws Exception {
        start(CategoryViewGarage.class, Category.GARAGE);
        waitUntil(() -> {
            // Repeated until the doors open, since early taps do nothing.
            tap(R.id.game_shaking);
            return view(R.id.game_left_door).getAlpha() == 1f;
        });
        // taps during the zoom-in and while the vehicle plays do not zoom out
        tap(R.id.game_background);
        idle(1000);
        tap(R.id.game_background);
        idle(1100);
        assertEquals(View.GONE, view(R.id.game_shaking).getVisibility());
        assertEquals(2.78f, view(R.id.game_background).getScaleX(), 0.001f);
        // Zoom out once the vehicle has ended, one main-loop task at a time, and stop as soon as the next
        // vehicle's loading has begun: a tap on the garage then is ignored.
        GameImageView zoom = (GameImageView) view(R.id.game_zoom_animation);
        // A new model in the zoom view marks the start of the next vehicle's loading.
        AnimationModel shown = zoom.getCurrentModelInUse();
        long end = System.currentTimeMillis() + 30000;
        while (zoom.getCurrentModelInUse() == shown) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A tap goes in before every single main-loop task, so one is waiting whenever zooming
            // out becomes possible, and the loop ends on the very task that starts the next load.
            tap(R.id.game_background);
            ShadowLooper.runMainLooperOneTask();
            Thread.sleep(1);
        }
        // At that point the garage shows again, but a tap on it opens nothing and the doors stay
        // hidden.
        assertEquals(View.VISIBLE, view(R.id.game_shaking).getVisibility());
        tap(R.id.game_shaking);
        assertEquals(0f, view(R.id.game_left_door).getAlpha(), 0f);
        // Once loading is done, taps open the doors again.
        waitUntil(() -> tapAnd(R.id.game_shaking, () -> view(R.id.game_left_door).getAlpha() == 1f));
    }

    @Test
    public void musicJob() throws Exception {
        start(CategoryViewMusic.class, Category.MUSIC_SCENE);
        // The music scene plays its shake sound, grass_shake, before the first tap.
        waitUntil(() -> ShadowSounds.count(R.raw.grass_shake) > 0);
        for (int instrument = 1; instrument <= 10; instrument++) {
            waitUntil(() -> tapAnd(R.id.game_shaking, () -> view(R.id.game_left_door).getAlpha() == 1f));
            assertEquals(instrument, ShadowSounds.count(R.raw.opendoors));
            // After a second: the shaking layer is hidden, the spotlight is on, the cover door is
            // off and the background is zoomed 2.57 times.
            idle(1000);
            assertEquals(0f, view(R.id.game_shaking).getAlpha(), 0f);
            assertEquals(1f, view(R.id.game_music_spotlight).getAlpha(), 0f);
            assertEquals(0f, view(R.id.game_on_top_cover_door).getAlpha(), 0f);
            assertEquals(2.57f, view(R.id.game_background).getScaleX(), 0.001f);
            assertTrue(((GameImageView) view(R.id.game_zoom_animation)).getCurrentModelInUse().isRunning());
            waitUntil(() -> tapAnd(R.id.game_background, () -> view(R.id.game_shaking).getAlpha() == 1f));
            idle(1000);
            assertEquals(1f, view(R.id.game_background).getScaleX(), 0.001f);
            assertEquals(0f, view(R.id.game_left_door).getAlpha(), 0f);
        }
        // The next tap on the stage: big spotlight, the reward layer zooms in and plays, then the menu.
        waitUntil(() -> tapAnd(R.id.game_shaking, () -> view(R.id.game_music_reward).getAlpha() == 1f));
        // The spotlight grows to the scaled width of 394.
        assertEquals(DisplayUtils.toScaledWidth(394), view(R.id.game_music_spotlight).getLayoutParams().width);
        View reward = view(R.id.game_music_reward);
        // The reward's drawn width is the 1136 screen width times the 2.57 zoom, about 2919.5 px,
        // within 2 px.
        assertEquals(1136 * 2.57f, reward.getWidth() * reward.getScaleX(), 2f);
        // Which reward sound plays follows DisplayUtils.largeMemory, which the next test checks
        // through the scene variant.
        assertEquals(1, ShadowSounds.count(DisplayUtils.largeMemory ? R.raw.reward_scene4 : R.raw.reward_scene8));
        assertEquals("com.calnedor.peekaboo.MenuView", shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void musicRewardVariantFollowsMemoryClass() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setMemoryClass(128);
        DisplayUtils.setScreenSize(context, 1136, 640);
        // A memory class of 128 gives scene variant 4 and one of 32 gives 8; setScreenSize is
        // called again after each change before the config is built.
        assertEquals(4, CategoryConfig.create(Category.MUSIC_SCENE).getSceneVariant());
        shadowOf(activityManager).setMemoryClass(32);
        DisplayUtils.setScreenSize(context, 1136, 640);
        assertEquals(8, CategoryConfig.create(Category.MUSIC_SCENE).getSceneVariant());
    }

    private void start(Class<? extends Activity> type, Category category) {
        // The action is the package name plus the activity's simple name, and the category goes by
        // name under the preference key, as the menu sends it; setup takes the activity through
        // create, start and resume.
        Intent intent = new Intent("com.calnedor.peekaboo." + type.getSimpleName())
                .putExtra(Category.getPreferenceKey(), category.name());
        screen = Robolectric.buildActivity(type, intent).setup().get();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    /** A finger down and up at the centre of the view's part on screen. */
    private void tap(int id) {
        // The visible rect is in screen coordinates, so a view that is partly off screen or scaled
        // is hit where it can be seen.
        Rect shown = new Rect();
        view(id).getGlobalVisibleRect(shown);
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0));
        // The up comes 20 ms after the down, at the same point.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY(), 0));
    }

    /** A tap, a short idle, then done(). */
    private boolean tapAnd(int id, BooleanSupplier done) {
        // Returns done() so that waitUntil repeats the tap until its effect shows.
        tap(id);
        idle(20);
        return done.getAsBoolean();
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            // Fails after 30 s rather than looping forever; the 5 ms sleep lets clock-driven
            // animations move between idles.
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }
}
