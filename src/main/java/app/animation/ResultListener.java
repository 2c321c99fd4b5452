package app.animation;

/**
 * Quiz outcome callbacks: a correct or wrong answer, then the round's end.
 */
public interface ResultListener {

    void onCorrect();
    void onWrong();

    void onRoundEnd();

}
