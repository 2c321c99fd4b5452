/*
 * Turns touches on a view into clicks. A press by any finger makes that finger the active pointer,
 * and lifting that same pointer calls onClick. Optional tinting darkens the view on press and,
 * only when lift feedback is also on, restores it on release or cancel; with lift feedback off,
 * the press tint is never cleared here.
 */
package app.animation;

import android.view.MotionEvent;
import android.view.View;

import com.calnedor.peekaboo.PressHighlightTouchListener;

public abstract class TouchHoldListener implements View.OnTouchListener {

    private final boolean highlightEnabled;
    private int highlightColor;
    private int activePointerId;
    private boolean pressed;
    private boolean liftFeedbackEnabled;
    private int restColor;

    public TouchHoldListener(){
        this(false, false);
    }

    /**
     * @param highlightEnabled enables the highlight
     * @param liftFeedbackEnabled enables animation when lifting the button/view
     */
    public TouchHoldListener(boolean highlightEnabled, boolean liftFeedbackEnabled) {
        this.liftFeedbackEnabled = liftFeedbackEnabled;
        this.highlightEnabled = highlightEnabled;
        pressed = false;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        restColor = 0x00000000;
        // Android colors are packed as ARGB, so restColor is fully transparent and highlightColor
        // is black with alpha 0x99.
        highlightColor = 0x99000000;

    }

    public abstract void onClick(View view);

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int id = event.getPointerId(event.getActionIndex());
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                pressed = true;
                // A later finger takes over as the active pointer, so only the last finger pressed
                // can trigger the click.
                activePointerId = id;
                if (highlightEnabled) {
                    PressHighlightTouchListener.tintView(v, highlightColor);
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                if (highlightEnabled && liftFeedbackEnabled) {
                    PressHighlightTouchListener.tintViewIfNotNull(v, restColor);
                }
                pressed = false;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any other finger is consumed without a click or any change of state.
                if(id == activePointerId){
                    if(pressed){
                        onClick(v);
                    }
                    pressed = false;
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    if (highlightEnabled && liftFeedbackEnabled) {
                        PressHighlightTouchListener.tintViewIfNotNull(v, restColor);
                    }
                }
                return true;

        }

        // Move events and other actions are not consumed.
        return false;
    }


}
