/*
 * Checks that GlobalTouchController, with a TouchDispatcher set, hands each touch to the topmost
 * child under the finger that the dispatcher holds as touchable, and that a press which leaves its
 * view is let go. Children are 200 by 200 views stacked at the top left and added both to the
 * layout and to the dispatcher, with later children lying on top. Touches go to the layout itself
 * at (50, 50), inside every child, or at (250, 250), outside them all.
 */
package com.calnedor.peekaboo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.animation.TouchHoldListener;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlobalTouchControllerTest {

    /**
     * Names of the children whose touch listener ran, one entry per event.
     */
    private final List<String> touched = new ArrayList<>();

    private View addChild(GlobalTouchController layout, GlobalTouchController.TouchDispatcher dispatcher,
                          final String name, boolean touchable) {
        View view = new View(layout.getContext());
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touched.add(name);
                return true;
            }
        });
        layout.addView(view, new FrameLayout.LayoutParams(200, 200));
        // The flag decides whether the dispatcher may give this view touches.
        dispatcher.addView(view, touchable);
        return view;
    }

    /** A controller layout on screen, with the dispatcher set. */
    private GlobalTouchController layout(GlobalTouchController.TouchDispatcher dispatcher) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The dispatcher is set before the layout goes on screen.
        GlobalTouchController layout = new GlobalTouchController(activity, null);
        layout.setTouchController(dispatcher);
        activity.setContentView(layout);
        return layout;
    }

    private void tap(View layout) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0);
        layout.dispatchTouchEvent(down);
        layout.dispatchTouchEvent(up);
    }

    @Test
    public void tapGoesToTopmostTouchableViewUnderIt() {
        GlobalTouchController.TouchDispatcher dispatcher = new GlobalTouchController.TouchDispatcher();
        GlobalTouchController layout = layout(dispatcher);
        addChild(layout, dispatcher, "bottom", true);
        View top = addChild(layout, dispatcher, "top", true);
        addChild(layout, dispatcher, "untouchable", false);
        // Lets the layout measure and place the children before any touch is sent.
        ShadowLooper.idleMainLooper();

        tap(layout);
        // Both the down and the up reach top: untouchable lies above it but is passed over.
        assertEquals(List.of("top", "top"), touched);

        touched.clear();
        dispatcher.setTouchable(top, false);
        tap(layout);
        // Turning top off at run time sends both events to bottom.
        assertEquals(List.of("bottom", "bottom"), touched);
    }

    /**
     * Counts onClick calls of the TouchHoldListener in the second test.
     */
    private int clicks;

    private void send(View layout, int action, int at) {
        long now = SystemClock.uptimeMillis();
        // Each event carries its own time as its down time, and x and y are both at.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at, at, 0));
    }

    /** A press that is cancelled or lifted beside its view lets go, so a later lift on the view clicks nothing. */
    @Test
    public void aCancelledOrLiftedOffPressLetsGo() {
        GlobalTouchController.TouchDispatcher dispatcher = new GlobalTouchController.TouchDispatcher();
        GlobalTouchController layout = layout(dispatcher);
        // Replaces the recording listener with a TouchHoldListener that counts clicks.
        addChild(layout, dispatcher, "view", true).setOnTouchListener(new TouchHoldListener() {
            @Override
            public void onClick(View v) {
                clicks++;
            }
        });
        ShadowLooper.idleMainLooper();

        // Each time, a finger then goes down beside the view and lifts on it.
        send(layout, MotionEvent.ACTION_DOWN, 50);
        send(layout, MotionEvent.ACTION_CANCEL, 250);
        send(layout, MotionEvent.ACTION_DOWN, 250);
        send(layout, MotionEvent.ACTION_UP, 50);
        // After a cancel outside the view, a down outside and an up inside give no click.
        assertEquals(0, clicks);
        send(layout, MotionEvent.ACTION_DOWN, 50);
        send(layout, MotionEvent.ACTION_UP, 250);
        send(layout, MotionEvent.ACTION_DOWN, 250);
        send(layout, MotionEvent.ACTION_UP, 50);
        // After a lift outside the view, the same down outside and up inside give no click either.
        assertEquals(0, clicks);

        send(layout, MotionEvent.ACTION_DOWN, 50);
        send(layout, MotionEvent.ACTION_UP, 50);
        // A down and an up both on the view click once, so the earlier zeros come from letting go.
        assertEquals(1, clicks);
    }
}
