/*
 * A FrameLayout that hands all three of its touch entry points to a TouchController it holds only
 * weakly. TouchDispatcher is one such controller: it keeps an ordered list of registered views
 * with a touchable flag for each. It routes each press, move and lift to those views, testing hits
 * against each view's visible rect, optionally grown by a padding tag. Before each child sees the
 * event, the event coordinates are shifted into that rect's frame. It also remembers which views
 * took a press, so that when the gesture ends any of them missed by the lift gets a cancel.
 */
package com.calnedor.peekaboo;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class GlobalTouchController extends FrameLayout {

    /**
     * Mirrors the three touch methods of a ViewGroup, so an implementation can stand in for the
     * layout's own handling.
     */
    public interface TouchController {
        boolean onTouchEvent(MotionEvent event);
        boolean onInterceptTouchEvent(MotionEvent ev);
        boolean dispatchTouchEvent(MotionEvent ev);
    }

    public static class TouchDispatcher implements TouchController
    {
        private List<View> views;
        private Map<View,Boolean> touchableViews;
        private AtomicBoolean enabled;
        private final Object lock = new Object();
        // Views that took a press in this gesture and have not had their lift yet.
        private final List<View> pressedViews = new ArrayList<>();

        /**
         * Grows each side outward by the matching padding side; for example, rect (left 10, top
         * 20, right 110, bottom 120) with padding 5 on all sides becomes (5, 15, 115, 125).
         */
        public static void expandRect(final Rect outRect, final Rect padding) {
            outRect.top-= padding.top;
            outRect.left-= padding.left;
            outRect.bottom+= padding.bottom;
            outRect.right+= padding.right;
        }

        /**
         * Fills rect from getGlobalVisibleRect and returns its result; when the view has no
         * visible part the rect is not grown and callers skip the view.
         */
        private boolean isVisibleWithPadding(View view, Rect rect)
        {
            boolean isValid = view.getGlobalVisibleRect(rect);
            // The tag, when present, must hold a Rect; it widens the hit area beyond the drawn
            // bounds.
            if (isValid && view.getTag(R.integer.TOUCH_PADDING)!=null) {
                expandRect(rect, (Rect)view.getTag(R.integer.TOUCH_PADDING));
            }
            return isValid;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Always intercepting means children of the layout never get events directly; only
            // this dispatcher routes them.
            return true;
        }

        public TouchDispatcher()
        {
            views = new ArrayList<>();
            touchableViews = new HashMap<>();
            enabled = new AtomicBoolean(true);
        }

        /**
         * Returns the position the view took in the list; later additions are tested first, so
         * they act as the topmost. Adding a view twice lists it twice but keeps one touchable
         * entry.
         */
        public int addView(View view, boolean touchable)
        {
            synchronized (lock) {
                views.add(view);
                touchableViews.put(view, touchable);
                return views.size()-1;
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent motionEvent) {

            // Returning false while disabled leaves the event unconsumed.
            if (!enabled.get()) {
                return false;
            }

            View child;
            Boolean touchable;
            float offsetX, offsetY;
            int pointerIndex,x, y, i;

            synchronized (lock) {

                if (views == null) return false;

                // One Rect is reused for every child tested during this event.
                Rect rect = new Rect();

                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        pointerIndex = motionEvent.getActionIndex();
                        x = (int)motionEvent.getX(pointerIndex);
                        y = (int)motionEvent.getY(pointerIndex);
                        // Walks from the last added view to the first; the first touchable view
                        // that contains the point and reports the press handled takes it, and
                        // views below it are not asked.
                        for (i = views.size()-1; i >= 0; i--) {
                            child = views.get(i);
                            if (child != null) {
                                touchable = touchableViews.get(child);
                                if (touchable!=null && touchable && isVisibleWithPadding(child, rect) && rect.contains(x, y)) {
                                    // Shifts the event by the rect's top-left so the child sees
                                    // local coordinates; a touch at (150, 300) on a rect at left
                                    // 100, top 200 arrives as (50, 100). The shift is undone right
                                    // after, so the next child and the caller see the original
                                    // values.
                                    offsetX = -rect.left;
                                    offsetY = -rect.top;
                                    motionEvent.offsetLocation(offsetX, offsetY);
                                    boolean handled = child.dispatchTouchEvent(motionEvent);
                                    motionEvent.offsetLocation(-offsetX, -offsetY);
                                    if (handled) {
                                        pressedViews.add(child);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A move goes to every touchable visible view, whether or not it contains
                        // the point or took the press, and there is no early break.
                        for (i = views.size()-1; i >= 0; i--) {
                            child = views.get(i);
                            if (child != null) {
                               touchable = touchableViews.get(child);
                               if (touchable!=null && touchable  && isVisibleWithPadding(child, rect)) {
                                   offsetX = -rect.left;
                                   offsetY = -rect.top;
                                   motionEvent.offsetLocation(offsetX, offsetY);
                                   child.dispatchTouchEvent(motionEvent);
                                   motionEvent.offsetLocation(-offsetX, -offsetY);
                               }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                    // A cancel ends the gesture as the last lift does.
                    case MotionEvent.ACTION_CANCEL:
                        // For a cancel, getActionIndex is 0, so the first pointer's position is
                        // used.
                        pointerIndex = motionEvent.getActionIndex();
                        x = (int) motionEvent.getX(pointerIndex);
                        y = (int) motionEvent.getY(pointerIndex);
                        for (i=views.size()-1; i >= 0; i--) {
                            child = views.get(i);
                            if (child != null) {
                               touchable = touchableViews.get(child);
                               if (touchable!=null && touchable  && isVisibleWithPadding(child, rect) && rect.contains(x, y)) {
                                   offsetX = -rect.left;
                                   offsetY = -rect.top;
                                   motionEvent.offsetLocation(offsetX, offsetY);
                                   boolean handled = child.dispatchTouchEvent(motionEvent);
                                   motionEvent.offsetLocation(-offsetX, -offsetY);
                                   if (handled) {
                                       pressedViews.remove(child);
                                       break;
                                   }
                               }
                            }
                        }
                        // A pointer-up lifts only one finger, so pressed views stay tracked; only
                        // UP and CANCEL close the gesture.
                        if (motionEvent.getActionMasked() != MotionEvent.ACTION_POINTER_UP) {
                            // The gesture is over: a view pressed in it that this event did not
                            // reach, as the finger lifted beside it, gets a cancel and lets go.
                            MotionEvent cancel = MotionEvent.obtain(motionEvent);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            for (View pressed : pressedViews) {
                                pressed.dispatchTouchEvent(cancel);
                            }
                            cancel.recycle();
                            pressedViews.clear();
                        }
                        break;
                }

            } // synchronized
            // Once enabled, every action counts as consumed, even when no child handled it.
            return true;
        }

        public boolean swapEnabled(boolean enabled) {
            // Returns the previous value, so a caller can restore it later.
            return this.enabled.getAndSet(enabled);
        }

        /**
         * Returns whether the view was in the list; only its first occurrence is removed.
         */
        public boolean removeView(View view) {
            synchronized (lock) {
                touchableViews.remove(view);
                return views.remove(view);
            }
        }

        public void setTouchable(View view, boolean touchable) {
            synchronized (lock) {
                Boolean touch = touchableViews.get(view);
                // An unregistered view is ignored, so this can only change views already added
                // through addView.
                if (touch == null || touchable == touch) {
                    return;
                }
                touchableViews.put(view, touchable);
            }
        }
    }

    /**
     * The caller must keep its own strong reference to the controller, or it may be collected and
     * the layout then stops handling touches. setTouchController must be called before any event
     * arrives, since the reference is read directly.
     */
    private WeakReference<TouchController> touchControllerRef;

    public GlobalTouchController(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    public void setTouchController(TouchController touchController) {
        this.touchControllerRef = new WeakReference<>(touchController);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        TouchController touchController = touchControllerRef.get();
        if (touchController!=null) {
            return touchController.dispatchTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        TouchController touchController = touchControllerRef.get();
        if (touchController!=null) {
            return touchController.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        TouchController touchController = touchControllerRef.get();
        if (touchController!=null) {
            return touchController.onTouchEvent(event);
        }
        // Without a controller, only onTouchEvent falls back to the FrameLayout default; the other
        // two methods return false.
        return super.onTouchEvent(event);
    }
}
