package com.calnedor.peekaboo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import app.animation.GameCallbacks;
import app.animation.ToggleListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Animates the model at currentModelIndex. onUpdate(long) works out the next position, alpha and
 * frame and counts each one in its atomic counter. onDrawFrame applies one pending update of each kind
 * to the view and decrements that counter, so each counter holds the values computed but not yet
 * shown.
 */
public class GameImageView extends AppCompatImageView implements GameCallbacks {

    private boolean firstFrame;

    private int frameOffset = 0;
    private long lastFrameTime = 0;
    private int currentFrame = -1;
    private boolean loopFinished;
    private int loopCount;

    private boolean running;
    private AnimationModel models[];
    private int currentModelIndex;
    private List<ImageEventListener> listeners;

    private long translateStartTime = 0;
    private int translateDelay;
    private float nextX;
    private float nextY;
    private boolean pendingEnd;
    private float alpha;
    private int alphaDuration;
    private boolean alphaDone;
    private long alphaStartTime;
    private AtomicInteger alphaUpdates;
    private AtomicInteger frameUpdates;
    private AtomicInteger translateUpdates;
    private AtomicBoolean animationRunning;

    public enum ChangeKind {
        TRANSLATE, ANIMATION, ALPHA,
    }

    public GameImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        setModels(new AnimationModel());
    }

    public GameImageView(Context context) {
        super(context);
        init();
        setModels(new AnimationModel());
    }

    /**
     * Resets only the frame-animation state, for stopAnimation. Alpha and loopCount are cleared by
     * reset(), not here, and the translation is left as it is.
     */
    private void resetState()
    {
        firstFrame = true;
        frameOffset = 0;
        lastFrameTime = 0;
        frameUpdates.set(0);
        currentFrame = -1;
        loopFinished = false;
        currentModelIndex = 0;
        pendingEnd = false;
        // Clearing this lets notifyAnimationChanged send its ANIMATION event again.
        animationRunning.set(false);

        if (models==null) return;

        for (AnimationModel model: models) {
            if (model!=null) {
                model.resetIndices();
            }
        }
    }

    /**
     * Shows the selected frame of the current model, if the model is loaded and has a frame
     * selected.
     */

    private void applyCurrentFrame() {
        // models must hold currentModelIndex. Since the constructors call this through setModels,
        // an empty array throws here. A view that fullRelease emptied while its models were still
        // loading shows nothing.
        if (models == null) return;
        AnimationModel currentModel = this.models[currentModelIndex];
        int currentFrameIndexFromModel = currentModel.getCurrentFrameIndex();
        if (currentModel.isLoaded() && currentFrameIndexFromModel != -1) {
            DisplayUtils.setBackgroundDrawable(this, currentModel.getFrames()[currentFrameIndexFromModel]);
        }
    }

    private void updateAlpha() {
        AnimationModel model = models[currentModelIndex];
        if ((!running) || (!model.hasAlpha()) || (model.isFinished())) {
            return;
        }
        float step = model.advanceStep();
        alpha+=step;
        clampAlpha();
        alphaUpdates.incrementAndGet();
    }

    private boolean advanceFrame() {

        AnimationModel model = models[currentModelIndex];
        if ((!running) || (!model.isRunning())) {
            return false;
        }

        int frameIndex = model.getLastFrame();
        // -1 means no frame has been shown yet, so the sequence starts at its first position.
        frameIndex = (frameIndex == -1) ? 0 : frameIndex;
        // The frame sequence must not be empty, or the modulo below divides by zero.
        int frameSize = model.getFrameOrder().length;
        // currentFrame holds the frame number stored in the sequence, not the position in it.
        // onDrawFrame uses it to pick from getFrames().
        currentFrame = model.getFrameOrder()[frameIndex];

        // Move to the next frame
        int nextFrameIndex = (frameIndex + 1) % frameSize;

        // A restarting model waits its start delay again before each new pass.
        if (nextFrameIndex == 0 && model.isLoopRestart()) {
            model.setFrameStartPending(true);
        }

        // For a model that does not loop forever, count the finished loops and mark the end
        // once the requested count has been reached.

        if (model.isLooping() == false) {

            // The requested loops are done: stop the frame animation.

            if (loopFinished) {
                // The end is noticed one tick after the last loop is counted, so the last frame of
                // the last loop is still shown. With a sequence of 3 and a loop count of 2,
                // positions 0,1,2,0,1,2 are shown, and the next call disables the animation.
                model.setRunning(false);
                return false;
            }

            // When wrapping back to the first frame, count a finished loop and check if we have
            // reached the requested count or not.
            if (frameIndex > 0 && nextFrameIndex == 0) {
                // Only a wrap from a position above 0 counts. With a one-entry sequence frameIndex
                // stays 0, so no loop is ever counted.
                loopCount++;
                if (model.getLoopCount()== loopCount) {
                    loopFinished = true;
                }
            }
        }

        frameUpdates.incrementAndGet();
        model.setOrderIndex(frameIndex);
        model.setLastFrame(nextFrameIndex);

        return true;
    }

    /**
     * Keeps alpha within 0 to 1. 0.9 plus a step of 0.2 gives 1, and -0.1 gives 0.
     */
    private void clampAlpha()
    {
        if (alpha > 1 || alpha < 0) {
            alpha = (alpha > 1) ? 1 : 0;
        }
    }

    private boolean updateTranslation() {
        AnimationModel model = models[currentModelIndex];
        if (running  && model.isMoving()) {
            // Steps add up from the position captured when the translation started in
            // onUpdate(long).
            nextX+=model.getVelocityX();
            nextY+=model.getVelocityY();
            translateUpdates.incrementAndGet();
            return true;
        }
        return false;
    }

    private void notifyAlphaChanged()
    {
        for (ImageEventListener listener: listeners){
            listener.onEnded(this, this.currentModelIndex, ChangeKind.ALPHA);
        }
        // Cleared so the ALPHA event is sent once per completion. Only onDrawFrame sets it again.
        alphaDone = false;
    }

    private void notifyAnimationChanged()
    {
        // getAndSet sends the ANIMATION event at most once until resetState clears
        // animationRunning. onAnimationEnded uses the same flag, and pendingEnd is cleared only
        // when the event is actually sent.
        if (animationRunning.getAndSet(true) == false) {
            for (ImageEventListener listener: listeners){
                listener.onEnded(this, this.currentModelIndex, ChangeKind.ANIMATION);
            }
            pendingEnd = false;
        }
    }

    private void resetModelStates()
    {
        alphaDuration = 0;
        alphaDone = false;
        alphaUpdates.set(0);
        alpha = 0;
        loopCount = 0;
        alphaStartTime = 0;

        if (models==null) return;

        for (AnimationModel model: models) {
            if (model!=null) {
                model.reset();
            }
        }
    }

    /**
     * Called by the constructors and by fullRelease. This is the only place that sets running back
     * to true, and it replaces the listener list with a new empty one.
     */
    public void init() {
        firstFrame = true;
        translateStartTime = 0;
        alphaDuration = 0;
        alphaDone = false;
        alphaUpdates = new AtomicInteger(0);
        alpha = 0;
        loopCount = 0;
        lastFrameTime = 0;
        frameUpdates = new AtomicInteger(0);
        translateUpdates = new AtomicInteger(0);
        nextX = 0;
        nextY = 0;
        currentFrame = -1;
        loopFinished = false;
        running = true;
        currentModelIndex = 0;
        pendingEnd = false;
        listeners = new ArrayList<>();
        animationRunning = new AtomicBoolean(false);
    }

    /**
     * Adds a listener that is notified of the changes of this view.
     * @param listener
     */

    public void addListener(ImageEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Checks if the current model, when it does not loop forever, is in its last requested loop.
     * @return true when the last loop has been reached otherwise false
     */

    public boolean isLastFrame()
    {
        AnimationModel model = getCurrentModelInUse();
        // A current model must be set, or this throws. With a loop count of 3 this is true while
        // loopCount is 2, during the third loop.
        if (model.isLooping() == false && loopCount == model.getLoopCount()-1) {
            return true;
        }
        return false;
    }

    @Override
    public void onLoopEnded() {
        Log.d("gameloopclose","GameImageView->loopEnded()");
        for (ImageEventListener listener: listeners){
            listener.onLoopEnded(this);
        }
    }

    /**
     * Applies the pending translation, alpha and frame updates to the view and notifies the
     * listeners when anything changed.
     */

    @Override
    public void onDrawFrame() {

        AnimationModel model = models[currentModelIndex];

        if (!running) return;

        // Each kind is applied only when onUpdate(long) has produced an update that has not been
        // shown yet.
        boolean translate = model.isMoving() && (translateUpdates.get() > 0);
        boolean alpha = model.hasAlpha() && (alphaUpdates.get() > 0);
        boolean animate = model.isRunning() && (frameUpdates.get() > 0);

        if (translate) {
            setX(nextX);
            setY(nextY);
            translateUpdates.decrementAndGet();
        }

        // Marks the alpha change as done once all pending alpha updates have been applied.

        if (alpha) {
            setAlpha(this.alpha);
            int updates = alphaUpdates.decrementAndGet();
            if (model.isFinished() && (updates == 0)) {
                // The next onUpdate(long) sees alphaDone and sends the ALPHA event.
                alphaDone = true;
            }
        }

        if (animate) {
            if (currentFrame != -1) {
                DisplayUtils.setBackgroundDrawable(this, model.getFrames()[currentFrame]);
                // Reset to -1 so one advance draws its frame only once. The frame drawn is the
                // latest advance, so no advance is left pending.
                currentFrame = -1;

                frameUpdates.set(0);
                if (loopFinished) {
                    // The end is flagged only after the frame of the finished last loop has been
                    // drawn. The next onUpdate(long) then sends the ANIMATION event.
                    pendingEnd = true;
                }
            }
        }

        if (translate || animate || alpha) {
            for (ImageEventListener listener: listeners){
                listener.onDrawn(this);
            }
        }
    }

    /**
     * Advances the translation, alpha and frame animation of the current model for the given
     * time.
     */

    @Override
    public void onUpdate(long time) {

        if (!running) return;

        // Fire the pending end events first.

        if (pendingEnd) {
            notifyAnimationChanged();
        }

        if (alphaDone) {
            notifyAlphaChanged();
        }

        AnimationModel model = models[currentModelIndex];

        if (model.isMoving()) {

            if (model.isTranslateStartPending()) {
                // Steps start from wherever the view is now, so the translation is relative to its
                // current position.
                nextX=getX();
                nextY=getY();
                translateStartTime = time;
                translateDelay = model.getTranslateDelay();
                model.setTranslateStartPending(false);
            }

            // Steps begin once translateDelay has passed since the translation started, and then
            // run on every call.
            if (time - (translateStartTime+translateDelay) >= 0) {
                model.isTranslateStartPending();
                updateTranslation();
            }
        }

        // Alpha keeps getting updated until the model reports it as complete.

        if (model.hasAlpha() && !model.isFinished()) {

            if (model.isAlphaStartPending()) {
                alphaDuration = model.getAlphaDelay();
                alphaStartTime = time;
                // Alpha jumps to the start value right away, before the delay has passed.
                alpha = model.getAlphaStart();
                model.setAlphaStartPending(false);
            }

            if (time - (alphaStartTime+alphaDuration) >= 0) {
                model.isAlphaStartPending();
                updateAlpha();
            }
        }

        if (model.isRunning()) {

            // The first advance after init or resetState ignores the frame delay and waits only
            // for the start offset.
            int frameDelay = (firstFrame) ? 0 : model.getDuration();

            if (model.isFrameStartPending()) {
                // The offset applies only to the first advance after a start and is zeroed once it
                // fires. With a start delay of 500 and a frame delay of 100, started at time 1000
                // with firstFrame set, the first advance comes at 1500. After that, frames advance
                // on the first tick that is at least 100 after the previous advance.
                frameOffset = model.getPauseDuration();
                lastFrameTime = time;
                loopFinished = false;
                model.setFrameStartPending(false);
            }

            if (time - (lastFrameTime+frameDelay+frameOffset) >= 0) {
                firstFrame = false;
                advanceFrame();
                // The next delay is measured from this tick, not from when it was due, so late
                // ticks push later frames back.
                lastFrameTime = time;
                frameOffset = 0;
            }
        }

        // Let the listeners react to the frame tick.

        for (ImageEventListener listener: listeners){
            listener.onTick(this);
        }
    }

    @Override
    public void onAnimationEnded() {
        notifyAnimationChanged();
    }

    @Override
    public void onResumed() {
        for (ImageEventListener listener: listeners){
            listener.onResumed(this);
        }
    }

    /**
     * Releases the models and the listeners and resets the view state.
     */

    @Override
    public void onFullRelease() {
        fullRelease();
    }

    public void fullRelease() {
        // Tick handling stops before anything is released.
        running = false;

        Log.d("gameloopclose","GameImageView->releaseEverything()");

        DisplayUtils.setBackgroundDrawable(this, null);

        if (models == null) return;

        for (AnimationModel model: models) {
            if (model!=null) {
                model.recycleAll();
            }
        }

        // Notify and drop all listeners so no references to them are kept.

        if (listeners!=null) {
            for (ImageEventListener listener: listeners) {
                if (listener!=null) {
                    listener.onLoopEnded(this);
                }
            }
            listeners.clear();
            listeners = null;
        }

        // init gives a fresh empty listener list and resets the counters. models is nulled after
        // it, so the view keeps no models.
        init();
        models=null;
    }

    /**
     * Gets the animation model currently in use by this view.
     * @return an instance of the model or null if no model has been assigned
     */

    public AnimationModel getCurrentModelInUse() {
        // An index at or past the end gives null.
        if (models!=null && models.length>currentModelIndex) {
            return models[currentModelIndex];
        }
        return null;
    }

    public AnimationModel[] getModels() {
        return models;
    }

    public float getNextX() {
        return nextX;
    }

    public float getNextY() {
        return nextY;
    }

    @Override
    public void onSoftRelease() {
        softRelease();
    }

    /**
     * Stops tick handling and recycles every frame but the one on screen.
     */
    public void softRelease() {
        running = false;
        if (models==null) return;
        for (AnimationModel model: models) {
            if (model!=null) {
                model.recycleAllButCurrent();
            }
        }
    }

    @Override
    public void onPaused() {
        for (ImageEventListener listener: listeners){
            listener.onPaused(this);
        }
    }

    public void prepareAndShow(int loops, int animationRes) {

        AnimationModel model = getCurrentModelInUse();

        // Returns early when the current model is already loaded. Otherwise every model is loaded
        // on the calling thread.
        if (model==null || model.isLoaded()) return;

        for (AnimationModel currentModel : models) {
            if (currentModel!=null) {
                currentModel.load(getResources());
            }
        }

        // Let the UI Thread pick it up for the frame that we have.  This will make the
        // current model InUse get displayed.

        this.post(new Runnable() {
            @Override
            public void run() {
                applyCurrentFrame();
            }
        });
    }

    public void reset() {
        resetModelStates();
    }

    /**
     * Stops the animation: notifies the listeners, resets the animation state and shows the
     * current frame.
     */

    public void stopAnimation() {
        for (ImageEventListener listener: listeners) {
            listener.onStopped(this);
        }
        // Listeners are notified before the state is reset.
        resetState();
        // Shows whatever frame the model reports after its reset.
        applyCurrentFrame();
    }

    public void setCurrentModelInUse(int index) {
        // An index at or past the end is ignored, and the current model stays.
        if (models!=null && models.length>index) {
            currentModelIndex = index;
        }
    }

    public void setModels(AnimationModel... model) {
        // The passed array is stored as it is. currentModelIndex is not adjusted, so it must fall
        // within the new array.
        this.models = model;
        applyCurrentFrame();
    }

    public void setNextX(float nextX) {
        this.nextX = nextX;
    }

    public void setNextY(float nextY) {
        this.nextY = nextY;
    }

    public void prepareAndShow() {
        prepareAndShow(0,0);
    }

    public void startWithCallback(ToggleListener callback)
    {
        startAsync(callback, 0, 0);
    }

    public void startAsync(ToggleListener callback, int loops, int animationIndex) {

        AnimationModel model = getCurrentModelInUse();

        // Same early return as prepareAndShow, but the loading runs on a new thread.
        if (model==null || model.isLoaded()) return;

        ModelLoader modelLoader = new ModelLoader(this, callback, models);
        modelLoader.start();
    }

    /**
     * Loads the model resources off the main thread, then shows the current frame and notifies
     * the callback on the main thread.
     */

    private static class ModelLoader extends Thread {

        /**
         * Weak references, so a running loader does not keep the view or the callback reachable.
         */
        private WeakReference<GameImageView> viewRef;
        private WeakReference<ToggleListener> callbackRef;

        private AnimationModel models[];

        public ModelLoader(GameImageView view, ToggleListener callback, AnimationModel[] models) {
            this.viewRef = new WeakReference<>(view);
            this.callbackRef = new WeakReference<>(callback);
            this.models = models;
        }

        @Override
        public void run() {

            if (models != null && models.length > 0) {

                for (AnimationModel model : models) {
                    if (model == null) continue;
                    GameImageView gameView = viewRef.get();
                    // Once the view has been collected, the remaining models are skipped.
                    if (gameView == null) continue;
                    model.load(gameView.getResources());
                }

                final GameImageView gameView = viewRef.get();
                final ToggleListener callback = callbackRef.get();

                if (gameView != null) {
                    // The frame is applied on the main thread, since Android views must be changed
                    // there.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            gameView.applyCurrentFrame();
                            if (callback != null) {
                                // The callback runs only if both it and the view are still around
                                // after loading.
                                callback.onLoaded(true);
                            }
                        }
                    });
                }
            }

            viewRef = null;
            callbackRef = null;
        }
    }
}
