/*
 * Runs a fixed-step render loop on its own thread. Each pass locks the surface canvas, has the
 * BackgroundView update its objects with the total elapsed time and draw, posts the canvas, then
 * sleeps until the next frame slot. The loop runs while running is true, so setRunning(true) must
 * come before start(). setRunning(false) from another thread, or an interrupt, ends it.
 */
package app.animation;

import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;

import com.calnedor.peekaboo.BackgroundView;

public class GameLoop extends Thread {


    private final int targetFps;
    private final int frameDelayMs;
    /**
     * Volatile, so a write from setRunning on another thread is seen by the loop's check.
     */
    private volatile boolean running;
    private SurfaceHolder surfaceHolder;
    private BackgroundView renderer;
    private long nextFrameTime;
    private boolean paused;
    private long elapsedMs;

    /**
     * Standard constructor
     *
     * @param surfaceHolder The Surfaceholder which, in turn, holds the surface we are to render on
     * @param renderer      The class responsible for rendering custom graphics and updating the state of objects
     */
    public GameLoop(SurfaceHolder surfaceHolder, BackgroundView renderer) {
        targetFps = 30;
        // Integer division gives 33, so each frame step is 33 ms and the true rate is about 30.3
        // frames per second.
        frameDelayMs = 1000 / targetFps;
        elapsedMs = 0;
        this.surfaceHolder = surfaceHolder;
        this.renderer = renderer;
    }

    /**
     * Set the variable that controls the game loop
     *
     * @param isRunning true to start the loop, false to stop
     */
    public void setRunning(boolean isRunning) {
        this.running = isRunning;
    }

    @Override
    public void run() {
        super.run();
        Canvas c;
        Log.d("apa", "Starting game loop");
        long timeLeft = 0;
        nextFrameTime = System.currentTimeMillis();
        paused = false;
        while (running) {
            c = null;

            try {
                c = surfaceHolder.lockCanvas();
                // Update and draw both run while holding the holder's monitor, so other code that
                // synchronizes on the same holder cannot run between them.
                synchronized (surfaceHolder) {
                    renderer.updateObjects(elapsedMs);
                    renderer.drawBackground(c);

                }
            } finally {
                // Only a canvas that was actually locked is posted, and this step runs even if
                // update or draw throws.
                if (c != null) {
                    surfaceHolder.unlockCanvasAndPost(c);
                }
            }
            // The target advances by a fixed step from the start time, not from now, so a late
            // frame leaves less sleep, or none, for the frames after it and the loop catches up.
            // Starting at 1000, the target after three frames is 1099 however long the draws took.
            nextFrameTime += frameDelayMs;
            // This is a running total rather than a per-frame delta, growing 0, 33, 66, ... with
            // no regard to wall-clock time.
            elapsedMs += frameDelayMs;

            timeLeft = nextFrameTime - System.currentTimeMillis();

            if (paused) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }

            if (!isInterrupted()) {
                if (timeLeft >= 0) {
                    try {
                        Log.d("animation", "sleeping");
                        Thread.sleep(timeLeft);
                    } catch (InterruptedException exception) {
                        running = false;
                        break;
                    }
                } else {
                    Log.d("animation", "We're running behind sleeptime < 0 = " + timeLeft);
                }
            } else {
                running = false;
            }
        }

    }
}
