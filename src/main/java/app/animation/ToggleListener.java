package app.animation;

/**
 * Called once a figure or a reward scene has loaded; ready is true then.
 */
public interface ToggleListener {

    void onLoaded(boolean ready);

}
