/*
 * Robolectric tests of the game animation engine in two styles. The threaded cases start a real
 * GameThread and poll with waitUntil, which also pumps the main looper. The timing cases drive a
 * view by hand through run, which ticks every 33 ms as the thread would, so exact positions and
 * times can be asserted. A SoundPool shadow records which sound resources were played.
 */
package com.calnedor.peekaboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.animation.GameCallbacks;
import app.animation.LanguageListener;
import app.animation.ToggleListener;

/** The animation engine (GameImageFactory, GameImageView, AnimationModel, GameThread). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnimationEngineTest.ShadowPlayedSounds.class)
public class AnimationEngineTest {

    private Context context;
    /**
     * Set by the onLoaded callback; JUnit makes a new test instance per test, so it starts false
     * each time.
     */
    private final AtomicBoolean loaded = new AtomicBoolean();
    // ModelLoader holds its callback weakly: keep it reachable.
    private final ToggleListener onLoaded = loaded::set;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The same size as the design, so every scale factor is 1 and design numbers pass through
        // unchanged (scaleWidth(100) is 100).
        DisplayUtils.setScreenSize(context, 1136, 640);
        // The static pool list would otherwise carry sounds over from earlier tests into played().
        ShadowPlayedSounds.pools.clear();
    }

    @Test
    public void figurePlaysOnItsThreadGoesIdlePausesAndIsFreedForReuse() throws Exception {
        GameImageView view = new GameImageView(context);
        new FrameLayout(context).addView(view);
        Recorder screen = new Recorder();
        // As the screens do: fill the zoom view, listen to it, load it, then run it on a thread
        // and let it animate once the zoom-in has ended.
        GameImageFactory.createAnimal(30, view, 1.9f);
        view.addListener(screen);
        view.startWithCallback(onLoaded);
        waitUntil(loaded::get);
        AnimationModel tap = view.getCurrentModelInUse();
        AnimationModel idle = view.getModels()[1];
        GameThread thread = new GameThread(new NoFlags());
        thread.addObject(view);
        // The tap model is set running before the thread starts, so the first pass already
        // animates it.
        tap.setRunning(true);
        thread.start();

        // The end is reported from the game thread; Recorder's concurrent list lets this thread
        // read it safely.
        waitUntil(() -> !screen.ends().isEmpty());
        assertTrue(screen.ends().get(0).startsWith("ended ANIMATION"));
        // After its end the tap model rests on position 3 rather than going back to 0.
        assertEquals(3, tap.getCurrentFrame());
        assertTrue(ShadowPlayedSounds.played(R.raw.hippo_sound));
        assertTrue(ShadowPlayedSounds.played(R.raw.hippo_voice));
        // Once the tap ends, the view switches to models[1], and the next wait shows that model
        // advancing by itself.
        assertSame(idle, view.getCurrentModelInUse());
        waitUntil(() -> idle.getCurrentFrame() >= 1);

        thread.requestPause();
        // WAITING shows that the thread is parked in its pause wait, not merely sleeping between
        // passes.
        waitUntil(() -> thread.getState() == Thread.State.WAITING);
        assertTrue(screen.events.contains("onPaused"));
        int shown = idle.getCurrentFrame();
        // 700 ms with no change shows that the pause really freezes the position.
        Thread.sleep(700);
        assertEquals(shown, idle.getCurrentFrame());
        thread.notifyWaiter();
        waitUntil(() -> idle.getCurrentFrame() != shown);
        assertTrue(screen.events.contains("onResumed"));

        // Captured before the release because fullRelease leaves the view with no models to read
        // it from.
        Bitmap first = tap.getFrames()[0].getBitmap();
        thread.fullRelease();
        assertNull(view.getModels());
        assertTrue(first.isRecycled() && screen.events.contains("onLoopEnded"));
        // The release reports onLoopEnded but adds no second end.
        assertEquals(1, screen.ends().size());
    }

    @Test
    public void aSequenceThatDoesNotLoopEndsOnceAfterItsLastPosition() {
        AnimationModel model = model(100, 0, 1, 2);
        model.setLooping(false);
        Recorder screen = new Recorder();
        GameImageView view = running(model, screen);
        // With a duration of 100, positions change about every 100 ms, so 0..1000 covers 0, 1 and
        // 2 once each and then the end; the expected list starts at 0, so a fresh model reports
        // another position before its first update.
        List<Integer> shown = run(view, model, 0, 1000, null);
        assertEquals(List.of(0, 1, 2), shown);
        assertEquals(List.of("ended ANIMATION 0"), screen.ends());
        // Reporting the end also clears running.
        assertFalse(model.isRunning());

        // A slow screen draws once for two advances, and the end still comes.
        AnimationModel slow = model(100, 0, 1, 2);
        slow.setLooping(false);
        Recorder slowScreen = new Recorder();
        GameImageView slowView = running(slow, slowScreen);
        // Two advances at 0 and 100 with no draw between them, before run resumes at 133.
        slowView.onUpdate(0);
        slowView.onUpdate(100);
        run(slowView, slow, 133, 1000, null);
        assertEquals(List.of("ended ANIMATION 0"), slowScreen.ends());

        // A looping model plays on and never reports an end.
        AnimationModel loop = model(100, 0, 1, 2);
        Recorder loopScreen = new Recorder();
        // 25 ticks from 0 to 800 give a change about every 100 ms: seven positions, wrapping
        // twice, with no end reported.
        assertEquals(List.of(0, 1, 2, 0, 1, 2, 0),
                run(running(loop, loopScreen), loop, 0, 800, null));
        assertTrue(loopScreen.ends().isEmpty());
    }

    @Test
    public void theStartDelayComesFirstAndBeforeEveryPassOfARestartingLoop() {
        AnimationModel model = model(100, 0, 1, 2);
        model.setPauseDuration(500);
        model.setLoopRestart(true);
        model.setLooping(false);
        Recorder screen = new Recorder();
        GameImageView view = new GameImageView(context);
        view.setModels(model);
        view.addListener(screen);
        List<Long> times = new ArrayList<>();
        assertEquals(List.of(0, 1, 2, 0), run(view, model, 0, 1500, times));
        // 528 = 16 x 33 is the first tick at or after the 500 ms delay, since 495 falls just
        // short.
        assertEquals(528L, (long) times.get(0));
        // Between position 2 and the restarted 0 lie 2's own 100 ms and the 500 ms delay again.
        assertTrue(times.get(3) - times.get(2) >= 600);
        // A restarting figure (a vehicle) does not end by itself: it ends when it has left.
        assertTrue(screen.ends().isEmpty());
        // Two calls produce a single end report.
        view.onAnimationEnded();
        view.onAnimationEnded();
        assertEquals(List.of("ended ANIMATION 0"), screen.ends());
    }

    @Test
    public void aMovingFigureStepsFromWhereItStandsAndKeepsAHandedOnStart() {
        AnimationModel model = model(100, 0);
        model.setSpeedAndAngle(10f, 180);
        GameImageView view = running(model, new Recorder());
        view.setX(200f);
        model.setMoving(true);
        run(view, model, 0, 66, null);
        // Three ticks (0, 33 and 66) at 10 px each, toward negative x at angle 180: 200 - 30 =
        // 170.
        assertEquals(170f, view.getX(), 0.01f);

        model.setMoving(false);
        // Set while not moving, so the next step starts from 500 rather than from the current 170.
        view.setNextX(500f);
        model.setMoving(true);
        run(view, model, 99, 99, null);
        // One tick at 99 moves 10 px left from the handed-on 500.
        assertEquals(490f, view.getX(), 0.01f);
    }

    @Test
    public void softReleaseKeepsTheShownFrameAndFullReleaseEmptiesTheView() throws Exception {
        AnimationModel model = model(100, 0, 1, 2);
        Recorder screen = new Recorder();
        GameImageView view = running(model, screen);
        // Never started: shutdown and removeObject are called straight from the test thread.
        GameThread thread = new GameThread(new NoFlags());
        thread.addObject(view);
        run(view, model, 0, 140, null);
        // Ticks 0 to 132 reach position 1.
        assertEquals(1, model.getCurrentFrame());

        BitmapDrawable[] frames = model.getFrames();
        Bitmap first = frames[0].getBitmap();
        Bitmap shown = frames[1].getBitmap();
        // On a thread that never ran, shutdown still soft-releases its objects: only the shown
        // frame's bitmap survives, and the other slots are recycled and nulled.
        thread.shutdown();
        assertSame(shown, frames[1].getBitmap());
        assertFalse(shown.isRecycled());
        assertTrue(first.isRecycled() && frames[0] == null && frames[2] == null);
        assertTrue(screen.events.contains("onLoopEnded"));
        // After the soft release, further ticks leave the view frozen on the frame it shows.
        run(view, model, 200, 500, null);
        assertEquals(1, model.getCurrentFrame());

        thread = new GameThread(new NoFlags());
        thread.addObject(view);
        // Removal fully releases, which also frees the frame the soft release kept.
        thread.removeObject(view);
        assertTrue(shown.isRecycled());
        assertNull(view.getModels());
        AnimationModel next = model(100, 0, 1);
        view.setModels(next);
        next.setRunning(true);
        screen.events.clear();
        // A fully released view can take fresh models and play them from the start.
        assertEquals(List.of(0, 1), run(view, next, 0, 140, null));
        // The events were cleared just before, and the looping model sends nothing to the recorder
        // during this run.
        assertTrue(screen.events.isEmpty());

        // A view emptied while its models still load takes the end of the load quietly.
        AnimationModel unloaded = new AnimationModel();
        unloaded.setFrameIds(new int[]{R.drawable.savann_hippo0});
        unloaded.setFrameOrder(new int[]{0});
        GameImageView loading = new GameImageView(context);
        loading.setModels(unloaded);
        // Frames were never loaded by hand here, so this starts an asynchronous load that the
        // release below interrupts.
        loading.startWithCallback(onLoaded);
        loading.fullRelease();
        // Passes only if the load still reports completion after the view was emptied, without
        // throwing.
        waitUntil(loaded::get);
    }

    /** The thread's timing against the screen's calls: a removal mid-pass, a wake not from notifyWaiter, a stop at the start. */
    @Test
    public void aRemovalWaitsForThePassAndOnlyNotifyWaiterEndsAPause() throws Exception {
        GameThread thread = new GameThread(new NoFlags());
        Stepper removed = new Stepper();
        Stepper kept = new Stepper();
        thread.addObject(removed);
        thread.addObject(kept);
        thread.start();
        // The removal starts while removed is in the middle of its 50 ms step.
        waitUntil(() -> removed.inStep);
        thread.removeObject(removed);
        // onFullRelease did not run during the step, so the removal waited for the pass to finish.
        assertFalse("released while it was being stepped", removed.releasedMidStep);

        thread.requestPause();
        waitUntil(() -> thread.getState() == Thread.State.WAITING);
        int steps = kept.steps.get();
        // notifyAll needs the monitor held, or it throws IllegalMonitorStateException.
        synchronized (thread) {
            thread.notifyAll();
        }
        Thread.sleep(300);
        // No steps for 300 ms: a wake from anything other than notifyWaiter does not end the
        // pause.
        assertEquals(steps, kept.steps.get());
        thread.fullRelease();

        // A stop that comes before run begins still ends the thread.
        GameThread quick = new GameThread(new NoFlags());
        quick.start();
        // Called right after start, possibly before run has begun.
        quick.shutdown();
        quick.join(10000);
        assertFalse(quick.isAlive());
    }

    /** A screen resumes under its own lock, which its onPauseChanged takes as the pause begins. */
    @Test
    public void aResumeUnderTheScreensLockAsThePauseBeginsDoesNotFreeze() throws Exception {
        Object screenLock = new Object();
        // onPauseChanged blocks on screenLock, which the test holds while it requests the pause.
        GameThread thread = new GameThread(new NoFlags() {
            @Override public void onPauseChanged(GameThread t) {
                synchronized (screenLock) { }
            }
        });
        Stepper stepper = new Stepper();
        thread.addObject(stepper);
        thread.start();
        waitUntil(() -> stepper.steps.get() > 0);
        synchronized (screenLock) {
            thread.requestPause();
            // BLOCKED means the thread is inside onPauseChanged, waiting for screenLock.
            waitUntil(() -> thread.getState() == Thread.State.BLOCKED);
            // On its own thread, so that a freeze fails the test instead of hanging the run.
            Thread resume = new Thread(thread::notifyWaiter);
            resume.start();
            resume.join(10000);
            // notifyWaiter must return while the thread is stuck, so it can neither need the
            // screen's lock nor wait for the thread.
            assertFalse("notifyWaiter waited for the screen's lock", resume.isAlive());
        }
        int steps = stepper.steps.get();
        // Once screenLock is released the steps rise, so the resume given before the thread
        // reached its wait was not lost.
        waitUntil(() -> stepper.steps.get() > steps);
        thread.fullRelease();
    }

    /** A screen stops the thread under its own lock as a resumed step waits for that lock. */
    @Test
    public void aStopUnderTheScreensLockJustAfterAResumeDoesNotFreeze() throws Exception {
        AtomicInteger pauseChanges = new AtomicInteger();
        NoFlags screen = new NoFlags() {
            @Override public void onPauseChanged(GameThread t) {
                pauseChanges.incrementAndGet();
                // this is the anonymous NoFlags, the same object as screen, whose monitor the
                // stopping thread holds.
                synchronized (this) { }
            }
        };
        GameThread thread = new GameThread(screen);
        Stepper stepper = new Stepper();
        thread.addObject(stepper);
        thread.start();
        waitUntil(() -> stepper.steps.get() > 0);
        thread.requestPause();
        waitUntil(() -> thread.getState() == Thread.State.WAITING);
        int paused = pauseChanges.get();
        // As the screens stop it, under their own monitor; on its own thread, so that a freeze fails
        // the test instead of hanging the run.
        Thread stop = new Thread(() -> {
            synchronized (screen) {
                thread.notifyWaiter();
                long end = System.currentTimeMillis() + 10000;
                // Spins until the resumed thread has called onPauseChanged again and is blocked on
                // screen's monitor, capped at 10 s so a missed state cannot hang.
                while ((pauseChanges.get() == paused || thread.getState() != Thread.State.BLOCKED)
                        && System.currentTimeMillis() < end) {
                    Thread.yield();
                }
                // shutdown is called under the very lock the game thread is waiting for.
                thread.shutdown();
            }
        });
        stop.start();
        stop.join(10000);
        assertFalse("shutdown waited for the resumed step", stop.isAlive());
        assertFalse(thread.isAlive());
    }

    /**
     * order indexes into the three frame ids; load runs synchronously, so frames are ready before
     * any tick.
     */
    private AnimationModel model(int duration, int... order) {
        AnimationModel model = new AnimationModel();
        model.setFrameIds(new int[]{R.drawable.savann_hippo0, R.drawable.savann_hippo1,
                R.drawable.savann_hippo0_blink});
        model.setFrameOrder(order);
        model.setDuration(duration);
        model.load(context.getResources());
        return model;
    }

    private GameImageView running(AnimationModel model, Recorder screen) {
        GameImageView view = new GameImageView(context);
        view.setModels(model);
        view.addListener(screen);
        // Running without a thread; run supplies the ticks.
        model.setRunning(true);
        return view;
    }

    /** Ticks as GameThread does (game tick, then the apply) and lists each position change. */
    private static List<Integer> run(GameImageView view, AnimationModel model, long from, long to,
            List<Long> times) {
        List<Integer> shown = new ArrayList<>();
        int last = model.getCurrentFrame();
        // The end time is inclusive: 0 to 66 is three ticks.
        for (long time = from; time <= to; time += 33) {
            view.onUpdate(time);
            view.onDrawFrame();
            // Checked after onDrawFrame, so only applied changes are listed, each with its tick
            // time.
            if (model.getCurrentFrame() != last) {
                last = model.getCurrentFrame();
                shown.add(last);
                if (times != null) times.add(time);
            }
        }
        return shown;
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // A 15 s limit turns a hang into a "timed out" failure.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Robolectric runs tasks posted to the main looper only when it is idled, so callbacks
            // posted there would never arrive without this.
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    private static class Recorder implements ImageEventListener {
        /**
         * Written by the game thread while the test thread reads.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        List<String> ends() {
            List<String> ends = new ArrayList<>();
            for (String e : events) if (e.startsWith("ended")) ends.add(e);
            return ends;
        }

        @Override public void onEnded(GameCallbacks c, int index, GameImageView.ChangeKind kind) {
            // Entries look like "ended ANIMATION 0", which ends() filters on by prefix.
            events.add("ended " + kind + " " + index);
        }
        @Override public void onLoopEnded(GameCallbacks c) { events.add("onLoopEnded"); }
        @Override public void onStopped(GameCallbacks c) { events.add("onStopped"); }
        @Override public void onResumed(GameCallbacks c) { events.add("onResumed"); }
        @Override public void onTick(GameCallbacks c) { }
        @Override public void onDrawn(GameCallbacks c) { }
        @Override public void onPaused(GameCallbacks c) { events.add("onPaused"); }
    }

    /** Each step lasts 50 ms; a release during one is noted. */
    private static class Stepper implements GameCallbacks {
        final AtomicInteger steps = new AtomicInteger();
        /**
         * volatile so the test thread sees flags written by the game thread.
         */
        volatile boolean inStep;
        volatile boolean releasedMidStep;

        @Override public void onUpdate(long elapsedMs) {
            inStep = true;
            steps.incrementAndGet();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt status that sleep cleared.
                Thread.currentThread().interrupt();
            }
            inStep = false;
        }
        /**
         * Records whether the release arrived in the middle of a step.
         */
        @Override public void onFullRelease() { releasedMidStep = inStep; }
        @Override public void onLoopEnded() { }
        @Override public void onDrawFrame() { }
        @Override public void onAnimationEnded() { }
        @Override public void onResumed() { }
        @Override public void onSoftRelease() { }
        @Override public void onPaused() { }
    }

    private static class NoFlags implements LanguageListener {
        @Override public void onFrameDrawn(GameThread thread) { }
        @Override public void onShutdown(GameThread thread) { }
        @Override public void onFrameUpdated(GameThread thread) { }
        @Override public void onPauseChanged(GameThread thread) { }
    }

    /** Keeps every SoundPool that loads a sound, to ask which resources were played. */
    @Implements(SoundPool.class)
    public static class ShadowPlayedSounds extends ShadowSoundPool {
        /**
         * Static because each pool gets its own shadow instance; setUp clears it.
         */
        static final List<SoundPool> pools = new CopyOnWriteArrayList<>();
        /**
         * Robolectric injects the SoundPool this shadow belongs to.
         */
        @RealObject private SoundPool pool;

        @Implementation
        protected int load(Context context, int resId, int priority) {
            pools.add(pool);
            // Calling super keeps ShadowSoundPool's own bookkeeping, which wasResourcePlayed
            // depends on.
            return super.load(context, resId, priority);
        }

        static boolean played(int resId) {
            for (SoundPool p : pools) {
                // Shadow.extract fetches the shadow of each recorded pool to ask whether it played
                // the resource.
                if (((ShadowSoundPool) Shadow.extract(p)).wasResourcePlayed(resId)) return true;
            }
            return false;
        }
    }
}
