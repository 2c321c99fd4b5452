/*
 * Declares one callback method, onFinished, which receives a single boolean flag.
 */
package animation;

/**
 * Told when a frame animation of ViewUtils ends.
 */
public interface AnimationCallback {
    void onFinished(boolean finished);
}
