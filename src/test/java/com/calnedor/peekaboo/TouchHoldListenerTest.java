/*
 * Feeds hand-built multi-pointer MotionEvents straight to a view's touch listener and counts
 * onClick calls. The listener clicks only when the pointer that pressed last lifts, and never
 * after a cancel. A new test instance per method starts clicks at zero.
 */
package com.calnedor.peekaboo;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.animation.TouchHoldListener;

@RunWith(RobolectricTestRunner.class)
public class TouchHoldListenerTest {

    private int clicks;

    /**
     * Only onClick is overridden, so touch handling is TouchHoldListener's own; the two
     * constructor flags are passed as they stand.
     */
    private final TouchHoldListener listener = new TouchHoldListener(true, true) {
        @Override
        public void onClick(View view) {
            clicks++;
        }
    };

    /** An event with the pointers of the given ids, the action on the pointer at actionIndex. */
    private static MotionEvent event(int action, int actionIndex, int... ids) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            // Pointers get different x values (10, 11, …), so no two pointers share a position.
            coords[i].x = 10 + i;
            coords[i].y = 10;
        }
        // The pointer index goes into the action's index bits. For POINTER_DOWN on index 1 that
        // gives 5 | (1 << 8) = 261.
        int fullAction = action | (actionIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Times, meta state, buttons, device, edge flags, source and flags are zero, and x/y
        // precision is 1.
        return MotionEvent.obtain(0, 0, fullAction, ids.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void clicksOnlyWhenThePressingPointerLifts() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnTouchListener(listener);

        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 0));
        // A second finger presses: from now on only its lift clicks.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN, 1, 0, 1));
        // Pointer 0 lifts while pointer 1, the later press, stays down, so no click is counted.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP, 0, 0, 1));
        assertEquals(0, clicks);
        // Only pointer 1 is left and it lifts with a plain UP, which gives the single click.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 0, 1));
        assertEquals(1, clicks);
    }

    @Test
    public void cancelClicksNothing() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnTouchListener(listener);
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 0));
        // CANCEL comes while pointer 0 is still down, so the press ends without its UP.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, 0, 0));
        // A stray lift after the cancel must not click either.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 0, 0));
        assertEquals(0, clicks);
    }
}
