/*
 * Runs one peek-a-boo game screen as an Android activity. A shaking figure sits over a sky with
 * drifting clouds, and a tap on it opens two doors and zooms into an animated scene picked from a
 * shuffled cycle. A tap during the zoom zooms back out and loads the next scene. After the last
 * scene, the next tap plays a reward scene and then returns to the menu. Two GameThread loops
 * drive the frames: gameThread runs the clouds and the shaking view, and zoomThread runs the zoom
 * view. GamePhase, read under phaseLock, decides which loop or the reward scene the lifecycle
 * callbacks pause and resume.
 */
package com.calnedor.peekaboo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.animation.Category;
import app.animation.GameCallbacks;
import app.animation.IdleTimer;
import app.animation.LanguageListener;
import app.animation.PictureListener;
import app.animation.ToggleListener;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives callbacks from ActivityStateTracker (onReady), from the GameThread loops (onLoaded,
 * onFrameDrawn, onFrameUpdated, onPauseChanged, onShutdown), from game images (onEnded and the
 * empty handlers) and from RewardScene (onRewardFinished). The loop callbacks that take a
 * GameThread compare it with gameThread, so events coming from zoomThread are ignored there.
 */
public class CategoryViewGarage extends Activity implements ActivityStateTracker.LifecycleListener,
        LanguageListener,
        ImageEventListener,
        PictureListener,
        ToggleListener
{
    /**
     * onCreate sets clickEnabled to false, so taps on the shaking view and the menu button are
     * ignored until this callback arrives. After the zoom out, this is also the only place in this
     * class that turns shaking taps back on.
     */
    @Override
    public void onLoaded(boolean ready) {
        clickEnabled.set(true);
    }

    @Override
    public void onFrameDrawn(GameThread loop) {
        // Only frames of the shaking loop move the clouds; the clouds are registered with
        // gameThread in setupSmallClouds and setupBigClouds.
        if (loop == gameThread) {
            updateClouds();
        }
    }

    /**
     * handle timed events on the shaking game thread
     * 
     * @param loop
     */
    @Override
    public void onFrameUpdated(GameThread loop) {
        if (loop == gameThread) {
            updateShakeSound();
        }
    }

    @Override
    public void onPauseChanged(GameThread loop) {
        if (loop == gameThread) {
            try {

                // The view animation is stopped on the main thread. The call runs directly when
                // already there and is posted to uiHandler otherwise.
                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                    shakingView.stopAnimation();
                } else {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            shakingView.stopAnimation();
                        }
                    });
                }
                // Resetting to -1 makes the next frame 0 differ from lastShakeFrame, so
                // updateShakeSound plays the sound again once the loop resumes. For example, with
                // lastShakeFrame 0, a pause sets it to -1, and the next frame 0 compares as 0 !=
                // -1, which triggers PLAY.
                lastShakeFrame = -1;
                playSound(SoundAction.STOP);
            } catch (Exception e) {
                Log.e("shakesound", "could not call stop", e);
            }
        }
    }

    @Override
    public void onShutdown(GameThread loop) {
        // A shut-down shaking loop must leave no shake sound stream running; STOP also clears
        // streamId.
        if (loop == gameThread) {
            playSound(SoundAction.STOP);
        }
    }

    /** control the shaking game thread */
    private boolean controlGameThread(GameThread.ThreadState action) {
        // Returns true only when gameThread still exists and the action is one of the five listed;
        // after STOP_AND_FULL_RELEASE the field is null and every later call returns false. The
        // block locks this, the same monitor used by the synchronized methods playSound,
        // controlRewardScreen and loadNextScene. START and UNPAUSE start a thread that is not
        // alive yet, since a Java Thread can be started only once, and wake a live one with
        // notifyWaiter.
        boolean handled = false;
        synchronized (this) {
            if (gameThread != null) {
                handled = true;
                switch (action) {
                case START:
                    if (!gameThread.isAlive()) {
                        gameThread.start();
                    } else {
                        gameThread.notifyWaiter();
                    }
                    break;
                case PAUSE:
                    gameThread.requestPause();
                    break;
                case UNPAUSE:
                    // While the activity is in the background, UNPAUSE leaves the loop as it is
                    // but still reports handled; onReady sends START later when the phase is
                    // SHAKING.
                    if (!activityTracker.isPaused()) {
                        if (!gameThread.isAlive()) {
                            gameThread.start();
                        } else {
                            gameThread.notifyWaiter();
                        }
                    }
                    break;
                case STOP_AND_SOFT_RELEASE:
                    gameThread.shutdown();
                    break;
                case STOP_AND_FULL_RELEASE:
                    // The reference is dropped after the full release, so onDestroy and any late
                    // callers find null and do nothing.
                    gameThread.fullRelease();
                    gameThread = null;
                    break;
                default:
                    handled = false;
                }
            }
        }
        return handled;
    }

    /** control the zoom thread */
    private boolean controlZoomThread(GameThread.ThreadState action) {
        // The release actions are honoured even while the activity is finishing. START, PAUSE and
        // UNPAUSE run only when it is not finishing, and return false otherwise. A full release
        // also releases zoomView and nulls zoomThread, so all later calls return false. Unlike
        // controlGameThread, UNPAUSE here does not consult activityTracker; onReady is its caller
        // in the foreground.
        boolean handled = false;
        synchronized (zoomLock) {
            if (zoomThread != null) {
                if (zoomThread != null && action == GameThread.ThreadState.STOP_AND_FULL_RELEASE) {
                    zoomThread.fullRelease();
                    zoomThread = null;
                    if (zoomView != null) {
                        zoomView.fullRelease();
                    }
                    handled = true;
                } else if (action == GameThread.ThreadState.STOP_AND_SOFT_RELEASE) {
                    zoomThread.shutdown();
                    handled = true;
                } else if (!isFinishing()) {
                    handled = true;
                    switch (action) {
                    case START:
                        if (!zoomThread.isAlive()) {
                            zoomThread.start();
                        } else {
                            zoomThread.notifyWaiter();
                        }
                        break;
                    case PAUSE:
                        zoomThread.requestPause();
                        break;
                    case UNPAUSE:
                        if (!zoomThread.isAlive()) {
                            zoomThread.start();
                        } else {
                            zoomThread.notifyWaiter();
                        }
                        break;
                    default:
                        handled = false;
                    }
                }
            }
        }
        return handled;
    }

    /** play or pause the shaking sound */
    private synchronized void playSound(SoundAction action) {
        // Keeps at most one shake stream in streamId, with -1 meaning none. PLAY stops the
        // previous stream before starting a new one, so repeated animation cycles never stack
        // sounds. The play arguments are left and right volume 1, priority 1, loop 0 (no repeat)
        // and rate 1. PAUSE keeps streamId, while STOP clears it so a later PAUSE or STOP does
        // nothing.
        switch (action) {
        case PLAY:
            int toStop = streamId;
            if (toStop != -1) {
                soundPool.stop(toStop);
            }
            streamId = soundPool.play(soundId, 1, 1, 1, 0, 1);
            break;
        case PAUSE:
            toStop = streamId;
            if (toStop != -1) {
                soundPool.pause(toStop);
            }
            break;
        case STOP:
            toStop = streamId;
            if (toStop != -1) {
                soundPool.stop(toStop);
                streamId = -1;
            }
            break;
        default:
            break;
        }
    }

    /**
     * The button's touches are handled in dispatchTouchEvent through its bounds, not through a
     * click listener.
     */
    private void addMenuButton() {
        menuButton = DisplayUtils.createBackButton(this);
        container.addView(menuButton);
    }

    /**
     * Synchronized on this. Both release actions need an existing rewardScreen and work even while
     * finishing. CREATE lazily adds a full-size transparent overlay to container and builds the
     * scene once. START shows the scene. PAUSE and UNPAUSE call rewardScreen directly, so they are
     * only valid after CREATE, which the REWARD phase guarantees. Unknown actions, and any
     * non-release action while finishing, return false.
     */
    private synchronized boolean controlRewardScreen(RewardScene.MediaAction action) {
        boolean handled = false;
        if (rewardScreen != null && action == RewardScene.MediaAction.STOP_AND_FULL_RELEASE) {
            rewardScreen.destroy();
            rewardScreen = null;
            return true;
        } else if (rewardScreen != null && action == RewardScene.MediaAction.STOP_AND_SOFT_RELEASE) {
            rewardScreen.stop();
            return true;
        } else if (!isFinishing()) {
            if (action == RewardScene.MediaAction.CREATE) {
                if (rewardScreen == null) {
                    if (overlayLayout == null) {
                        overlayLayout = new FrameLayout(this);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT);
                        params.gravity = Gravity.TOP | Gravity.LEFT;
                        overlayLayout.setLayoutParams(params);
                        // The overlay stays invisible while the scene is prepared; START raises
                        // the alpha to 1.
                        overlayLayout.setAlpha(0.0f);
                        container.addView(overlayLayout);
                    }
                    // The scene variant comes from levelConfig, and passing this as listener
                    // routes completion to onRewardFinished.
                    rewardScreen = RewardScene.createWithListener(levelConfig.getSceneVariant(),
                            overlayLayout, this);
                    rewardScreen.addCallback(this);
                    // From now on, dispatchTouchEvent lets a touch on the background resume a
                    // paused reward scene.
                    rewardSceneCreated.set(true);
                }
                handled = true;
            } else if (action == RewardScene.MediaAction.START) {
                // In the background START changes nothing but still reports the action as handled.
                // onReady later sends UNPAUSE while the phase is REWARD.
                if (!activityTracker.isPaused()) {
                    shakingView.setVisibility(View.GONE);
                    overlayLayout.setAlpha(1f);
                    rewardScreen.play();
                }
                handled = true;
            } else {
                switch (action) {
                case PAUSE:
                    rewardScreen.pause();
                    handled = true;
                    break;
                case UNPAUSE:
                    // A scene that reports isFinished is resumed, and any other scene is played.
                    if (rewardScreen.isFinished()) {
                        rewardScreen.resume();
                    } else {
                        rewardScreen.play();
                    }
                    handled = true;
                    break;
                default:
                    handled = false;
                }
            }
        }
        return handled;
    }

    private void goToMenu() {
        // The menu is opened by an intent action name with a slide transition. finish() removes
        // this screen, so the back stack does not return here.
        Intent intent = new Intent("com.calnedor.peekaboo.MenuView");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        finish();
    }

    /**
     * Public entry to the zoom out; it only runs the exit animation, and the phase change happens
     * when that animation ends.
     */
    public void reverseZoom() {
        startExitAnimation();
    }

    private void playDoorSound() {
        // The door sound's stream id is not stored, so playSound STOP never stops it.
        soundPool.play(doorSoundId, 1, 1, 1, 0, 1);
    }

    @Override
    public void onLoopEnded(GameCallbacks gameImage) {
    }

    // on touch decides to show zoom or return to menu
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Routes touch events by position before normal dispatch. With clickEnabled set (shaking
        // phase), a touch on the shaking view starts a zoom or the reward, and a touch on the menu
        // button leaves. Otherwise, a background touch resumes an existing reward scene, or, once
        // zoomTapEnabled is set, a touch on the zoom view or background zooms out. Each handler
        // clears its flag at once, so only the first event of a gesture acts; unmatched events go
        // to super.
        boolean uncaught = true;
        if (clickEnabled.get()) {
            if (DisplayUtils.isTouchInside(e, shakingView)) {
                onShakeTapped();
                uncaught = false;
            } else if (DisplayUtils.isTouchInside(e, menuButton)) {
                DisplayUtils.applyDarkTint(menuButton);
                goToMenu();
                uncaught = false;
            }
        }else{
            // The reward branch is checked first, so once the reward scene exists, background
            // touches no longer reach the zoom-tap branch.
            if (rewardSceneCreated.get() && DisplayUtils.isTouchInside(e, backgroundView)) {
                rewardScreen.resumeIfPaused();
                uncaught = false;
            } else if (zoomTapEnabled.get() && 
                    (DisplayUtils.isTouchInside(e, zoomView) || DisplayUtils.isTouchInside(e, backgroundView))) {
                onZoomTapped();
                uncaught = false;
            }
        }
        if (uncaught) {
            uncaught = super.dispatchTouchEvent(e);
        }
        return uncaught;
    }

    /** handle first touch during zoom */
    private void onZoomTapped() {
        // Cleared first so further events during the exit animation cannot start it again; onEnded
        // sets the flag for the next scene.
        zoomTapEnabled.set(false);
        reverseZoom();

    }

    /** handle first touch on shaking */
    private void onShakeTapped() {
        clickEnabled.set(false); // don't allow repeated shakes
        zoomTapEnabled.set(false);
        // rewardPending is set by the exit animation after the last scene, so the tap after that
        // scene goes to the reward. The phase is set before the work starts, so onPause and
        // onReady route to the right loop from the first moment.
        if(rewardPending){
            setPhase(GamePhase.REWARD);
            onShakeStopped();
        }else{
            setPhase(GamePhase.ZOOM);
            startZoomIn();
        }
    }

    /** show the doors and the zoom view, then zoom in */
    private void startZoomIn() {
        // The zoom view is registered with zoomThread here because loadNextScene removes the
        // previous one on every scene change after the first.
        if (getPhase() == GamePhase.ZOOM && zoomThread != null) {
            zoomThread.addObject(zoomView);
        }
        // The front background replaces the back one for the zoom; the exit animation restores
        // backgroundDrawable.
        DisplayUtils.setBackgroundDrawable(backgroundView, zoomBackgroundDrawable);
        leftDoor.setAlpha(1f);
        rightDoor.setAlpha(1f);
        zoomView.setAlpha(1f);
        shakingView.setVisibility(View.GONE);
        playDoorSound();
        // off we go
        controlGameThread(GameThread.ThreadState.PAUSE);
        // The shaking loop was just paused, and zoomThread only starts when this animation ends.
        startEnterAnimation();
    }

    /** hide the shaking view and start the reward screen */
    private void onShakeStopped() {
        // The shaking loop is shut down because REWARD never returns to shaking. START needs the
        // scene that CREATE built in the exit animation of the last scene.
        controlGameThread(GameThread.ThreadState.STOP_AND_SOFT_RELEASE);
        shakingView.setVisibility(View.GONE);
        controlRewardScreen(RewardScene.MediaAction.START);
    }

    private void startEnterAnimation() {
        // The enter animation is built once and reused for every zoom, since its values come only
        // from levelConfig. Pivots for the doors and background are set once here. The pivots of
        // zoomView, the clouds and the menu button are reapplied below on every call, because
        // loadNextScene may hand over a different zoomView.
        if (enterAnimation == null) {
            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) zoomView
                    .getLayoutParams();
            zoomView.setLayoutParams(params);

            DisplayUtils.setPivotFromPoint(pivotPoint, leftDoor);
            DisplayUtils.setPivotFromPoint(pivotPoint, rightDoor);
            DisplayUtils.setPivotFromPoint(pivotPoint, backgroundView);

            final float scale = levelConfig.getScale();
            // The animation duration in milliseconds is taken from getZoomInDuration().
            final int duration = levelConfig.getZoomInDuration();
            // move config
            final Point start = levelConfig.getLeftDoorStart();
            // Door points are in design units and are scaled to screen pixels, then multiplied by
            // the zoom scale so the door offset grows with the zoom. For example, a scaled x of
            // 100 px with scale 2 gives a translationX target of 200.
            final float startX = DisplayUtils.scaleWidth(start.x);
            final float startY = DisplayUtils.scaleHeight(start.y);

            final Point end = levelConfig.getRightDoorEnd();
            final float endX = DisplayUtils.scaleWidth(end.x);
            final float endY = DisplayUtils.scaleHeight(end.y);

            // All nine views share the same 1-to-scale holders, so they zoom together around
            // pivotPoint.
            PropertyValuesHolder startScaleX = PropertyValuesHolder.ofFloat("scaleX", 1, scale);
            PropertyValuesHolder startScaleY = PropertyValuesHolder.ofFloat("scaleY", 1, scale);

            // A PropertyValuesHolder with one value animates from the property's current value to
            // that value, so each door moves from wherever it is now.
            PropertyValuesHolder slideLeft = PropertyValuesHolder.ofFloat("translationX",
                    startX * scale);
            PropertyValuesHolder slideDown = PropertyValuesHolder.ofFloat("translationY", startY
                    * scale);

            PropertyValuesHolder slideRight = PropertyValuesHolder.ofFloat("translationX", endX
                    * scale);
            PropertyValuesHolder slideUp = PropertyValuesHolder.ofFloat("translationY", endY
                    * scale);

            enterAnimation = new AnimatorSet();
            // All animators are joined with with(), so they start together and run for the
            // duration set on the set.
            enterAnimation
                    .play(ObjectAnimator.ofPropertyValuesHolder(smallCloudLeft, startScaleX,
                            startScaleY)) //
                    .with(ObjectAnimator.ofPropertyValuesHolder(smallCloudRight, startScaleX,
                            startScaleY)) //
                    .with(ObjectAnimator
                            .ofPropertyValuesHolder(bigCloudLeft, startScaleX, startScaleY))//
                    .with(ObjectAnimator.ofPropertyValuesHolder(bigCloudRight, startScaleX,
                            startScaleY)) //
                    .with(ObjectAnimator
                            .ofPropertyValuesHolder(backgroundView, startScaleX, startScaleY))//
                    .with(ObjectAnimator.ofPropertyValuesHolder(zoomView, startScaleX, startScaleY))//
                    .with(ObjectAnimator.ofPropertyValuesHolder(leftDoor, startScaleX, startScaleY,
                            slideLeft, slideDown))//
                    .with(ObjectAnimator.ofPropertyValuesHolder(rightDoor, startScaleX, startScaleY,
                            slideRight, slideUp))//
                    .with(ObjectAnimator.ofPropertyValuesHolder(menuButton, startScaleX,
                            startScaleY));

            // Duration and interpolator set on the AnimatorSet apply to every child animator.
            enterAnimation.setInterpolator(new DecelerateInterpolator());
            enterAnimation.setDuration(duration);

            enterAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The follow-up is posted to uiHandler so the running flag and the zoom thread
                    // start run as a separate main-thread message after the animation callback
                    // returns.
                    if (!isFinishing()) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (zoomLock) {
                                    if (zoomView != null) {
                                        // Locked on zoomLock because loadNextScene replaces
                                        // zoomView under the same lock.
                                        zoomView.getCurrentModelInUse().setRunning(true);
                                    }
                                }
                                // In the background the zoom thread is left stopped; onReady
                                // sends UNPAUSE while the phase is ZOOM.
                                if (!activityTracker.isPaused()) {
                                    controlZoomThread(GameThread.ThreadState.START);
                                }
                                // Hardware layers are used only while the animation runs:
                                // onAnimationStart enables them and this clears them.
                                DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE, menuButton,
                                        smallCloudLeft, smallCloudRight, bigCloudLeft,
                                        bigCloudRight, leftDoor, rightDoor, backgroundView);
                            }
                        });
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (!isFinishing()) {
                        DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_HARDWARE, menuButton,
                                smallCloudLeft, smallCloudRight, bigCloudLeft, bigCloudRight,
                                leftDoor, rightDoor, backgroundView);
                    }
                }
            });
        }

        // The zoom view's translation is reset so each zoom starts from its laid-out position.
        zoomView.setTranslationX(0f);
        zoomView.setTranslationY(0f);

        DisplayUtils.setPivotFromViewPoint(pivotPoint, zoomView);
        DisplayUtils.setPivotFromViewPoint(pivotPoint, smallCloudLeft);
        DisplayUtils.setPivotFromViewPoint(pivotPoint, smallCloudRight);
        DisplayUtils.setPivotFromViewPoint(pivotPoint, bigCloudLeft);
        DisplayUtils.setPivotFromViewPoint(pivotPoint, bigCloudRight);
        DisplayUtils.setPivotFromPoint(pivotPoint, menuButton);
        enterAnimation.start();
    }

    /**
     * Runs once per drawn frame of gameThread, through onFrameDrawn.
     */
    private void updateClouds() {
        updateSmallClouds();
        updateBigClouds();
    }
    
    /**
     * Alternates two big clouds that drift left, with at most one change per frame because of the
     * else-if chain. A moving cloud whose x drops below bigCloudOffscreenX (minus its width) is
     * stopped and hidden. When a moving cloud's next x reaches bigCloudTargetX (half its width off
     * screen), the idle twin is placed at DisplayUtils.longerSide, made visible and set moving.
     * For example, with a width of 300, a cloud launches its twin at x -150 and stops at x below
     * -300.
     */
    private void updateBigClouds(){
        GameImageView toHide = null;
        if (bigCloudLeft.getCurrentModelInUse().isMoving() && bigCloudOffscreenX - bigCloudLeft.getX() > 0) {
            bigCloudLeft.getCurrentModelInUse().setMoving(false);
            toHide = bigCloudLeft;
        } else if (!bigCloudRight.getCurrentModelInUse().isMoving() && bigCloudTargetX - bigCloudLeft.getNextX() >= 0) {
            // launch right
            bigCloudRight.setNextX(DisplayUtils.longerSide);
            bigCloudRight.getCurrentModelInUse().setMoving(true);
            bigCloudRight.setAlpha(1f);
        } else if (bigCloudRight.getCurrentModelInUse().isMoving() && bigCloudOffscreenX - bigCloudRight.getX() > 0) {
            bigCloudRight.getCurrentModelInUse().setMoving(false);
            toHide = bigCloudRight;
        } else if (!bigCloudLeft.getCurrentModelInUse().isMoving() && bigCloudTargetX - bigCloudRight.getNextX() >= 0) {
            // launch left
            bigCloudLeft.setNextX(DisplayUtils.longerSide);
            bigCloudLeft.getCurrentModelInUse().setMoving(true);
            bigCloudLeft.setAlpha(1f);
        }
        // A stopped cloud stays where it halted and invisible until a launch branch moves it back
        // to longerSide and sets its alpha to 1.
        if (toHide != null) {
            toHide.setAlpha(0f);
        }
        
    }
    
    /**
     * Same alternation as updateBigClouds, using the small-cloud thresholds from setupSmallClouds.
     */
    private void updateSmallClouds(){
        GameImageView toHide = null;
        if (smallCloudLeft.getCurrentModelInUse().isMoving() && smallCloudOffscreenX - smallCloudLeft.getX() > 0) {
            smallCloudLeft.getCurrentModelInUse().setMoving(false);
            toHide = smallCloudLeft;
        } else if (!smallCloudRight.getCurrentModelInUse().isMoving() && smallCloudTargetX - smallCloudLeft.getNextX() >= 0) {
            // launch right
            smallCloudRight.setNextX(DisplayUtils.longerSide);
            smallCloudRight.getCurrentModelInUse().setMoving(true);
            smallCloudRight.setAlpha(1f);
        } else if (smallCloudRight.getCurrentModelInUse().isMoving() && smallCloudOffscreenX - smallCloudRight.getX() > 0) {
            smallCloudRight.getCurrentModelInUse().setMoving(false);
            toHide = smallCloudRight;
        } else if (!smallCloudLeft.getCurrentModelInUse().isMoving() && smallCloudTargetX - smallCloudRight.getNextX() >= 0) {
            // launch left
            smallCloudLeft.setNextX(DisplayUtils.longerSide);
            smallCloudLeft.getCurrentModelInUse().setMoving(true);
            smallCloudLeft.setAlpha(1f);
        }
        if (toHide != null) {
            toHide.setAlpha(0f);
        }
        
    }

    /** play the shaking sound when the shaking animation restarts */
    private void updateShakeSound() {
        // Plays the shake sound once per animation cycle, when a running model enters frame 0 from
        // another frame. For example, frames 5, 6, 0 trigger PLAY at 0 because lastShakeFrame is
        // 6. A second update still on frame 0 finds it equal to lastShakeFrame and plays nothing.
        AnimationModel model = shakingView.getCurrentModelInUse();
        int currentFrame = model.getCurrentFrame();
        if (model.isRunning() && currentFrame == 0
                && currentFrame != lastShakeFrame) {
            playSound(SoundAction.PLAY);
        }
        lastShakeFrame = currentFrame;
    }

    private void setupClouds(CategoryConfig config) {
        // A front cloud id of 0 skips both cloud setups, so the four cloud fields stay null.
        if (config.getFrontCloud() != 0) { // if level has clouds

            setupSmallClouds(config);
            setupBigClouds(config);
        }
    }
    
    /** load the sky and background images */
    private void setupSky(CategoryConfig config) {
        // The sky image is decoded with BitmapFactory directly, while the back background goes
        // through loadScaledBitmap. The latter is kept in backgroundDrawable so the exit animation
        // can restore it and onDestroy can recycle it.
        final int skyImage = config.getSkyImage();
        final int backBackground = config.getBackBackground();
        skyView = container.findViewById(R.id.game_sky);
        Bitmap skyBitmap = BitmapFactory.decodeResource(getResources(), skyImage);
        BitmapDrawable bitmap = new BitmapDrawable(getResources(), skyBitmap);
        DisplayUtils.setBackgroundDrawable(skyView, bitmap);

        backgroundView = container.findViewById(R.id.game_background);
        backgroundDrawable = DisplayUtils.loadScaledBitmap(getResources(),
                backBackground);
        DisplayUtils.setBackgroundDrawable(backgroundView, backgroundDrawable);
    }

    /** main animation for shaking and peeking image */
    private void setupShakingView(CategoryConfig config) {
        // The front size and peek position are design units converted to pixels. The peek position
        // becomes the top-left margins of the shaking view.
        Point frontPosition = config.getFrontSize();
        int width = DisplayUtils.toScaledWidth(frontPosition.x);
        int height = DisplayUtils.toScaledHeight(frontPosition.y);
        Point peekPosition = config.getPeekPosition();
        int peekX = (int) DisplayUtils.scaleWidth(peekPosition.x);
        int peekY = (int) DisplayUtils.scaleHeight(peekPosition.y);
        ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.LEFT
                | Gravity.TOP);
        params.setMargins(peekX, peekY, 0, 0);

        AnimationModel model = config.buildAnimation();
        model.load(getResources());
        shakingView = container.findViewById(R.id.game_shaking);
        shakingView.setModels(model);
        shakingView.setLayoutParams(params);
        // The shake sound's id is stored for playSound. The pool must exist before this runs,
        // which onCreate ensures.
        soundId = soundPool.load(this, config.getShakeSound(), 1);
        // Registered with the game thread so its frames advance there and onFrameUpdated can track
        // them.
        gameThread.addObject(shakingView);
    }

    private void setupBigClouds(CategoryConfig config) {
        // The height is fixed at 138 design units, and the width follows from the cloud image's
        // proportions at that height. Speed 0.8 and angle 180.0 go to both models. Only the left
        // model starts moving, at design position (708, 100). The right cloud is parked invisible
        // at longerSide until updateBigClouds launches it.
        int bigCloudHeight = DisplayUtils.toScaledHeight(138);
        int bigCloudWidth = DisplayUtils.scaledWidthFromResource(getResources(), bigCloudHeight,
                config.getBackCloud());
        float bigCloudSpeed = 0.8F;
        double bigCloudAngle = 180.0;
        AnimationModel flying = new AnimationModel();
        bigCloudLeft = container.findViewById(R.id.game_cloud_big_1);
        bigCloudLeft.setModels(flying);
        flying.setMoving(true);
        flying.setSpeedAndAngle(bigCloudSpeed, bigCloudAngle);
        BitmapDrawable bigCloudDrawable = DisplayUtils.loadScaledBitmap(getResources(),
                config.getBackCloud());
        int bigCloudX = (int) DisplayUtils.scaleWidth(708);
        int bigCloudY = (int) DisplayUtils.scaleHeight(100);
        // With a width w, the offscreen limit is -w and the launch point bigCloudTargetX is -w /
        // 2. For example, w = 300 gives -300 and -150.
        bigCloudOffscreenX = -bigCloudWidth;
        FrameLayout.LayoutParams bigCloudLeftParams = new FrameLayout.LayoutParams(bigCloudWidth,
                bigCloudHeight, Gravity.LEFT | Gravity.TOP);
        bigCloudLeft.setX(bigCloudX);
        bigCloudLeft.setY(bigCloudY);
        bigCloudLeft.setLayoutParams(bigCloudLeftParams);
        DisplayUtils.setBackgroundDrawable(bigCloudLeft, bigCloudDrawable);
        gameThread.addObject(bigCloudLeft);
        bigCloudTargetX = bigCloudOffscreenX + bigCloudWidth / 2.0F;

        AnimationModel flying2 = new AnimationModel();
        flying2.setSpeedAndAngle(bigCloudSpeed, bigCloudAngle);
        bigCloudRight = container.findViewById(R.id.game_cloud_big_2);
        bigCloudRight.setModels(flying2);
        FrameLayout.LayoutParams bigCloudRightParams = new FrameLayout.LayoutParams(bigCloudWidth,
                bigCloudHeight, Gravity.LEFT | Gravity.TOP);
        bigCloudRight.setLayoutParams(bigCloudRightParams);
        DisplayUtils.setBackgroundDrawable(bigCloudRight, bigCloudDrawable);
        bigCloudRight.setX(DisplayUtils.longerSide);
        bigCloudRight.setY(bigCloudY);
        bigCloudRight.setAlpha(0f);
        gameThread.addObject(bigCloudRight);
    }
    private void setupSmallClouds(CategoryConfig config) {
        // Same layout as setupBigClouds with a height of 103 design units. Both small clouds share
        // smallCloudDrawable.
        int smallCloudHeight = DisplayUtils.toScaledHeight(103);
        int smallCloudWidth = DisplayUtils.scaledWidthFromResource(getResources(), smallCloudHeight,
                config.getFrontCloud());
        float smallCloudSpeed = 0.8F;
        double smallCloudAngle = 180.0;
        // The left small cloud starts at design position (120, 20). The right one waits invisible
        // at longerSide at the same height.
        float smallCloudX = DisplayUtils.scaleWidth(120);
        float smallCloudY = DisplayUtils.scaleHeight(20);
        AnimationModel flying = new AnimationModel();
        flying.setMoving(true);
        flying.setSpeedAndAngle(smallCloudSpeed, smallCloudAngle);
        smallCloudLeft = container.findViewById(R.id.game_cloud_small_1);
        smallCloudLeft.setModels(flying);
        BitmapDrawable smallCloudDrawable = DisplayUtils.loadScaledBitmap(getResources(),
                config.getFrontCloud());
        smallCloudOffscreenX = -smallCloudWidth;
        FrameLayout.LayoutParams smallCloudLeftParams = new FrameLayout.LayoutParams(smallCloudWidth,
                smallCloudHeight, Gravity.LEFT | Gravity.TOP);
        smallCloudLeft.setLayoutParams(smallCloudLeftParams);
        DisplayUtils.setBackgroundDrawable(smallCloudLeft, smallCloudDrawable);
        smallCloudLeft.setX(smallCloudX);
        smallCloudLeft.setY(smallCloudY);
        gameThread.addObject(smallCloudLeft);
        // The same rule as for the big clouds: for a width w the twin launches at -w / 2.
        smallCloudTargetX = smallCloudOffscreenX + smallCloudWidth / 2.0F;

        AnimationModel flying2 = new AnimationModel();
        flying2.setSpeedAndAngle(smallCloudSpeed, smallCloudAngle);
        smallCloudRight = container.findViewById(R.id.game_cloud_small_2);
        smallCloudRight.setModels(flying2);
        FrameLayout.LayoutParams smallCloudRightParams = new FrameLayout.LayoutParams(smallCloudWidth,
                smallCloudHeight, Gravity.LEFT | Gravity.TOP);
        smallCloudRight.setLayoutParams(smallCloudRightParams);
        DisplayUtils.setBackgroundDrawable(smallCloudRight, smallCloudDrawable);
        smallCloudRight.setX(DisplayUtils.longerSide);
        smallCloudRight.setY(smallCloudY);
        smallCloudRight.setAlpha(0f);
        gameThread.addObject(smallCloudRight);
    }

    private void startExitAnimation() {
        // The zoom view's pivot is reapplied on each exit because zoomView may have been replaced
        // since the enter animation was built.
        DisplayUtils.setPivotFromPoint(pivotPoint, zoomView);
        if (exitAnimation == null) {
            // The duration in milliseconds is taken from getZoomOutDuration(). The animation is built
            // once and reused.
            int duration = levelConfig.getZoomOutDuration();
            // The exit animation scales every view from scale back to 1. The left door slides to
            // the translation from getLeftDoorEnd and the right door to that from
            // getRightDoorStart. These targets are not multiplied by scale, because the doors end
            // at scale 1.
            final float scale = levelConfig.getScale();
            final Point end = levelConfig.getRightDoorStart();
            final float endX = DisplayUtils.scaleWidth(end.x);
            final float endY = DisplayUtils.scaleHeight(end.y);

            final Point start = levelConfig.getLeftDoorEnd();
            final float startX = DisplayUtils.scaleWidth(start.x);
            final float startY = DisplayUtils.scaleHeight(start.y);

            PropertyValuesHolder startScaleX = PropertyValuesHolder.ofFloat("scaleX", scale, 1);
            PropertyValuesHolder startScaleY = PropertyValuesHolder.ofFloat("scaleY", scale, 1);

            PropertyValuesHolder endScaleX = PropertyValuesHolder.ofFloat("scaleX", scale, 1);
            PropertyValuesHolder endScaleY = PropertyValuesHolder.ofFloat("scaleY", scale, 1);

            PropertyValuesHolder slideLeft = PropertyValuesHolder.ofFloat("translationX", startX);
            PropertyValuesHolder slideDown = PropertyValuesHolder.ofFloat("translationY", startY);

            PropertyValuesHolder slideRight = PropertyValuesHolder.ofFloat("translationX", endX);
            PropertyValuesHolder slideUp = PropertyValuesHolder.ofFloat("translationY", endY);

            exitAnimation = new AnimatorSet();
            exitAnimation
                    .play(ObjectAnimator.ofPropertyValuesHolder(smallCloudLeft, startScaleX,
                            startScaleY)) //
                    .with(ObjectAnimator.ofPropertyValuesHolder(smallCloudRight, startScaleX,
                            startScaleY)) //
                    .with(ObjectAnimator.ofPropertyValuesHolder(bigCloudLeft, startScaleX,
                            startScaleY)) //
                    .with(ObjectAnimator.ofPropertyValuesHolder(bigCloudRight, startScaleX,
                            startScaleY)) //
                    .with(ObjectAnimator
                            .ofPropertyValuesHolder(backgroundView, startScaleX, startScaleY))//
                    .with(ObjectAnimator.ofPropertyValuesHolder(zoomView, endScaleX, endScaleY)) //
                    .with(ObjectAnimator.ofPropertyValuesHolder(leftDoor, startScaleX, startScaleY,
                            slideLeft, slideDown))//
                    .with(ObjectAnimator.ofPropertyValuesHolder(rightDoor, startScaleX, startScaleY,
                            slideRight, slideUp))//
                    .with(ObjectAnimator.ofPropertyValuesHolder(menuButton, startScaleX,
                            startScaleY));

            exitAnimation.setInterpolator(new DecelerateInterpolator());

            exitAnimation.setDuration(duration);

            exitAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // While not finishing, the zoom layout is undone: back background, visible
                    // shaking view, and hidden doors and zoom view.
                    if (!isFinishing()) {
                        DisplayUtils.setBackgroundDrawable(backgroundView, backgroundDrawable);
                        shakingView.setVisibility(View.VISIBLE);
                        leftDoor.setAlpha(0f);
                        rightDoor.setAlpha(0f);
                        zoomView.setAlpha(0f);

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The phase returns to SHAKING and zoomThread pauses. After the
                                // last scene of the cycle, the zoom thread and view are released
                                // for good and the reward scene is created. rewardPending then
                                // sends the next shaking tap to the reward; otherwise the next
                                // scene is loaded. Shaking taps are turned back on only by
                                // onLoaded, not here.
                                setPhase(GamePhase.SHAKING);
                                controlZoomThread(GameThread.ThreadState.PAUSE);
                                if (levelSelector.isLast()) {
                                    controlZoomThread(GameThread.ThreadState.STOP_AND_FULL_RELEASE);
                                    controlRewardScreen(RewardScene.MediaAction.CREATE);
                                    rewardPending = true;
                                } else {
                                    loadNextScene();
                                }
                                // The shaking thread only resumes when the activity is in the
                                // foreground; otherwise onReady starts it later.
                                controlGameThread(GameThread.ThreadState.UNPAUSE);

                            }
                        });
                        DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE, menuButton,
                                smallCloudLeft, smallCloudRight, bigCloudLeft, bigCloudRight,
                                leftDoor, rightDoor, backgroundView);
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (!isFinishing()) {
                        DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_HARDWARE, menuButton,
                                smallCloudLeft, smallCloudRight, bigCloudLeft, bigCloudRight,
                                leftDoor, rightDoor, backgroundView);
                    }
                }
            });
        }
        exitAnimation.start();
    }

    /**
     * Locks this and then zoomLock, in that order. On the first call it builds the doors; later
     * calls remove the old zoomView from zoomThread, and startZoomIn adds the new one. The next
     * index from levelSelector is passed with the old view and the zoom scale to
     * GameImageFactory.createAnimal. The result becomes zoomView and is started with this as
     * callback. Nothing happens while finishing.
     */
    private synchronized void loadNextScene() {
        synchronized (zoomLock) {
            if (!isFinishing()) {
                if (firstLoad) {
                    setupDoors();
                    firstLoad = false;
                } else {
                    zoomThread.removeObject(zoomView);
                }
                int next = levelSelector.next();
                // The locale is reapplied before the scene is created, presumably so that text
                // built for the new scene uses it.
                DisplayUtils.applyLocale(this);
                final float scale = levelConfig.getScale();
                // zoomView is reassigned from the factory result. The listener registration lets
                // onEnded enable zoom taps for the new view.
                zoomView =  GameImageFactory.createAnimal(next, zoomView,
                    scale);
                zoomView.addListener(this);
                zoomView.startWithCallback(this);
              
            }
        }
    }

    private void setupDoors() {
        // Runs only while enterAnimation is null; loadNextScene calls it just once through
        // firstLoad. The zoom view is taken from the layout, and zoomBackgroundDrawable is loaded
        // if missing. Both doors are sized and placed from levelConfig, and the door sound is
        // loaded.
        if (enterAnimation == null) {
            if (zoomView == null) {
                zoomView = container.findViewById(R.id.game_zoom_animation);
                // The flag is cleared in a posted message, so it runs after the current
                // main-thread work.
                new Handler().post(new Runnable(){
                    @Override
                    public void run() {
                        zoomTapEnabled.set(false);
                    }   
                });
            }

            if (zoomBackgroundDrawable == null) {
                int backdrop = levelConfig.getFrontBackground();
                zoomBackgroundDrawable = DisplayUtils.loadScaledBitmap(getResources(), backdrop);
            }
            // The zoom view stays hidden until startZoomIn sets its alpha to 1.
            zoomView.setAlpha(0f);

            levelConfig.getScale();
            levelConfig.getZoomInDuration();
            // door animation config
            Point leftDoorPivot = levelConfig.getLeftDoorSize();
            // The size's x is the door's width and its y the height.
            int leftDoorPivotHeight = DisplayUtils.toScaledHeight(leftDoorPivot.y);
            int leftDoorPivotWidth = DisplayUtils.toScaledWidth(leftDoorPivot.x);

            // The left door rests at its end point and the right door at its start point, both
            // converted from design units to pixels.
            final Point leftDoorEnd = levelConfig.getLeftDoorEnd();
            final float leftDoorEndX = DisplayUtils.scaleWidth(leftDoorEnd.x);
            final float leftDoorEndY = DisplayUtils.scaleHeight(leftDoorEnd.y);

            leftDoor = container.findViewById(R.id.game_left_door);
            BitmapDrawable drawable = DisplayUtils.loadScaledBitmap(getResources(),
                    levelConfig.getLeftDoorImage());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(leftDoorPivotWidth,
                    leftDoorPivotHeight, Gravity.LEFT | Gravity.TOP);
            DisplayUtils.setBackgroundDrawable(leftDoor, drawable);
            leftDoor.setLayoutParams(params);
            // Both doors start at their closed positions and stay invisible until startZoomIn.
            leftDoor.setX(leftDoorEndX);
            leftDoor.setY(leftDoorEndY);
            leftDoor.setAlpha(0f);


            Point rightDoorPivot = levelConfig.getRightDoorSize();
            int rightDoorPivotHeight = DisplayUtils.toScaledHeight(rightDoorPivot.y);
            int rightDoorPivotWidth = DisplayUtils.toScaledWidth(rightDoorPivot.x);

            final Point rightDoorStart = levelConfig.getRightDoorStart();
            final float rightDoorStartX = DisplayUtils.scaleWidth(rightDoorStart.x);
            final float rightDoorStartY = DisplayUtils.scaleHeight(rightDoorStart.y);

            rightDoor = container.findViewById(R.id.game_right_door);
            params = new FrameLayout.LayoutParams(rightDoorPivotWidth, rightDoorPivotHeight,
                    Gravity.LEFT | Gravity.TOP);
            drawable = DisplayUtils.loadScaledBitmap(getResources(), levelConfig.getRightDoorImage());

            DisplayUtils.setBackgroundDrawable(rightDoor, drawable);
            rightDoor.setLayoutParams(params);
            rightDoor.setX(rightDoorStartX);
            rightDoor.setY(rightDoorStartY);
            rightDoor.setAlpha(0f);
            // Played by playDoorSound when the zoom starts.
            doorSoundId = soundPool.load(this, levelConfig.getDoorSound(), 1);

        }

    }

    /**
     * The commands accepted by playSound for the single shake stream.
     */
    private enum SoundAction {
        PLAY, STOP, PAUSE
    }

    /**
     * SHAKING lasts until a tap. ZOOM covers the zoom in, the scene and the zoom out. REWARD
     * starts at the tap after the last scene and never returns. onPause and onReady read it to
     * pick which of gameThread, zoomThread or the reward scene to pause or resume.
     */
    private enum GamePhase {
        SHAKING, ZOOM, REWARD
    }

    @Override
    public void onTick(GameCallbacks gameImage) {

    }

    @Override
    public void onPaused(GameCallbacks gameImage) {

    }

    /**
     * Zoom-out taps are enabled only when the current zoomView finishes an animation change; other
     * images and other kinds of change are ignored.
     */
    @Override
    public void onEnded(GameCallbacks gameImage, int modelIndex, GameImageView.ChangeKind kind) {
        if(kind == GameImageView.ChangeKind.ANIMATION && gameImage == zoomView){
            zoomTapEnabled.set(true);
        }
    }

    @Override
    public void onStopped(GameCallbacks gameImage) {

    }

    /**
     * Stops the repeating immersive timer from startImmersiveTimer and drops the references;
     * calling it again does nothing because timer is then null.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            hideSystemUiRunnable = null;
        }
    }

    @Override
    public void onResumed(GameCallbacks gameImage) {

    }

    @Override
    public void onDrawn(GameCallbacks gameImage) {

    }

    /**
     * The scene order; next() gives the index for loadNextScene, and isLast() decides when the
     * reward follows.
     */
    private CategoryViewForest.ShuffledCycle levelSelector;
    /**
     * True until the first loadNextScene has built the doors.
     */
    private boolean firstLoad;
    // guards the zoom view and the zoom thread
    private Object zoomLock;
    /**
     * The figure position scaled to pixels; it is the zoom centre used for every pivot.
     */
    private Point pivotPoint;
    private GameImageView smallCloudLeft;
    /**
     * The small-cloud twin launches when a cloud's next x reaches this value.
     */
    private float smallCloudTargetX;
    private GameImageView bigCloudLeft;
    private ImageView skyView;
    private FrameLayout container;
    private GameImageView shakingView;
    private ImageButton menuButton;
    private BitmapDrawable backgroundDrawable;
    private BitmapDrawable zoomBackgroundDrawable;
    /**
     * The deck built from the category passed in the intent; it supplies images, sounds,
     * positions, scale and durations.
     */
    private CategoryConfig levelConfig;
    /**
     * Created by the first CREATE and added to container; transparent until START.
     */
    private FrameLayout overlayLayout;
    private RewardScene rewardScreen;
    /**
     * Written and read only through setPhase and getPhase under phaseLock, except in onCreate.
     */
    private GamePhase phase;
    private Object phaseLock;
    /**
     * Set by CREATE; lets background touches resume a paused reward scene.
     */
    private AtomicBoolean rewardSceneCreated = new AtomicBoolean(false);
    /**
     * Gates shaking and menu taps; false from onCreate until onLoaded, and cleared by the first
     * shaking tap.
     */
    private AtomicBoolean clickEnabled;
    /**
     * Gates zoom-out taps; set by onEnded for the current zoomView and cleared by onZoomTapped.
     */
    private AtomicBoolean zoomTapEnabled;
    // current stream and sound id for shaking sound
    private int streamId;
    private int soundId;
    // door sound
    private int doorSoundId;
    // last seen frame of shaking animation
    private int lastShakeFrame;
    // set once the last scene was shown, the next tap shows the reward screen
    private boolean rewardPending;
    /**
     * Set to null by a full release in controlGameThread.
     */
    private GameThread gameThread;
    /**
     * Created in onCreate on the main thread; work from loop threads and animation ends is posted
     * through it.
     */
    private Handler uiHandler;
    private ImageView backgroundView;
    /**
     * Minus the small cloud width; a moving cloud left of this is stopped and hidden.
     */
    private int smallCloudOffscreenX;
    private SoundPool soundPool;
    // animation that zooms out on tap and resets
    private AnimatorSet exitAnimation;
    private GameImageView zoomView;
    /**
     * Built once by startEnterAnimation; also used in setupDoors to decide whether the doors still
     * need building.
     */
    private AnimatorSet enterAnimation;

    private ImageView rightDoor;
    private ImageView leftDoor;
    /**
     * Repeats the immersive system UI hiding; cancelled in onDestroy.
     */
    private Timer timer;
    /**
     * Main-thread handler that receives the timer's posts.
     */
    private Handler handler;
    /**
     * Set to null by a full release in controlZoomThread.
     */
    private GameThread zoomThread;
    private Runnable hideSystemUiRunnable;
    /**
     * Started when the user leaves and checked in onReady to decide on an app restart.
     */
    private IdleTimer idleTimer;
    /**
     * Receives the lifecycle and focus events and calls onReady; isPaused gates starting loops and
     * the reward.
     */
    private ActivityStateTracker activityTracker;
    /**
     * Minus the big cloud width; a moving cloud left of this is stopped and hidden.
     */
    private int bigCloudOffscreenX;
    private float bigCloudTargetX;
    private GameImageView bigCloudRight;
    private GameImageView smallCloudRight;

    /**
     * Reads the category name stored under Category.getPreferenceKey() in the launching intent's
     * extras and converts it with Category.valueOf. Category.FARM is used when the lookup gives
     * null.
     */
    private Category readLevelType() {
        final Bundle extras = getIntent().getExtras();
        final String string = extras.getString(Category.getPreferenceKey());
        final Category result = Category.valueOf(string);
    
        return(result == null)?Category.FARM:result;
    }

    /**
     * The phase is set from touch handlers and posted runnables and read by onPause and onReady,
     * so both access paths lock phaseLock.
     */
    private void setPhase(GamePhase newPhase) {
        synchronized (phaseLock) {
            phase = newPhase;
        }
    }

    private GamePhase getPhase() {
        synchronized (phaseLock) {
            return phase;
        }
    }

    /**
     * Only the current reward scene reporting done sends the user to the menu.
     */
    @Override
    public void onRewardFinished(RewardScene rewardScene, boolean done) {
        if (rewardScene == rewardScreen && done) {
            goToMenu();
        }
    }

    /**
     * The back key is ignored; the menu button and a finished reward are the in-screen ways out.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fields are initialised before the setup methods that use them. soundPool and gameThread
        // must exist before setupSkyClouds and setupShakingView register views and load sounds.
        // pivotPoint and levelSelector must exist before any animation or scene load. Neither loop
        // is started here; onReady sends START or UNPAUSE. loadNextScene is posted so it runs on
        // the main thread after onCreate returns.
        super.onCreate(savedInstanceState);
        DisplayUtils.killProcessIfAllowed();
        idleTimer = new IdleTimer();
        setContentView(R.layout.game_category_view_garage);
        activityTracker = new ActivityStateTracker(this);
        startImmersiveTimer();

        container = findViewById(R.id.container);
        phase = GamePhase.SHAKING;
        phaseLock = new Object();
        streamId = -1;
        soundPool = DisplayUtils.createSoundPool(4);
        final CategoryConfig config = readLevelType().createDeck();
        lastShakeFrame = -1;
        firstLoad = true;
        zoomLock = new Object();
        gameThread = new GameThread(this, 400);
        zoomThread = new GameThread(this);
        // Touches stay ignored until onLoaded and onEnded enable them.
        clickEnabled = new AtomicBoolean(false);
        zoomTapEnabled = new AtomicBoolean(false);
        levelConfig = config;
        pivotPoint = DisplayUtils.scalePoint(config.getFigurePosition());
        levelSelector = new CategoryViewForest.ShuffledCycle(
                config.getFrameOrder());

        setupSky(config);
        setupClouds(config);
        setupShakingView(config);
        addMenuButton();
        rewardPending = false;
        uiHandler = new Handler();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                loadNextScene();
            }
        });
    }

    /**
     * Release order matters. Hardware layers are dropped, then the zoom thread and view and the
     * reward scene are fully released. Backgrounds are detached from their views before their
     * bitmaps are recycled, so no view keeps drawing a recycled bitmap. Each right cloud shares
     * its drawable with its left twin, so it is only detached, and the bitmap is released once
     * through the left view. The shaking loop and the sound pool are released last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelTimer();
        DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE, menuButton, //
                smallCloudLeft, smallCloudRight, bigCloudLeft, bigCloudRight, //
                leftDoor, rightDoor, backgroundView);
        if (zoomThread != null) {
            controlZoomThread(GameThread.ThreadState.STOP_AND_FULL_RELEASE);
        }
        if (rewardScreen != null) {
            controlRewardScreen(RewardScene.MediaAction.STOP_AND_FULL_RELEASE);
        }
        DisplayUtils.clearTint(menuButton);
        if (backgroundDrawable != null) {
            DisplayUtils.setBackgroundDrawable(backgroundView, null);
            backgroundDrawable.getBitmap().recycle();
            backgroundDrawable = null;
            backgroundView = null;
            if (zoomBackgroundDrawable != null) {
                zoomBackgroundDrawable.getBitmap().recycle();
                zoomBackgroundDrawable = null;
            }
        }
        if (skyView != null) {
            DisplayUtils.recycleForeground(skyView);
            skyView = null;
        }
        if (smallCloudLeft != null) {
            DisplayUtils.setBackgroundDrawable(smallCloudRight, null);
            smallCloudRight = null;
            DisplayUtils.recycleForeground(smallCloudLeft);
            smallCloudLeft = null;
        }
        if (bigCloudLeft != null) {
            DisplayUtils.setBackgroundDrawable(bigCloudRight, null);
            bigCloudRight = null;
            DisplayUtils.recycleForeground(bigCloudLeft);
            bigCloudLeft = null;
        }
        if (leftDoor != null) {
            DisplayUtils.recycleForeground(leftDoor);
            leftDoor = null;
        }
        if (rightDoor != null) {
            DisplayUtils.recycleForeground(rightDoor);
            rightDoor = null;
        }
        // The shaking loop is fully released after the views, and gameThread becomes null, so
        // later loop-control calls do nothing.
        controlGameThread(GameThread.ThreadState.STOP_AND_FULL_RELEASE);
        soundPool.release();
        soundPool = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The tracker hears every pause first, whichever branch follows.
        activityTracker.notifyEvent(ActivityStateTracker.LifecycleEvent.pause);

        final GameThread.ThreadState action;
        // While finishing, every active part gets a soft release: zoom thread and view, reward
        // scene, then the shaking loop. Otherwise only the part for the current phase is paused.
        // The early returns for REWARD and ZOOM skip the shaking loop, which is already shut down
        // or paused in those phases.
        if (isFinishing()) {
            if (zoomThread != null) {
                controlZoomThread(GameThread.ThreadState.STOP_AND_SOFT_RELEASE);
                if (zoomView != null) {
                    zoomView.softRelease();
                }
            }
            if (rewardScreen != null) {
                controlRewardScreen(RewardScene.MediaAction.STOP_AND_SOFT_RELEASE);
            }
            action = GameThread.ThreadState.STOP_AND_SOFT_RELEASE;
        } else {
            GamePhase phase = getPhase();
            if (phase == GamePhase.REWARD) {
                controlRewardScreen(RewardScene.MediaAction.PAUSE);
                return;
            } else if (phase == GamePhase.ZOOM) {
                controlZoomThread(GameThread.ThreadState.PAUSE);
                return;
            }
            action = GameThread.ThreadState.PAUSE;
        }
        controlGameThread(action);
    }

    @Override
    protected void onResume() {
        // Resuming the game happens in onReady, which the tracker calls after this event.
        super.onResume();
        activityTracker.notifyEvent(ActivityStateTracker.LifecycleEvent.onresume_running);
    }

    @Override
    protected void onUserLeaveHint() {
        // The idle timer starts when the user leaves without finishing, and onReady restarts the
        // app if it has expired; a finishing activity resets it instead.
        super.onUserLeaveHint();
        if (!isFinishing()) {
            idleTimer.start();
        } else {
            idleTimer.reset();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ActivityStateTracker.LifecycleEvent action;
        // Focus changes go to the tracker, which combines them with the resume event before
        // calling onReady.
        if (hasFocus) {
            action = ActivityStateTracker.LifecycleEvent.onWindowFocusChangedFocused;
        } else {
            action = ActivityStateTracker.LifecycleEvent.onWindowFocusChangedNotFocused;
        }
        activityTracker.notifyEvent(action);
    }

    @Override
    public void onReady() {

        // Called by ActivityStateTracker when the activity is fully back. If idleTimer has
        // expired, the whole app is restarted instead of resuming.
        boolean idleExpired = idleTimer.isExpired();

        // Otherwise the part matching the phase resumes. The reward scene is unpaused in REWARD
        // and zoomThread in ZOOM, while the shaking loop gets START, whose first call starts the
        // thread. Then the locale is reapplied, the idle timer reset, the system UI hidden and the
        // orientation locked.
        if (idleExpired) {
            DisplayUtils.restartApp(this);
        } else {
            GamePhase gamePhase = getPhase();
            if (gamePhase == GamePhase.REWARD) {
                controlRewardScreen(RewardScene.MediaAction.UNPAUSE);
            } else if (gamePhase == GamePhase.ZOOM) {
                controlZoomThread(GameThread.ThreadState.UNPAUSE);
            } else {
                controlGameThread(GameThread.ThreadState.START);
            }
            DisplayUtils.applyLocale(this);
            idleTimer.reset();
            DisplayUtils.hideSystemUi(getWindow());
            lockOrientation();
        }
    }

    @TargetApi(9)
    private void lockOrientation() {
        // The orientation value comes from DisplayUtils.screenOrientation.
        setRequestedOrientation(DisplayUtils.screenOrientation);
    }

    @TargetApi(19)
    private void startImmersiveTimer() {
        // The handler is created on the main thread because this is called from onCreate, so the
        // hiding runs there even though the Timer thread posts it.
        if (handler == null) {
            handler = new Handler();
        }
        hideSystemUiRunnable = new Runnable() {
            @Override
            public void run() {
                DisplayUtils.hideSystemUi(getWindow());
            }
        };
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {

                // Any pending hide is removed before posting, so at most one is queued no matter
                // how far the main thread falls behind.
                handler.removeCallbacks(hideSystemUiRunnable);
                handler.postDelayed(hideSystemUiRunnable, 0);
            }
        };
        // The first run comes after 5 * 1000 = 5000 ms, then every 5000 ms until cancelTimer.
        timer.scheduleAtFixedRate(timerTask, 5 * 1000, 5 * 1000);
    }

}
