/*
 * Drives the savanna and forest screens through every animal to the reward scene and the menu,
 * checking taps, pause, resume and the clouds along the way. Animations move only as idle steps
 * the main clock in 16 ms frames, while the figures run on their own threads, so waitUntil and
 * changes mix clock steps with real sleeps. ShadowSounds stands in for every SoundPool and
 * collects each sound loaded and played into static lists that setUp clears. tap, tapWhenLoaded,
 * startZoomOut and closeZoom combine into one animal's open, zoom and close.
 */
package com.calnedor.peekaboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.animation.Category;

/** Issues 10 and 11: the savanna and forest screens and the reward scene they end with. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land-mdpi", shadows = SavannaForestTest.ShadowSounds.class)
public class SavannaForestTest {

    /**
     * Set by start; the same controller drives pause, resume and userLeaving.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        DisplayUtils.setScreenSize(context, 1136, 640);
        // The lists are static and outlive each test, so they are emptied first.
        ShadowSounds.loaded.clear();
        ShadowSounds.played.clear();
        // Animations advance with the clock, so a phase can be paused halfway.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void savannaEightAnimalsOnceEachThenTheRewardThenTheMenu() throws Exception {
        start(CategoryViewSavanna.class, Category.SAVANNA);
        // The shaking figure animates, and its sound plays, before any tap.
        assertTrue(changes(view(R.id.game_shaking)));
        assertTrue(ShadowSounds.played.contains(R.raw.savann_shake));
        for (int animal = 0; animal < 8; animal++) {
            tapWhenLoaded(view(R.id.game_shaking));
            // The tapped figure is hidden once the doors open.
            assertEquals(0f, view(R.id.game_shaking).getAlpha(), 0f);
            idle(1200);
            // 1200 ms of clock end the savanna zoom at scale 1.9.
            assertEquals(1.9f, view(R.id.game_background).getScaleX(), 0.001f);
            closeZoom();
        }
        assertEquals(8, ShadowSounds.count(R.raw.snow_hit_1));
        // Each of the eight animal voices was loaded exactly once.
        assertEquals(8, voicesLoadedOnceEach());

        // The grass slides away, then the reward plays; a pause holds it.
        idle(1600);
        // The reward adds one child as the container's last layer.
        assertEquals(1, rewardLayer().getChildCount());
        controller.pause();
        // 6 s of clock while paused start nothing; once resumed, 4.2 s more reach the menu.
        idle(6000);
        assertNull(shadowOf(screen).getNextStartedActivity());
        controller.resume();
        idle(4200);
        assertEquals("com.calnedor.peekaboo.MenuView", shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void forestNineAnimalsOnceEachThenTheRewardThenTheMenu() throws Exception {
        start(CategoryViewForest.class, Category.FOREST);
        View cloud = view(R.id.game_cloud_big_1);
        float x = cloud.getX();
        // Waits until the first big cloud has drifted more than 5 px to the left.
        waitUntil(() -> cloud.getX() < x - 5);
        assertTrue(changes(view(R.id.game_shaking)));
        for (int animal = 0; animal < 9; animal++) {
            tapWhenLoaded(view(R.id.game_shaking));
            idle(1100);
            // The forest zoom ends at scale 2.44 within 1100 ms.
            assertEquals(2.44f, view(R.id.game_background).getScaleX(), 0.001f);
            closeZoom();
        }
        assertEquals(9, ShadowSounds.count(R.raw.opendoors));
        assertEquals(9, voicesLoadedOnceEach());

        // Here the reward layer is expected after only 100 ms of clock.
        idle(100);
        assertEquals(1, rewardLayer().getChildCount());
        assertNull(shadowOf(screen).getNextStartedActivity());
        idle(4200);
        assertEquals("com.calnedor.peekaboo.MenuView", shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void tapsWaitForTheAnimalAndTheZoomAndEachPhasePausesAndResumes() throws Exception {
        start(CategoryViewSavanna.class, Category.SAVANNA);
        screen.onBackPressed();
        // The system back press does not finish this screen.
        assertFalse(screen.isFinishing());

        // Taps during the zoom are ignored; paused before the zoom ends, the animal waits.
        tapWhenLoaded(view(R.id.game_shaking));
        // 500 ms in, the zoom is still running, so the next two taps must be ignored.
        idle(500);
        tap(view(R.id.game_shaking));
        tap(view(R.id.game_background));
        controller.pause();
        // While paused, the zoom still reaches 1.9, and the ignored taps added no second snow hit.
        idle(700);
        assertEquals(1, ShadowSounds.count(R.raw.snow_hit_1));
        assertEquals(1.9f, view(R.id.game_background).getScaleX(), 0.001f);
        // For 2 s of real time, repeated background taps while paused must not start the zoom-out.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            tap(view(R.id.game_background));
            idle(16);
            Thread.sleep(5);
        }
        assertEquals(1.9f, view(R.id.game_background).getScaleX(), 0.001f);
        controller.resume();

        // The frame that closes the doors loads the next animal; its load report comes after the
        // next layout at the earliest, so a tap now is ignored.
        startZoomOut();
        // Steps frames until the doors are fully hidden; the uptime cap fails the test if they
        // never hide.
        while (view(R.id.game_left_door).getAlpha() != 0f) {
            assertTrue(SystemClock.uptimeMillis() < 600000);
            idle(16);
        }
        tap(view(R.id.game_shaking));
        // Still one: this tap came before the next animal's load was reported.
        assertEquals(1, ShadowSounds.count(R.raw.snow_hit_1));

        // Shaking pauses and resumes; Home and a quick return resume it too.
        assertTrue(changes(view(R.id.game_shaking)));
        controller.pause();
        // While paused, the figure's frame holds still.
        assertFalse(changes(view(R.id.game_shaking)));
        controller.resume();
        assertTrue(changes(view(R.id.game_shaking)));
        // userLeaving, as when Home is pressed, then a quick pause and resume, keeps the game
        // going without a restart.
        controller.userLeaving();
        controller.pause();
        controller.resume();
        assertTrue(changes(view(R.id.game_shaking)));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // A return after 2 s or more starts the app over.
        controller.userLeaving();
        controller.pause();
        // More than 2 s of real time pass, so this resume starts the splash and finishes the
        // screen.
        Thread.sleep(2100);
        controller.resume();
        assertEquals(SplashView.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void forestCloudsHandOverAndTheBackButtonOpensTheMenu() throws Exception {
        start(CategoryViewForest.class, Category.FOREST);
        GameImageView first = (GameImageView) view(R.id.game_cloud_big_1);
        View second = view(R.id.game_cloud_big_2);
        // The second cloud starts hidden.
        assertEquals(0f, second.getAlpha(), 0f);
        // Half of the first cloud is off the left edge: the second comes in from the right.
        waitUntil(() -> {
            // Puts the first cloud just over half its width off the left edge each pass until the
            // second cloud appears.
            if (second.getAlpha() == 0f) first.setNextX(-first.getWidth() / 2f - 1);
            return second.getAlpha() == 1f;
        });
        assertEquals(1f, first.getAlpha(), 0f);
        // 1130 is just inside the 1136 px width, so the second cloud has started moving in.
        waitUntil(() -> second.getX() < 1130);
        // Wholly off: the first is hidden.
        waitUntil(() -> {
            // Just over its full width off the left edge.
            first.setNextX(-first.getWidth() - 1);
            return first.getAlpha() == 0f;
        });

        tapWhenLoaded(view(R.id.game_shaking));
        idle(1100);
        closeZoom();
        waitUntil(() -> {
            // Taps the back button on each pass until an activity has been started.
            tap(backButton());
            return shadowOf(screen).peekNextStartedActivity() != null;
        });
        assertEquals("com.calnedor.peekaboo.MenuView", shadowOf(screen).getNextStartedActivity().getAction());
        // The menu opens with the slide-in-right transition.
        assertEquals(R.anim.slide_in_right, shadowOf(screen).getPendingTransitionEnterAnimationResourceId());
        assertTrue(screen.isFinishing());
    }

    private void start(Class<? extends Activity> type, Category category) {
        // The action is the package name plus the class's simple name; the category goes as its
        // enum name under Category's preference key.
        Intent intent = new Intent("com.calnedor.peekaboo." + type.getSimpleName())
                .putExtra(Category.getPreferenceKey(), category.name());
        controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller.get();
        // idle(20) runs two 16 ms frames.
        idle(20);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private ViewGroup rewardLayer() {
        ViewGroup container = (ViewGroup) view(R.id.container);
        // The reward is expected as the container's last child.
        return (ViewGroup) container.getChildAt(container.getChildCount() - 1);
    }

    private View backButton() {
        ViewGroup container = (ViewGroup) view(R.id.container);
        for (int i = 0; i < container.getChildCount(); i++) {
            // The back button is taken as the container's first ImageButton child; null if none.
            if (container.getChildAt(i) instanceof ImageButton) return container.getChildAt(i);
        }
        return null;
    }

    /** Taps the figure until the next animal has loaded and the doors open. */
    private void tapWhenLoaded(View figure) throws InterruptedException {
        View door = view(R.id.game_left_door);
        waitUntil(() -> {
            tap(figure);
            return door.getAlpha() == 1f;
        });
    }

    /** Taps the background until the animal has ended and the zoom-out runs. */
    private void startZoomOut() throws InterruptedException {
        View background = view(R.id.game_background);
        // Taps until the scale drops below its zoomed value, which shows the zoom-out has begun.
        float zoomed = background.getScaleX();
        waitUntil(() -> {
            tap(background);
            idle(16);
            return background.getScaleX() < zoomed;
        });
    }

    /** Closes the zoom and lets the zoom-out end. */
    private void closeZoom() throws InterruptedException {
        startZoomOut();
        // 1.5 s later the background must be back at scale 1 and the doors hidden.
        idle(1500);
        View background = view(R.id.game_background);
        assertEquals(1f, background.getScaleX(), 0.001f);
        assertEquals(0f, view(R.id.game_left_door).getAlpha(), 0f);
    }

    /** Whether the figure's frame changes within a second while the threads run. */
    private static boolean changes(View figure) throws InterruptedException {
        GameImageView view = (GameImageView) figure;
        // Gives the threads 100 ms of real and clock time before sampling.
        Thread.sleep(100);
        idle(100);
        Set<Integer> frames = new HashSet<>();
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            // Samples the frame number roughly every 21 ms for one real second; more than one
            // distinct value means the figure animates.
            frames.add(view.getCurrentModelInUse().getCurrentFrame());
            idle(16);
            Thread.sleep(5);
        }
        return frames.size() > 1;
    }

    private void tap(View view) {
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        // Centre of the visible part, so a view partly off screen is tapped where it shows.
        float x = shown.exactCenterX(), y = shown.exactCenterY();
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 20 ms after the down in event time.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The number of animal voices loaded, each of them once. */
    private static int voicesLoadedOnceEach() {
        Context context = RuntimeEnvironment.getApplication();
        // Names are kept in load order; a name seen twice fails with that name as the message.
        List<String> voices = new CopyOnWriteArrayList<>();
        for (int id : ShadowSounds.loaded) {
            String name = context.getResources().getResourceEntryName(id);
            // Only names ending in _voice count; other sounds may load any number of times.
            if (name.endsWith("_voice")) {
                assertFalse(name, voices.contains(name));
                voices.add(name);
            }
        }
        return voices.size();
    }

    /** Lets ms of clock time pass in frame steps, as animations need. */
    private static void idle(long ms) {
        // Runs ceil(ms/16) frames: idle(1200) advances 1200 ms in 75 frames, and idle(20) advances
        // 32 ms.
        for (long t = 0; t < ms; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Bounded at 20 s of real time.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A frame passes each time: posts wait behind a pending layout until it runs.
            idle(16);
            Thread.sleep(5);
        }
    }

    /** Records every sound resource loaded and played, whichever pool plays it. */
    @Implements(SoundPool.class)
    public static class ShadowSounds extends ShadowSoundPool {
        /**
         * Static, so every pool adds to the same lists. Copy-on-write lets the test iterate while
         * other threads add, without a ConcurrentModificationException.
         */
        static final List<Integer> loaded = new CopyOnWriteArrayList<>();
        static final List<Integer> played = new CopyOnWriteArrayList<>();
        /**
         * Per pool: a resource's position here plus one is the sound id load returned for it.
         */
        private final List<Integer> ids = new CopyOnWriteArrayList<>();

        static long count(int sound) {
            return played.stream().filter(id -> id == sound).count();
        }

        @Implementation
        protected int load(Context context, int resId, int priority) {
            loaded.add(resId);
            ids.add(resId);
            // Ids start at 1: the first load in a pool returns 1, the third returns 3.
            return ids.size();
        }

        @Implementation
        protected int play(int soundId, float left, float right, int priority, int loop, float rate) {
            // Ids outside 1 to size, such as 0, record nothing; play always reports stream 1.
            if (soundId > 0 && soundId <= ids.size()) {
                played.add(ids.get(soundId - 1));
            }
            return 1;
        }
    }
}
