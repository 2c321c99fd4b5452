package app.animation;

/**
 * Scene fragment events for the quiz: the figure's animation ended, the scene ended, or the
 * fragment's transition ended.
 */
public interface ResultListener {

    void onFigureAnimationEnd();
    void onSceneEnd();

    void onTransitionEnd();

}
