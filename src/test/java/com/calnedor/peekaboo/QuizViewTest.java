/*
 * Plays QuizView end to end at a fixed 1136x640 screen with the Choreographer paused, so fades and
 * zooms move only as the test advances the clock. The figures' GameThreads run in real time and
 * are awaited with waitUntil. start sets the activity up and forces a draw at every traversal, tap
 * sends a down and an up at a view's centre, and field reads QuizView's private state by
 * reflection. playRound combines them to answer one round right and wait for the next scene;
 * tearDown destroys whatever controller the last start left.
 */
package com.calnedor.peekaboo;

import static com.calnedor.peekaboo.SplashHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import app.animation.Category;
import app.animation.Layout;
import app.animation.PictureCard;

/** The quiz, played through QuizView and its scene fragments. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land-mdpi")
public class QuizViewTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<QuizView> controller;
    private QuizView quiz;
    /**
     * Throwaway 1x1 target for the forced draws; nothing reads its pixels.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    @Before
    public void setUp() {
        DisplayUtils.setScreenSize(context, 1136, 640);
        ShadowChoreographer.setPaused(true); // animations advance with the clock only
    }

    @After
    public void tearDown() {
        // Null when a test never started. scenesZoomTheirNewViews also calls this between
        // categories, so each start replaces a fully destroyed activity.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Without the purchase: farm questions only, a reward after the 7th right answer, then the menu. */
    @Test
    public void quizJob() throws Exception {
        AppPrefs.setProductPurchased(context, Category.SAVANNA, true); // ignored without the purchase
        start();
        // No farm question voice has played right after setup; one must have played within the
        // first 500 ms of clock.
        assertEquals(-1, playedQuestion());
        idle(500);
        int question = playedQuestion();
        // Checks the left volume of that voice's first playback.
        assertEquals(0.8f, sounds().getResourcePlaybacks(question).get(0).leftVolume, 0f);
        int right = (Integer) field("correctIndex");
        tap(circle(right)); // too early: the circles wait 1.5 s
        assertFalse(sounds().wasResourcePlayed(R.raw.cat_blink));
        for (int round = 1; round <= 7; round++) {
            assertTrue(field("currentFragment") instanceof FarmFragment);
            // Round 1 already spent 500 ms above, so 1000 more reaches the 1.5 s the circles wait;
            // later rounds start fresh after playRound.
            idle(round == 1 ? 1000 : 1500);
            // Adding 1 mod 3 always picks another circle: a right answer of 2 gives circle 0.
            int wrong = ((Integer) field("correctIndex") + 1) % 3;
            tap(circle(wrong));
            assertEquals(0.89f, cross(wrong).getAlpha(), 0f);
            assertTrue(sounds().wasResourcePlayed(R.raw.wronganswer));
            playRound();
        }
        assertTrue(field("currentFragment") instanceof MusicRewardFragment);
        // The reward does not leave at once; the menu is started only after it has played.
        assertNull(shadowOf(quiz).peekNextStartedActivity());
        waitUntil(() -> shadowOf(quiz).peekNextStartedActivity() != null);
        assertEquals("com.calnedor.peekaboo.MenuView", shadowOf(quiz).getNextStartedActivity().getAction());
        assertTrue(quiz.isFinishing());
    }

    /**
     * With the purchase: the chosen categories, one after the other, so each scene fragment plays
     * a round; a reward after the 6th right answer, then the next question fades in.
     */
    @Test
    public void withThePurchase() throws Exception {
        AppPrefs.setPurchased(context, true, new Date());
        for (Category category : Category.values()) AppPrefs.setProductPurchased(context, category, true);
        start();
        Set<Class<?>> scenes = new HashSet<>();
        for (int round = 1; round <= 6; round++) {
            idle(1500);
            scenes.add(field("currentFragment").getClass());
            playRound();
        }
        // Six rounds taken one category after another must have met five distinct scene fragment
        // classes.
        assertEquals(5, scenes.size());
        assertTrue(field("currentFragment") instanceof MusicRewardFragment);
        waitUntil(() -> !(field("currentFragment") instanceof MusicRewardFragment));
        idle(1500);
        // After the reward, the next question's circles fade fully back in within 1.5 s, and the
        // quiz stays on screen instead of going to the menu.
        assertEquals(1f, quiz.findViewById(R.id.quiz_circle_layout).getAlpha(), 0f);
        assertNull(shadowOf(quiz).peekNextStartedActivity());
        GameImageView figure = quiz.findViewById(R.id.game_zoom_animation);
        waitUntil(() -> figure.getCurrentModelInUse().isLoaded()); // the next question's figure
        // A short real sleep and one more frame let the figure settle, as figureLoaded does,
        // before tearDown destroys the activity.
        Thread.sleep(50);
        idle(20);
    }

    /** A forest, savanna, garage or music scene whose view is made anew zooms its new views. */
    @Test
    public void scenesZoomTheirNewViews() throws Exception {
        AppPrefs.setPurchased(context, true, new Date());
        for (Category category : new Category[] {Category.FOREST, Category.SAVANNA, Category.GARAGE, Category.MUSIC_SCENE}) {
            // Only this one category is chosen, so the first scene is that category's fragment.
            for (Category other : Category.values()) AppPrefs.setProductPurchased(context, other, other == category);
            tearDown();
            start();
            idle(1500);
            SceneFragment scene = (SceneFragment) field("currentFragment");
            figureLoaded(scene);
            // Detaching destroys the fragment's view and attaching creates a new one, so the zoom
            // below runs on views made after the first ones were shown.
            quiz.getSupportFragmentManager().beginTransaction().detach(scene).commitNow();
            quiz.getSupportFragmentManager().beginTransaction().attach(scene).commitNow();
            scene.showZoomItem(((PictureCard) field("currentQuestion")).getId());
            // Looked up after the re-attach, so this is the new view's background.
            View background = scene.requireView().findViewById(R.id.game_background);
            tap(circle((Integer) field("correctIndex")));
            idle(20); // the zoom-in's first frame
            // The zoom-in duration is taken from FarmFragment for all four scenes.
            idle(FarmFragment.getZoomInDuration());
            assertTrue(background.getScaleX() > 1.5f);
            figureLoaded(scene);
        }
    }

    /** A music scene left during its zoom-out shows its stage again once the zoom-out ends. */
    @Test
    public void musicStageBackAfterZoomOut() throws Exception {
        AppPrefs.setPurchased(context, true, new Date());
        AppPrefs.setProductPurchased(context, Category.MUSIC_SCENE, true);
        start();
        idle(1500);
        Object scene = field("currentFragment");
        View stage = SplashHarness.field(scene, "stageImage");
        tap(circle((Integer) field("correctIndex")));
        // lastFragment turning to this scene marks the right answer's zoom-out under way; the
        // pause lands during it.
        waitUntil(() -> field("lastFragment") == scene);
        controller.pause();
        // Once the quiz flags a pending round resume, the stage must already be back at full
        // alpha.
        waitUntil(() -> (Boolean) field("pendingResumeRound"));
        assertEquals(1f, stage.getAlpha(), 0f);
        controller.resume();
    }

    /** The right tap: cat_blink, circles hidden; the scene zooms, the figure plays, the next round begins. */
    private void playRound() throws InterruptedException {
        // Compared as a count because earlier rounds already played cat_blink, so
        // wasResourcePlayed alone would prove nothing.
        int before = sounds().getResourcePlaybacks(R.raw.cat_blink).size();
        Object scene = field("currentFragment");
        tap(circle((Integer) field("correctIndex")));
        assertEquals(before + 1, sounds().getResourcePlaybacks(R.raw.cat_blink).size());
        // Right after the tap, the circle layout is fully transparent.
        assertEquals(0f, quiz.findViewById(R.id.quiz_circle_layout).getAlpha(), 0f);
        // Taken from the scene captured before the tap, since currentFragment changes once the
        // round ends.
        View background = ((Fragment) scene).requireView().findViewById(R.id.game_background);
        waitUntil(() -> background.getScaleX() > 1.5f);
        waitUntil(() -> field("currentFragment") != scene);
    }

    /** Waits until the figure in the scene's view is loaded and shown, so no load is under way. */
    private void figureLoaded(Fragment scene) throws InterruptedException {
        GameImageView figure = scene.requireView().findViewById(R.id.game_zoom_animation);
        // The model is null until the figure has one, so both checks are needed.
        waitUntil(() -> figure.getCurrentModelInUse() != null && figure.getCurrentModelInUse().isLoaded());
        Thread.sleep(50);
        idle(20);
    }

    private void start() {
        // setup takes the activity through create, start and resume to its first layout.
        controller = Robolectric.buildActivity(QuizView.class).setup();
        quiz = controller.get();
        // Robolectric lays the window out but draws nothing; drawing it at each traversal, as
        // Android does, runs the fragments' fade animations.
        View window = quiz.getWindow().getDecorView();
        window.getViewTreeObserver().addOnPreDrawListener(() -> {
            // View drawing stamps animations with mDrawingTime from the attach info; setting it to
            // the current clock keeps fades timed against the test-driven clock.
            ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            window.draw(canvas);
            // Returning true lets the traversal go on to its own draw.
            return true;
        });
    }

    /** The question voice played so far for the current scene's category, or -1. */
    private int playedQuestion() {
        // Always scans the farm layout by item index and returns the first voice found played, so
        // if several were played the lowest index wins.
        Category category = Category.FARM;
        Layout layout = category.getLayout(context.getResources());
        for (int i = 0; i < layout.getCount(); i++) {
            int voice = layout.createItem(i).getAudioRes();
            if (sounds().wasResourcePlayed(voice)) return voice;
        }
        return -1;
    }

    private ShadowSoundPool sounds() {
        // The shadow of this activity's own soundPool field, so playbacks of other pools never
        // count.
        return shadowOf((SoundPool) field("soundPool"));
    }

    private View circle(int ix) {
        // Index 0, 1 and 2 map to left, middle and right, the order correctIndex is compared in.
        return quiz.findViewById(new int[] {R.id.quiz_left_circle_parent, R.id.quiz_middle_circle_parent, R.id.quiz_right_circle_parent}[ix]);
    }

    private View cross(int ix) {
        return quiz.findViewById(new int[] {R.id.quiz_red_cross_left, R.id.quiz_red_cross_middle, R.id.quiz_red_cross_right}[ix]);
    }

    private Object field(String name) {
        try {
            // Only fields declared on QuizView itself are found; a missing name or failed access
            // fails the test as an AssertionError.
            Field f = QuizView.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(quiz);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre in window coordinates, the space the activity's dispatchTouchEvent receives.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        quiz.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up share one event time, so the tap has no duration.
        quiz.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The figures animate on real GameThreads, so this waits in real time, bounded. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Bounded at 30 s of real time; each pass moves the main clock 20 ms and sleeps 5 ms so
        // the other threads progress.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(20);
            Thread.sleep(5);
        }
    }
}
