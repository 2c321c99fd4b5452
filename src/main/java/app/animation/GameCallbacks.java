package app.animation;

/**
 * Lifecycle hooks plus per-frame update and draw; elapsedMs is in milliseconds.
 */
public interface GameCallbacks {

    void onStart();

    void onPause();

    void onUpdate(long elapsedMs);

    void onResume();

    void onStop();

    void onReset();

    void onDraw();

    void onDestroy();


}
