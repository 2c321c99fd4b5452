package app.animation;

import com.calnedor.peekaboo.GameThread;

/**
 * GameThread events (a frame drawn, shutdown, a frame updated, and a pause begun or ended), each
 * given the GameThread.
 */
public interface LanguageListener {

    void onFrameDrawn(GameThread thread);

    void onShutdown(GameThread thread);

    void onFrameUpdated(GameThread gameThread);

    void onPauseChanged(GameThread thread);

}
