package com.calnedor.peekaboo;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

// A model for an image animation
class AnimationModel {

    private int durationMs;
    private float alphaStart;
    private float alphaEnd;
    private float velocityX;
    private float velocityY;
    private float speed = 0.0f;
    private double angle = 0.0;
    private boolean ended = false;
    private boolean cancelled = false;
    private boolean recycleOnStop = false;
    private boolean loaded = false;
    private boolean running = false;
    private boolean visible = true;
    private boolean active = true;
    private boolean mirrored;
    private boolean looping = true;
    private boolean moving = false;
    private boolean loopRestart = false;
    private boolean alpha = false;

    // Start flags: each is consumed by the first tick of its kind after a (re)start
    private boolean frameStartPending = true;
    private boolean translateStartPending = true;
    private boolean alphaStartPending = true;

    private int layer;

    // Loops played before the end is reported; 0 plays on until stopped
    private int loopCount = 1;

    // Delays in ms before the first step of each kind
    private int pauseDuration;
    private int translateDelay;
    private int alphaDelay;

    // Indices
    private int currentFrame;
    private int stage = 0;

    // Counts
    private int frameCount;
    private int framesPlayed;

    // Offset change per step
    private float stepPerFrame;

    // Frame data
    private int frameRate = 30;
    private int[] frameIds;
    private BitmapDrawable[] frames;
    private int[] frameOrder;
    private int orderIndex;
    private int fixedFrame;
    private int lastFrame;
    private int frameStep = 1;

    /**
     * Sets released under the lock so a later loadFrames never fills the array again. Each
     * recycled slot is nulled, so a second call skips it; the array keeps its length.
     */
    public void recycleAll() {
        synchronized(lock) {
            released = true;
            BitmapDrawable[] frames = this.frames;
            int index = 0;
            if (frames != null) {
                for (BitmapDrawable drawable : frames) {
                    if (drawable != null) {
                        drawable.getBitmap().recycle();
                        frames[index] = null;
                    }
                    ++index;
                }
            }
        }
    }

    // Reset state of model
    public void reset() {
        // Zeroing frameCount and framesPlayed makes isFinished true until setDuration or setAlphaRange
        // recomputes the timing. Velocity, frames and indices are left as they are.
        alphaStart = alphaEnd = 0.0f;
        currentFrame = 0;
        durationMs = 0;
        visible = true;
        stepPerFrame = 0;
        frameCount = framesPlayed = 0;
    }

    /**
     * The angle is in degrees. Y is negated because screen y grows downward. For example, speed 10
     * at angle 90 gives velocityX near 0 and velocityY = -scaleHeight(10).
     */
    private void updateVelocity() {
        double angleRads = Math.toRadians(angle);
        velocityX = DisplayUtils.scaleWidth(speed * (float)Math.cos(angleRads));
        velocityY = -DisplayUtils.scaleHeight(speed * (float)Math.sin(angleRads));
    }

    /**
     * Splits the duration into 33 ms steps and rounds the step count up. For example, 100 ms is
     * 3.03 steps, so frameCount is 4. A duration of 0 gives frameCount 0 and a float division by
     * zero, with no exception thrown.
     */
    private void updateTiming() {
        float duration = getDuration() / 33.0f; // number of 33 ms steps
        frameCount = (int)Math.ceil(duration);
        stepPerFrame = (getAlphaEnd() - getAlphaStart()) / duration;
    }

    public AnimationModel() {
        resetIndices();
    }

    /**
     * -1 means no ordered frame and no last frame. recycleAllButCurrent relies on orderIndex being
     * -1 to fall back to fixedFrame.
     */
    public void resetIndices() {
        orderIndex = -1;
        lastFrame = -1;
    }

    // Recycle every frame except the one currently shown
    public void recycleAllButCurrent() {
        // The frame kept is frameOrder[orderIndex] if an order index is set, otherwise fixedFrame.
        // fixedFrame defaults to 0, so frame 0 is kept unless fixedFrame was set to -1, in which
        // case every frame is recycled.
        synchronized(lock) {
            released = true;
            BitmapDrawable[] frames = this.frames;
            if (frames != null) {
                int current = -1;
                if (orderIndex != -1) {
                    current = frameOrder[orderIndex];
                } else if (fixedFrame != -1) {
                    current = fixedFrame;
                }
                int index = 0;
                for (BitmapDrawable drawable : frames) {
                    if (index != current && drawable != null) {
                        drawable.getBitmap().recycle();
                        frames[index] = null;
                    }
                    ++index;
                }
            }
        }
    }

    /**
     * Timing is recomputed on every change, so stepPerFrame and frameCount always follow the
     * latest duration and offsets.
     */
    public void setDuration(int durationMs) {
        this.durationMs = durationMs;
        updateTiming();
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        updateVelocity();
    }

    public void setSpeedAndAngle(float speed, double angle) {
        this.speed = speed;
        this.angle = angle;
        updateVelocity();
    }

    public void setAlphaRange(float start, float end) {
        alphaStart = start;
        alphaEnd = end;
        updateTiming();
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setRecycleOnStop(boolean recycleOnStop) {
        this.recycleOnStop = recycleOnStop;
    }

    public void setFrameIds(int[] frameIds) {
        this.frameIds = frameIds;
    }

    public void setFrameOrder(int[] frameOrder) {
        this.frameOrder = frameOrder;
    }

    public void setFixedFrame(int fixedFrame) {
        this.fixedFrame = fixedFrame;
    }

    public void setLastFrame(int lastFrame) {
        this.lastFrame = lastFrame;
    }

    public void setFrameStep(int frameStep) {
        this.frameStep = frameStep;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public void setCurrentFrame(int currentFrame) {
        this.currentFrame = currentFrame;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public boolean isEnded() {
        return ended;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public float getAlphaStart() {
        return alphaStart;
    }

    public float getAlphaEnd() {
        return alphaEnd;
    }

    public BitmapDrawable[] getFrames() {
        return frames;
    }

    public int[] getFrameOrder() {
        return frameOrder;
    }

    public int getFixedFrame() {
        return fixedFrame;
    }

    public int getLastFrame() {
        return lastFrame;
    }

    public int getFrameStep() {
        return frameStep;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public float getSpeed() {
        return speed;
    }

    // The position in the frame order now shown, as GameImageView sets it through setOrderIndex
    public int getCurrentFrame() {
        updateTiming();
        return orderIndex;
    }

    /**
     * The drawable index now shown: the one at the current order position, otherwise fixedFrame.
     */
    public int getCurrentFrameIndex() {
        return (orderIndex != -1) ? frameOrder[orderIndex] : fixedFrame;
    }

    public int getDuration() {
        return durationMs;
    }

    public int getStage() {
        return stage;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * A restarting model animates from the start, waits pauseDuration before every pass and plays
     * on until it is stopped, so it never reports an end by itself.
     */
    public void setLoopRestart(boolean loopRestart) {
        this.loopRestart = loopRestart;
        running = loopRestart;
        loopCount = loopRestart ? 0 : 1;
    }

    public boolean isLoopRestart() {
        return loopRestart;
    }

    public int getLoopCount() {
        return loopCount;
    }

    public void setPauseDuration(int pauseDuration) {
        this.pauseDuration = pauseDuration;
    }

    public int getPauseDuration() {
        return pauseDuration;
    }

    public boolean isFrameStartPending() {
        return frameStartPending;
    }

    public void setFrameStartPending(boolean frameStartPending) {
        this.frameStartPending = frameStartPending;
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
    }

    public boolean isMoving() {
        return moving;
    }

    public boolean isTranslateStartPending() {
        return translateStartPending;
    }

    public void setTranslateStartPending(boolean translateStartPending) {
        this.translateStartPending = translateStartPending;
    }

    public int getTranslateDelay() {
        return translateDelay;
    }

    public boolean hasAlpha() {
        return alpha;
    }

    public boolean isAlphaStartPending() {
        return alphaStartPending;
    }

    public void setAlphaStartPending(boolean alphaStartPending) {
        this.alphaStartPending = alphaStartPending;
    }

    public int getAlphaDelay() {
        return alphaDelay;
    }

    public float getVelocityX() {
        return velocityX;
    }

    public float getVelocityY() {
        return velocityY;
    }

    public int getLayer() {
        return layer;
    }

    public int getFrameRate() {
        return frameRate;
    }
    /**
     * Each call counts one step toward frameCount; isFinished compares against that count.
     */
    public float advanceStep() {
        ++framesPlayed;
        return stepPerFrame;
    }

    public boolean isRecycleOnStop() {
        return recycleOnStop;
    }

    public boolean isFinished() {
        return framesPlayed >= frameCount;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isLooping() {
        return looping;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Guards frames and released so that a load and a recycle never interleave.
     */
    private Object lock = new Object();
    private boolean released = false;

    public void load(Resources resources) {
        loadFrames(resources, 0, 0);
    }

    // Load frame bitmaps using the given resources
    public void loadFrames(Resources resources, int requestWidth, int requestHeight) {
        // loaded is checked outside the lock and again inside it, so two callers load once. Once
        // released is set, loading is skipped for good and loaded stays false. With no frameIds
        // nothing is loaded.
        if (!loaded && frameIds != null) {
            synchronized(lock) {
                if (!released && !loaded) {
                    int i = 0;
                    frames = new BitmapDrawable[frameIds.length];
                    for (int id : frameIds) {
                        frames[i] = DisplayUtils.loadScaledBitmap(resources, id);
                        ++i;
                    }
                    loaded = true;
                }
            }
        }
    }
}
