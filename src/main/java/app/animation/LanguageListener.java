package app.animation;

import com.calnedor.peekaboo.GameThread;

/**
 * Flag touch stages (down, up, cancel and select), each given the GameThread.
 */
public interface LanguageListener {

    void onFrameDrawn(GameThread view);

    void onShutdown(GameThread view);

    void onFrameUpdated(GameThread gameThread);

    void onPauseChanged(GameThread view);

}
