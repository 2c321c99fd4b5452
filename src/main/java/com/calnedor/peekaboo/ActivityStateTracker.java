/*
 * Works as a small state machine fed by notifyEvent: each lifecycle event changes one flag, and
 * the same check then decides whether onReady fires. Events may arrive in any order. A focus
 * change reported before the resume is kept and counts once the resume comes.
 */
package com.calnedor.peekaboo;

/**
 * Tells its listener when a screen is ready again: resumed and, for an activity, holding window
 * focus. A screen that has reported no loss of focus counts as focused, so fragments, which
 * report no focus, are ready on resume. The callback comes once per resume, the first start
 * included; isPaused() is true from pause (and before the first start) until it comes.
 */
public class ActivityStateTracker {

    public enum LifecycleEvent {
        pause, onresume_running, onWindowFocusChangedFocused, onWindowFocusChangedNotFocused
    }

    public interface LifecycleListener {
        void onReady();
    }

    private final LifecycleListener listener;
    private boolean resumed;
    /**
     * Starts true, so only an explicit not-focused event can hold back the ready callback.
     */
    private boolean focused = true;
    private boolean paused = true;

    public ActivityStateTracker(LifecycleListener listener) {
        this.listener = listener;
    }

    public void notifyEvent(LifecycleEvent event) {
        switch (event) {
            case pause:
                resumed = false;
                paused = true;
                break;
            case onresume_running:
                resumed = true;
                break;
            case onWindowFocusChangedFocused:
                focused = true;
                break;
            case onWindowFocusChangedNotFocused:
                focused = false;
                break;
        }
        // Clearing paused before calling the listener makes the callback fire once per resume.
        // Example: pause, resume while unfocused (nothing), focus gained (fires), focus lost and
        // regained (nothing more until the next pause).
        if (paused && resumed && focused) {
            paused = false;
            listener.onReady();
        }
    }

    public boolean isPaused() {
        return paused;
    }
}
