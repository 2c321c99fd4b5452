/*
 * Highlights a touched view while one tracked pointer stays inside its hit area, and reports a tap
 * to subclasses through onTapAction when that pointer lifts. onTouch builds a local hit rectangle
 * from the view's visible global rectangle, widened by a Rect stored under the TOUCH_PADDING tag,
 * and tests each pointer position against it. Tinting goes through tintView or tintViewIfNotNull.
 * Both put a SRC_ATOP color filter on the background, or on an ImageView's drawable when there is
 * no background. pressed and activePointerId carry the gesture state between events, and one
 * Handler carries both the optional delayed tint and the deferred tap callback.
 */
package com.calnedor.peekaboo;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public abstract class PressHighlightTouchListener implements View.OnTouchListener {

    private int pressedColor;
    private int releasedColor;
    /**
     * True while the pressed tint is shown or waiting on the delay; a move out of bounds, an up or
     * a cancel resets it.
     */
    private boolean pressed;
    private Handler handler;
    private int touchDelayMs;
    /**
     * Id of the pointer that started the press, or -1 when none; only events for this id can end
     * the press.
     */
    private int activePointerId;
    /**
     * Picks the color applied when a pressed pointer lifts: releasedColor when true, pressedColor
     * again when false.
     */
    private boolean keepHighlight;

    public PressHighlightTouchListener() {
        this(false);
    }

    public PressHighlightTouchListener(boolean keepHighlightWhileStillPressed) {
        keepHighlight = keepHighlightWhileStillPressed;
        pressed = false;
        activePointerId = -1;
        releasedColor = Color.TRANSPARENT;
        // The default pressed tint is black with alpha byte 0x99, so it is translucent; the
        // released tint is fully transparent, which under SRC_ATOP leaves the drawable looking
        // untinted.
        pressedColor = 0x99000000;
        // The no-argument Handler binds to the Looper of the constructing thread, so the delayed
        // tint and onTapAction run on that thread, and construction needs a thread with a Looper.
        handler = new Handler();

    }

    /**
     * Called once per completed tap, from a handler message, so it runs after onTouch has
     * returned.
     */
    public abstract void onTapAction(View view);
    
    /**
     * Same as tintView but accepts a null view. A background takes priority over an ImageView's
     * drawable, and a view with neither is only invalidated.
     */
    public static void tintViewIfNotNull(View pressedView, int colorTint) {
        if (pressedView != null) {
            if (pressedView.getBackground() != null) {
                Drawable drawable = pressedView.getBackground();
                // SRC_ATOP draws the color only over the drawable's non-transparent pixels, so
                // see-through areas stay see-through.
                drawable.setColorFilter(colorTint, PorterDuff.Mode.SRC_ATOP);
            } else {
            	if (pressedView instanceof ImageView) {
            		ImageView imageView = ((ImageView) pressedView);
            		if (imageView.getDrawable() != null) {
            			Drawable drawable = imageView.getDrawable();
            			drawable.setColorFilter(colorTint, PorterDuff.Mode.SRC_ATOP);
            		}
            	}
            }
            pressedView.invalidate();
        }
    }

    /**
     * The view must not be null.
     */
    public static void tintView(View pressedView, int colorTint) {
        if (pressedView.getBackground() != null) {
            Drawable drawable = pressedView.getBackground();
            drawable.setColorFilter(colorTint, PorterDuff.Mode.SRC_ATOP);
        } else if (pressedView instanceof ImageView) {
            ImageView imageView = ((ImageView) pressedView);
            if (imageView.getDrawable() != null) {
                Drawable drawable = imageView.getDrawable();
                drawable.setColorFilter(colorTint, PorterDuff.Mode.SRC_ATOP);
            }
        }
        pressedView.invalidate();
    }

    public void setPressedColor(int pressedColor) {
        this.pressedColor = pressedColor;
    }

    public void setReleasedColor(int releasedColor) {
        this.releasedColor = releasedColor;
    }

    public void setDelayEnabled(boolean enabled) {
        // The delay is 200 ms when enabled and zero otherwise.
        touchDelayMs = enabled ? 200 : 0;
    }

    @Override
    public boolean onTouch(final View view, MotionEvent motionEvent) {
        // For ACTION_DOWN and ACTION_UP the action index is 0; for the POINTER variants it is the
        // pointer that changed.
        int pointerIndex = motionEvent.getActionIndex();
        final int pointerId = motionEvent.getPointerId(pointerIndex);
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case (MotionEvent.ACTION_POINTER_DOWN): {
                Rect hitRect = new Rect();
                Point offset = new Point();
                if (pointerIndex < 0)
                    break;
                int x = (int) motionEvent.getX(pointerIndex);
                int y = (int) motionEvent.getY(pointerIndex);
                // hitRect receives the visible part of the view in global coordinates and offset
                // receives the view's global top-left; the return value is false when no part is
                // visible.
                boolean isViewVisible = view.getGlobalVisibleRect(hitRect, offset);
                Rect touchPadding = (Rect) view.getTag(R.integer.TOUCH_PADDING);
                if (touchPadding != null) {
                    GlobalTouchController.TouchDispatcher.expandRect(hitRect, touchPadding);
                    offset.x = offset.x - touchPadding.left;
                    offset.y = offset.y - touchPadding.top;
                }
                // make the hit rect local to the view
                hitRect.offset(-offset.x, -offset.y);
                if (isViewVisible) {
                    // A visible rect starting right of the view's origin, such as local
                    // (15,0,40,40), becomes (0,0,25,40): its width is kept and its left edge is
                    // moved to 0.
                    if (hitRect.left > 0) {
                        hitRect.right = hitRect.right - hitRect.left;
                        hitRect.left = 0;
                    }
                }

                // A hit starts a press for this pointer and replaces any earlier active pointer. A
                // miss reaches return false, so a missed ACTION_DOWN is not consumed and the view
                // gets no more events of that gesture.
                if (hitRect.contains(x, y)) {
                    pressed = true;
                    activePointerId = pointerId;
                    if (touchDelayMs > 0) {
                        // Removes every pending callback on the handler, including an earlier
                        // delayed tint and an onTapAction that has not run yet.
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tintView(view, pressedColor);
                            }
                        }, 200);
                    } else {
                        tintView(view, pressedColor);
                    }
                    return true;
                }
            }
            break;
            case (MotionEvent.ACTION_MOVE): {
                // Moves are tracked only while a pointer is active; otherwise the event is not
                // consumed.
                if (activePointerId != -1) {
                    Rect hitRect = new Rect();
                    Point offset = new Point();
                    boolean isViewVisible = view.getGlobalVisibleRect(hitRect, offset);
                    Rect touchPadding = (Rect) view.getTag(R.integer.TOUCH_PADDING);
                    if (touchPadding != null) {
                        GlobalTouchController.TouchDispatcher.expandRect(hitRect, touchPadding);
                        offset.x = offset.x - touchPadding.left;
                        offset.y = offset.y - touchPadding.top;
                    }
                    hitRect.offset(-offset.x, -offset.y);
                    if (isViewVisible) {
                        if (hitRect.left > 0) {
                            hitRect.right = hitRect.right - hitRect.left;
                            hitRect.left = 0;
                        }
                    }
                    // findPointerIndex gives -1 when the active pointer is not in this event;
                    // tracking then ends below without changing the tint.
                    int activePointerIndex = motionEvent.findPointerIndex(activePointerId);
                    if (activePointerIndex >= 0) { // may have become invalid.
                        int x = (int) motionEvent.getX(activePointerIndex);
                        int y = (int) motionEvent.getY(activePointerIndex);
                        boolean inBounds = hitRect.contains(x, y);
                        if (!pressed && inBounds) {
                            pressed = true;
                            tintView(view, pressedColor);
                            return true;
                        } else if (pressed && !inBounds) {
                            handler.removeCallbacksAndMessages(null);
                            tintViewIfNotNull(view, releasedColor);
                        } else {
                            // The pointer is still inside while pressed, or still outside while
                            // not pressed, so nothing changes.
                            return true;
                        }
                    }
                    pressed = false;
                    activePointerId = -1;
                    return true;
                }
            }
            break;
            case (MotionEvent.ACTION_POINTER_UP):
            case (MotionEvent.ACTION_UP): {
                // An up from any other pointer is not consumed and leaves the press as it is.
                if (pointerId != activePointerId)
                    break;
                handler.removeCallbacksAndMessages(null);
                if (pressed) {
                    if (keepHighlight)
                        tintViewIfNotNull(view, releasedColor);
                    else
                        tintView(view, pressedColor);
                    // The 1 ms post runs onTapAction in a later message, after this touch event
                    // has been handled.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onTapAction(view);
                        }
                    }, 1);
                } else {
                    tintViewIfNotNull(view, releasedColor);
                }
                pressed = false;
                activePointerId = -1;
                return true;
            }
            // A cancel always restores the released color, clears the gesture state and is
            // consumed, whatever the pointer.
            case (MotionEvent.ACTION_CANCEL): {
                handler.removeCallbacksAndMessages(null);
                tintViewIfNotNull(view, releasedColor);
                pressed = false;
                activePointerId = -1;
            }
            return true;
        }
        return false;

    }
}
