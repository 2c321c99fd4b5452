package com.calnedor.peekaboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnedor.peekaboo.ActivityStateTracker.LifecycleEvent;

import org.junit.Test;

public class ActivityStateTrackerTest {

    private int readyCalls;
    private final ActivityStateTracker tracker = new ActivityStateTracker(() -> readyCalls++);

    @Test
    public void readyOnFirstStartAndAfterEachPauseResume() {
        assertTrue(tracker.isPaused());
        tracker.notifyEvent(LifecycleEvent.onresume_running);
        tracker.notifyEvent(LifecycleEvent.onWindowFocusChangedFocused);
        assertEquals(1, readyCalls);
        assertFalse(tracker.isPaused());

        // An activity that lost focus is ready again only once resumed and focused.
        tracker.notifyEvent(LifecycleEvent.onWindowFocusChangedNotFocused);
        tracker.notifyEvent(LifecycleEvent.pause);
        tracker.notifyEvent(LifecycleEvent.onresume_running);
        assertTrue(tracker.isPaused());
        tracker.notifyEvent(LifecycleEvent.onWindowFocusChangedFocused);
        assertEquals(2, readyCalls);
        assertFalse(tracker.isPaused());

        // A fragment reports no focus: resume alone makes it ready.
        ActivityStateTracker fragmentTracker = new ActivityStateTracker(() -> readyCalls++);
        fragmentTracker.notifyEvent(LifecycleEvent.onresume_running);
        fragmentTracker.notifyEvent(LifecycleEvent.pause);
        assertTrue(fragmentTracker.isPaused());
        fragmentTracker.notifyEvent(LifecycleEvent.onresume_running);
        assertEquals(4, readyCalls);
        assertFalse(fragmentTracker.isPaused());
    }
}
