/*
 * Test helper that starts the app the way the launcher would, then drives it through the main
 * looper's clock with real touch events. launch() pauses the Choreographer, so layout and
 * animation only move when idle() advances time, which makes timings repeatable. tap() sends a
 * down/up pair through the activity, so it hits whatever view lies on top at that point, including
 * overlays that swallow touches. Every controller that launch() returns is kept until closeAll(),
 * which tests must call after each run.
 */
package com.calnedor.peekaboo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts the app from its launcher screen and taps views with real touch events. */
final class SplashHarness {

    /**
     * Static, so it outlives a single test. closeAll() empties it, and without that call destroyed
     * screens would pile up in it.
     */
    private static final List<ActivityController<SplashView>> LAUNCHED = new ArrayList<>();

    private SplashHarness() {
    }

    /** Destroys the splash screens launched, which ends their timer and animation threads. */
    static void closeAll() {
        for (ActivityController<SplashView> splash : LAUNCHED) {
            // Pause, stop, destroy follows the order of the Android lifecycle. Each call returns
            // the controller, so the chain drives one activity.
            splash.pause().stop().destroy();
        }
        LAUNCHED.clear();
    }

    /**
     * PreSplashView as the launcher starts it; returns the controller of the SplashView it opens.
     * Frames (layout, animators) come only as the clock is advanced.
     */
    static ActivityController<SplashView> launch() throws Exception {
        // With frames paused, Choreographer callbacks run only when the looper clock moves, so
        // idle(ms) alone decides how far animations have got.
        ShadowChoreographer.setPaused(true);
        // Raw media must be registered before any screen opens a MediaPlayer on it.
        StartApp.registerRawMedia(RuntimeEnvironment.getApplication());
        Activity preSplash = Robolectric.buildActivity(PreSplashView.class).setup().get();
        // The 100 ms let PreSplashView run the work it posted, including starting the next screen,
        // so the intent read below is there.
        idle(100);
        Intent next = shadowOf(preSplash).getNextStartedActivity();
        // SplashView is built from the exact intent PreSplashView sent, so its action and extras
        // reach it.
        ActivityController<SplashView> splash = Robolectric.buildActivity(SplashView.class, next).setup();
        LAUNCHED.add(splash);
        idle(100);
        return splash;
    }

    /** A view the screen keeps only in a field (built in code, no id). */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class, not its superclasses, and the
        // unchecked cast fails only where the caller uses the result as the wrong type.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** Counts the starts before the one launch() makes. */
    static void startedBefore(int times) {
        Context context = RuntimeEnvironment.getApplication();
        // Passing zero gives a fresh count with no earlier starts.
        AppPrefs.resetPreferences(context, false);
        for (int i = 0; i < times; i++) {
            AppPrefs.incrementNrOfTimesStarted(context);
        }
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static void tap(Activity activity, View view) {
        idle(50); // a frame, so that views just shown are laid out
        Rect rect = new Rect();
        // The centre of the view's visible rectangle, in window coordinates, is where the touch is
        // sent.
        view.getGlobalVisibleRect(rect);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0);
        // Up comes 50 ms after down at the same point: a short tap, not a hold or a drag.
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0);
        activity.dispatchTouchEvent(down);
        activity.dispatchTouchEvent(up);
        // This lets click handlers and anything they post run before the caller checks the result.
        idle(50);
    }
}
