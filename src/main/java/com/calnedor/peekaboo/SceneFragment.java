/*
 * Base for the scene fragments. forCategory maps a Category to its concrete fragment, using
 * FarmFragment for any category without its own case. Subclasses provide the zoom entry points.
 * The notify helpers forward events to a weakly held ResultListener, and the layer helpers toggle
 * the root view's hardware layer.
 */
package com.calnedor.peekaboo;

import android.annotation.TargetApi;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.animation.Category;
import app.animation.ResultListener;

import java.lang.ref.WeakReference;

// Base class for the scene fragments, with the abstract
// and utility functions that are common to all
public abstract class SceneFragment extends Fragment {

    /**
     * Because the reference is weak, the listener must be strongly held elsewhere; otherwise
     * notifications silently stop once it is collected.
     */
    private WeakReference<ResultListener> resultListenerRef;

    // Get fragment for our current category
    public static SceneFragment forCategory(Category category) {
        SceneFragment result = null;
        switch(category) {
            case FARM:
                result = new FarmFragment();
                break;
            case SAVANNA:
                result = new SavannaRoundFragment();
                break;
            case FOREST:
                result = new ForestSceneFragment();
                break;
            case GARAGE:
                result = new GameCategoryFragment();
                break;
            case MUSIC_SCENE:
                result = new MusicGameFragment();
                break;
            default:
                result = new FarmFragment();
                break;
        }
        return result;
    }

    public abstract void showZoomItem(int index);

    /**
     * Returns null when no listener was set or the referent has been collected, and each notify
     * method then does nothing.
     */
    private ResultListener getResultListener() {
        ResultListener result = null;
        if (resultListenerRef != null) {
            result = resultListenerRef.get();
        }
        return result;
    }

    public void notifyFigureAnimationEnd() {
        ResultListener listener = getResultListener();
        if (listener != null) {
            listener.onFigureAnimationEnd();
        }
    }

    public void notifySceneEnd() {
        ResultListener listener = getResultListener();
        if (listener != null) {
            listener.onSceneEnd();
        }
    }

    public void notifyTransitionEnd() {
        ResultListener listener = getResultListener();
        if (listener != null) {
            listener.onTransitionEnd();
        }
    }

    // The listener is held weakly
    public void setResultListener(ResultListener listener) {
        resultListenerRef = new WeakReference<>(listener);
    }

    // Implemented by child fragments
    public abstract void startZoom();
    public abstract void onZoomViewTapped();
    public abstract void startZoomOutAnimation();

    /**
     * setLayerType needs API 11. Both layer helpers do nothing before the view exists or after it
     * is destroyed.
     */
    @TargetApi(11)
    protected void enableLayerHardware() {
        View view = getView();
        if (view != null) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    @TargetApi(11)
    protected void disableLayerHardware() {
        View view = getView();
        if (view != null) {
            view.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }
}
