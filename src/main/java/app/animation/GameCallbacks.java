/*
 * Hooks for drawing and updating frames, for loop and animation ends, and for pause, resume and
 * release.
 */
package app.animation;

public interface GameCallbacks {

    void onLoopEnded();

    void onDrawFrame();

    void onUpdate(long elapsedMs);

    void onAnimationEnded();

    void onResumed();

    void onFullRelease();

    void onSoftRelease();

    void onPaused();


}
