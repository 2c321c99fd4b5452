package app.animation;

/**
 * Callback for a two-state switch; on carries the new state.
 */
public interface ToggleListener {

    void onToggle(boolean on);

}
