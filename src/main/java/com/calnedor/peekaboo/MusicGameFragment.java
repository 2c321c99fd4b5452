/*
 * Builds a music stage scene: a background, two doors, a full-screen cutout cover and a stage
 * image, all sized and placed from a CategoryConfig through DisplayUtils scaling. Choosing an item
 * in showZoomItem lays out the spotlight, builds the open animator once per view and swaps in a
 * new zoomView from GameImageFactory. startZoom sets the ZOOM phase, hands zoomView to the game
 * thread and plays the open animator, whose end starts or wakes that thread. startZoomOutAnimation
 * plays the reverse, then a posted step hides the zoom view, shows the stage image, returns to
 * SHAKING and pauses the thread. phaseLock guards the phase, and threadLock guards thread commands
 * and zoomView swaps; lifecycle callbacks pause, resume or release the thread depending on the
 * phase and on whether an activity is attached.
 */
package com.calnedor.peekaboo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.animation.Category;
import app.animation.GameCallbacks;
import app.animation.LanguageListener;
import app.animation.ToggleListener;

/**
 * Serves as the listener for the lifecycle tracker, the zoom view and the game thread. The
 * callbacks below with empty bodies do nothing in this scene.
 */
public class MusicGameFragment extends SceneFragment implements
        ActivityStateTracker.LifecycleListener,
        LanguageListener,
        ImageEventListener,
        ToggleListener {

    /**
     * Created in onCreateView and released and nulled in onDestroyView.
     */
    private SoundPool soundPool;

    /**
     * SHAKING holds while the stage image is showing, and ZOOM runs from startZoom until the close
     * animator's posted step.
     */
    private enum StagePhase {SHAKING, ZOOM, REWARD};

    private Object phaseLock;
    /**
     * Read by onPause and onReady to decide whether the game thread should be paused or resumed;
     * every read and write goes through phaseLock.
     */
    private StagePhase phase;

    /**
     * Created in onCreateView but not started. It is set to null only by a full release in
     * sendLoopCommand, so every use checks it for null first.
     */
    private GameThread gameThread;

    private FrameLayout rootContainer;

    /**
     * Created in addStageImage. It is hidden during the zoom and shown again when the close
     * animation finishes.
     */
    private ImageView stageImage;
    private ImageView leftDoor;
    private ImageView rightDoor;
    private ImageView topCoverDoor;
    private ImageView backgroundView;

    /**
     * Its bitmap is recycled in onDestroyView.
     */
    private BitmapDrawable backgroundDrawable;

    private ImageView spotlightView;
    private BitmapDrawable musicSpotlightDrawable;

    /**
     * First found by id in createOpenAnimator. Each showZoomItem then replaces it with the view
     * returned by GameImageFactory.createAnimal, which receives the previous one.
     */
    private GameImageView zoomView;

    /**
     * The scaled figure point, used as the pivot for every view that zooms, so they all scale
     * around the same spot.
     */
    private Point figurePosition;

    /**
     * Looked up in createOpenAnimator and given the shared pivot in startZoom, but not animated
     * here.
     */
    private FrameLayout rewardContainer;
    /**
     * True until the first showZoomItem after onCreateView. It decides whether that call builds
     * the open animator or removes the old zoomView from the game thread.
     */
    private boolean firstOpen;
    /**
     * This lock guards gameThread commands and swaps of zoomView.
     */
    private Object threadLock;

    /**
     * Cached because the open and close animators read the door points and the scale from it
     * later.
     */
    private CategoryConfig sceneConfig;

    private Handler handler;

    /**
     * Gets resume and pause events; the open animator's end checks isPaused before starting the
     * thread.
     */
    private ActivityStateTracker lifecycleTracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.game_category_view_music, container, false);

        // The tracker receives this fragment, which implements its LifecycleListener.
        lifecycleTracker = new ActivityStateTracker(this);

        //get the screen layout for this category
        this.rootContainer = view.findViewById(R.id.container);

        // Starting in SHAKING means onPause and onReady leave the thread alone until startZoom
        // runs.
        this.phase = StagePhase.SHAKING;
        this.phaseLock = new Object();

        this.soundPool = DisplayUtils.createSoundPool(4);

        //get the scene setup for this category
        CategoryConfig config = Category.MUSIC_SCENE.createDeck();

        this.firstOpen = true;
        this.threadLock = new Object();

        // Not started here. The first START command, sent when the open animation ends, starts it
        // because isAlive is still false at that point.
        this.gameThread = new GameThread(this);

        sceneConfig = config; //cache scene config

        figurePosition = DisplayUtils.scalePoint(config.getFigurePosition());

        // buildScene must run first, because it fills rootContainer's views, which addStageImage
        // and the animators rely on.
        this.buildScene(config);

        this.addStageImage(config);

        // A no-argument Handler binds to the looper of the thread running onCreateView, so posted work runs
        // there.
        this.handler = new Handler();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        //set resume state
        this.lifecycleTracker.notifyEvent(ActivityStateTracker.LifecycleEvent.onresume_running);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Pending runnables are removed before the views and the game thread are released, because
        // the posted zoom-out step touches both.
        this.handler.removeCallbacksAndMessages(null);

        // Hardware layers are turned off before the views are released.
        DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE,
                this.backgroundView, this.topCoverDoor, this.spotlightView,
                this.leftDoor, this.rightDoor);

        //release the game thread
        if (this.gameThread != null) {
            // A full release also releases zoomView and nulls gameThread, so any later
            // sendLoopCommand returns false.
            this.sendLoopCommand(GameThread.ThreadState.STOP_AND_FULL_RELEASE);
        }

        //release the background image resources
        if (this.backgroundDrawable != null) {
            // The view is cleared first so it no longer holds the bitmap when the bitmap is
            // recycled.
            DisplayUtils.setBackgroundDrawable(this.backgroundView, null);
            this.backgroundDrawable.getBitmap().recycle();
            this.backgroundView = null;
            this.backgroundDrawable = null;
        }

        if (this.topCoverDoor != null) {
            DisplayUtils.recycleForeground(this.topCoverDoor);
            this.topCoverDoor = null;
        }

        if (this.spotlightView != null) {
            DisplayUtils.recycleForeground(this.spotlightView);
            this.spotlightView = null;
        }

        if (this.leftDoor != null) {
            DisplayUtils.recycleForeground(this.leftDoor);
            this.leftDoor = null;
        }

        if (this.rightDoor != null) {
            DisplayUtils.recycleForeground(this.rightDoor);
            this.rightDoor = null;
        }

        // After this soundPool is null, so nothing may use it until onCreateView runs again.
        this.soundPool.release();
        this.soundPool = null;

        // Cleared so the animators, the zoom view and the spotlight bitmap come from the new views
        // if the view is created again.
        this.openAnimator = null;
        this.closeAnimator = null;
        this.zoomView = null;
        this.musicSpotlightDrawable = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        this.lifecycleTracker.notifyEvent(ActivityStateTracker.LifecycleEvent.pause);

        // With no activity attached, the thread is shut down and zoomView soft-released. This
        // works because sendLoopCommand handles release commands before its activity check.
        if (this.getActivity() == null) {
            if (this.gameThread != null) {
                // A soft release keeps the gameThread reference, so UNPAUSE or START from a later
                // onReady or animation end can still reach it.
                this.sendLoopCommand(GameThread.ThreadState.STOP_AND_SOFT_RELEASE);

                if (zoomView != null) {
                    zoomView.softRelease();
                }
            }
        } else {
            // The thread only runs during ZOOM: it starts when the open zoom ends and is paused once
            // the close zoom sets SHAKING.
            if (this.getPhase() == StagePhase.ZOOM) {
                this.sendLoopCommand(GameThread.ThreadState.PAUSE);
            }
        }
    }

    /**
     * Each size comes from a config Point whose x is the width and whose y is the height, scaled
     * separately. Each door rests at one end of its travel: the left door at getLeftDoorEnd and
     * the right door at getRightDoorStart. The open animator moves them to the other end, and the
     * close animator moves them back here.
     */
    private FrameLayout buildScene(CategoryConfig config) {

        int bgImageResId = config.getFrontBackground();

        this.backgroundView = (ImageView) this.rootContainer
                .findViewById(R.id.game_background);

        //create the background
        this.backgroundDrawable =
                DisplayUtils.loadScaledBitmap(getResources(), bgImageResId);

        DisplayUtils.setBackgroundDrawable(this.backgroundView,
                this.backgroundDrawable);

        // Despite the variable name, this Point holds the door size: x becomes the width and y the
        // height.
        Point leftDoorPivot = config.getLeftDoorSize();
        int leftHeight = DisplayUtils.toScaledHeight(leftDoorPivot.y);
        int leftWidth = DisplayUtils.toScaledWidth(leftDoorPivot.x);
        Point leftDoorEnd = config.getLeftDoorEnd();
        float leftRestPositionX = DisplayUtils.scaleWidth(leftDoorEnd.x);
        float leftRestPositionY = DisplayUtils.scaleHeight(leftDoorEnd.y);

        this.leftDoor = this.rootContainer.findViewById(R.id.game_left_door);

        FrameLayout.LayoutParams ldParams = new FrameLayout.LayoutParams(leftWidth, leftHeight,
                Gravity.TOP | Gravity.START);

        BitmapDrawable leftDoorDrawable =
                DisplayUtils.loadScaledBitmap(getResources(), config.getLeftDoorImage());

        DisplayUtils.setBackgroundDrawable(this.leftDoor, leftDoorDrawable);

        this.leftDoor.setLayoutParams(ldParams);

        // setX and setY work through translation, so the animators' translationX and translationY
        // targets start from these values.
        this.leftDoor.setX(leftRestPositionX);
        this.leftDoor.setY(leftRestPositionY);

        Point rightDoorPivot = config.getRightDoorSize();
        int rightHeight = DisplayUtils.toScaledHeight(rightDoorPivot.y);
        int rightWidth = DisplayUtils.toScaledWidth(rightDoorPivot.x);
        Point rightDoorStart = config.getRightDoorStart();
        float rightRestPositionX = DisplayUtils.scaleWidth(rightDoorStart.x);
        float rightRestPositionY = DisplayUtils.scaleHeight(rightDoorStart.y);

        this.rightDoor = this.rootContainer.findViewById(R.id.game_right_door);

        BitmapDrawable rightDoorDrawable =
                DisplayUtils.loadScaledBitmap(getResources(), config.getRightDoorImage());

        DisplayUtils.setBackgroundDrawable(this.rightDoor, rightDoorDrawable);

        FrameLayout.LayoutParams rdParams = new FrameLayout.LayoutParams(rightWidth, rightHeight,
                Gravity.TOP | Gravity.START);

        this.rightDoor.setLayoutParams(rdParams);

        this.rightDoor.setX(rightRestPositionX);
        this.rightDoor.setY(rightRestPositionY);

        //full screen door
        int coverHeight = DisplayUtils.shorterSide;
        int coverWidth = DisplayUtils.longerSide;

        Point coverOffset = new Point(0, 0);
        int screenMarginX = (int) DisplayUtils.scaleWidth(coverOffset.x);
        int screenMarginY = (int) DisplayUtils.scaleHeight(coverOffset.y);

        this.topCoverDoor = this.rootContainer.findViewById(R.id.game_on_top_cover_door);

        FrameLayout.LayoutParams screenParams = new FrameLayout.LayoutParams(coverWidth, coverHeight,
                Gravity.TOP | Gravity.START);

        screenParams.setMargins(screenMarginX, screenMarginY, 0, 0);

        this.topCoverDoor = this.rootContainer.findViewById(R.id.game_on_top_cover_door);

        this.topCoverDoor.setLayoutParams(screenParams);

        BitmapDrawable topLayerDrawable =
                DisplayUtils.loadScaledBitmap(getResources(), R.drawable.iphone5_music_stagebackground_cutout);

        // This cutout image is fixed rather than taken from the config, unlike the background and
        // the doors.
        DisplayUtils.setBackgroundDrawable(this.topCoverDoor, topLayerDrawable);

        return rootContainer;
    }

    private void addStageImage(CategoryConfig config) {

        // Here too getFrontSize supplies the size, and peekPosition supplies the top and start
        // margins.
        Point frontPosition = config.getFrontSize();
        int stageWidth = DisplayUtils.toScaledWidth(frontPosition.x);
        int stageHeight = DisplayUtils.toScaledHeight(frontPosition.y);
        Point peekPosition = config.getPeekPosition();
        int screenMarginX = (int) DisplayUtils.scaleWidth(peekPosition.x);
        int screenMarginY = (int) DisplayUtils.scaleHeight(peekPosition.y);

        // getActivity() is attached here because this runs from onCreateView.
        this.stageImage = new ImageView(this.getActivity());

        FrameLayout.LayoutParams stageParams = new FrameLayout.LayoutParams(
                stageWidth, stageHeight, Gravity.TOP | Gravity.START);

        stageParams.setMargins(screenMarginX, screenMarginY, 0, 0);

        stageImage.setBackgroundResource(R.drawable.music_stage0);
        stageImage.setLayoutParams(stageParams);
        // It is added last, so it draws above the layout's existing children in the FrameLayout.
        this.rootContainer.addView(stageImage);
    }

    /**
     * Locked because the phase is also changed from the close animator's posted step.
     */
    private StagePhase getPhase() {
        synchronized (this.phaseLock) {
            return this.phase;
        }
    }

    private void setPhase(StagePhase newPhase) {
        synchronized (this.phaseLock) {
            this.phase = newPhase;
        }
    }

    /**
     * This needs zoomView and openAnimator, which exist only after the first showZoomItem
     * has run createOpenAnimator.
     */
    @Override
    public void startZoom() {

        //set the phase
        this.setPhase(StagePhase.ZOOM);

        //do work after setting phase
        if (this.getPhase() == StagePhase.ZOOM) {

            // Registering zoomView lets the thread drive it once it is started at the end of the
            // open animation.
            if (this.gameThread != null) {
                this.gameThread.addObject(this.zoomView);
            }

        }

        FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) this.zoomView.getLayoutParams();

        // Setting the same params again requests a new layout pass for the zoom view.
        this.zoomView.setLayoutParams(imageParams);

        // All views share one pivot, so the figure stays in place on screen while everything
        // around it scales.
        Point pivot = this.figurePosition;

        DisplayUtils.setPivotFromPoint(pivot, this.zoomView);

        DisplayUtils.setPivotFromPoint(pivot, this.leftDoor);
        DisplayUtils.setPivotFromPoint(pivot, this.rightDoor);

        DisplayUtils.setPivotFromPoint(pivot, this.backgroundView);

        //note: topcoveredoor is full screen width and height
        DisplayUtils.setPivotFromViewPoint(pivot, this.topCoverDoor);

        DisplayUtils.setPivotFromViewPoint(pivot, this.spotlightView);

        DisplayUtils.setPivotFromViewPoint(pivot, this.rewardContainer);

        // The stage image is hidden for the whole zoom and made visible again in the close
        // animator's posted step.
        this.stageImage.setAlpha(0.0f);

        // Calling this when openAnimator is null throws, which is why showZoomItem must have run
        // first.
        this.openAnimator.start();
    }

    private AnimatorSet openAnimator;

    private void createOpenAnimator() {

        // The animator is built once per view. It keeps targeting the views that were present at
        // that time, including the zoomView found here.
        if (this.openAnimator != null) {
            return;
        }

        if (this.zoomView == null) {
            this.zoomView = this.rootContainer.findViewById(R.id.game_zoom_animation);
        }

        this.rewardContainer = this.rootContainer.findViewById(R.id.game_music_reward);

        this.spotlightView = this.rootContainer.findViewById(R.id.game_music_spotlight);

        float scaleBy = this.sceneConfig.getScale();

        // The zoom-in duration comes from FarmFragment, so both scenes share it.
        int span = FarmFragment.getZoomInDuration();

        Point leftDoorStart = this.sceneConfig.getLeftDoorStart();
        float leftEndX = DisplayUtils.scaleWidth(leftDoorStart.x);
        float leftEndY = DisplayUtils.scaleHeight(leftDoorStart.y);

        Point rightDoorEnd = this.sceneConfig.getRightDoorEnd();
        float rightEndX = DisplayUtils.scaleWidth(rightDoorEnd.x);
        float rightEndY = DisplayUtils.scaleHeight(rightDoorEnd.y);

        PropertyValuesHolder scaleX, scaleY, spotlightAlpha, transparentAlpha,
                leftDoorTransX, leftDoorTransY, rightDoorTransX, rightDoorTransY;

        // Every view in the set scales from 1 to the config scale; for example, a scale of 2.0
        // doubles them.
        scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, scaleBy);
        scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, scaleBy);

        // The three values are spaced evenly over the animated fraction, so the spotlight stays
        // invisible until the halfway fraction and then fades in over the second half.
        float onScreenAlpha[] = {0.0f, 0.0f, 1.0f};
        spotlightAlpha = PropertyValuesHolder.ofFloat("alpha", onScreenAlpha);

        // The mirror of the spotlight: the cover stays opaque until the halfway fraction, then
        // fades out.
        float offscreenAlpha[] = {1.0f, 1.0f, 0.0f};
        transparentAlpha = PropertyValuesHolder.ofFloat("alpha", offscreenAlpha);

        // With a single value the translation runs from the current translation to this target.
        // The target is multiplied by the scale, so for a scale of 2.0 a scaled door x of 100
        // gives a target translationX of 200.
        leftDoorTransX = PropertyValuesHolder.ofFloat("translationX", leftEndX * scaleBy);
        leftDoorTransY = PropertyValuesHolder.ofFloat("translationY", leftEndY * scaleBy);

        rightDoorTransX = PropertyValuesHolder.ofFloat("translationX", rightEndX * scaleBy);
        rightDoorTransY = PropertyValuesHolder.ofFloat("translationY", rightEndY * scaleBy);

        if (this.openAnimator == null) {
            this.openAnimator = new AnimatorSet();

            // All six animators play together through with(). The duration and interpolator set on
            // the AnimatorSet apply to each of them, and zoomView gets only scaling.
            this.openAnimator.play(ObjectAnimator.ofPropertyValuesHolder(this.backgroundView,
                    scaleX, scaleY)).with(ObjectAnimator.ofPropertyValuesHolder(this.topCoverDoor,
                    scaleX, scaleY, transparentAlpha)).with(
                    ObjectAnimator.ofPropertyValuesHolder(this.spotlightView, scaleX,
                            scaleY, spotlightAlpha)).with(ObjectAnimator.ofPropertyValuesHolder(
                    this.zoomView, scaleX, scaleY)).with(
                    ObjectAnimator.ofPropertyValuesHolder(this.leftDoor, scaleX, scaleY, leftDoorTransX,
                            leftDoorTransY)).with(ObjectAnimator.ofPropertyValuesHolder(this.rightDoor,
                    scaleX, scaleY, rightDoorTransX, rightDoorTransY));

            this.openAnimator.setDuration(span);

            Interpolator interp = new DecelerateInterpolator();
            this.openAnimator.setInterpolator(interp);
            this.openAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);

                    // Hardware layers are used only while animating and are set back to none at
                    // the end. Callbacks are skipped when getActivity() is null.
                    if (getActivity() != null) {

                        DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_HARDWARE, backgroundView,
                                topCoverDoor, spotlightView,
                                leftDoor, rightDoor);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    if (getActivity() != null) {
                        DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE,
                                backgroundView, topCoverDoor, spotlightView,
                                leftDoor, rightDoor);

                        // threadLock keeps this from overlapping a zoomView replacement in
                        // showZoomItem.
                        synchronized(threadLock) {
                            if (zoomView != null) {

                                //keep current transformation
                                DisplayUtils.bakeViewScale(zoomView);

                                // The current model is marked running only after its zoom finishes
                                // and its scale is baked.
                                zoomView.getCurrentModelInUse().setRunning(true);
                            }
                        }

                        //start the thread unless the tracker reports a pause
                        if (!lifecycleTracker.isPaused()) {
                            sendLoopCommand(GameThread.ThreadState.START);
                        }
                    }
                }

            });
        }
    }

    private AnimatorSet closeAnimator;

    @Override
    public void startZoomOutAnimation() {

        // The pivot is set on zoomView again here because showZoomItem may have replaced it since
        // startZoom. The other views keep the pivots set there.
        DisplayUtils.setPivotFromPoint(this.figurePosition, this.zoomView);

        // Built once per view and reused on every zoom-out until onDestroyView clears it.
        if (this.closeAnimator == null) {

            int span = FarmFragment.getZoomOutDuration();

            float scaleBy = sceneConfig.getScale();

            Point rightDoorStart = sceneConfig.getRightDoorStart();
            float rightDoorStartX = DisplayUtils.scaleWidth(rightDoorStart.x);
            float rightDoorStartY = DisplayUtils.scaleHeight(rightDoorStart.y);

            Point leftDoorEnd = sceneConfig.getLeftDoorEnd();
            float leftDoorEndX = DisplayUtils.scaleWidth(leftDoorEnd.x);
            float leftDoorEndY = DisplayUtils.scaleHeight(leftDoorEnd.y);

            this.closeAnimator = new AnimatorSet();

            // The scene views shrink from the config scale back to 1, undoing the open animation.
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX",
                    scaleBy, 1.0f);

            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY",
                    scaleBy, 1.0f);

            // The open animation's end bakes the zoom view's scale, so it starts this animation at
            // 1 and shrinks to 1/scale. For a scale of 2.0 that is 1 to 0.5, which matches how
            // much the scene views shrink.
            PropertyValuesHolder scaleX_model = PropertyValuesHolder.ofFloat("scaleX",
                    1.0f, 1.0f / scaleBy);

            PropertyValuesHolder scaleY_model = PropertyValuesHolder.ofFloat("scaleY",
                    1.0f, 1.0f / scaleBy);

            // The spotlight stays opaque until the halfway fraction, then fades out.
            float offScreenAlpha[] = new float[3];
            offScreenAlpha[0] = 1.0f;
            offScreenAlpha[1] = 1.0f;
            offScreenAlpha[2] = 0.0f;
            PropertyValuesHolder transparentAlpha = PropertyValuesHolder
                    .ofFloat("alpha", offScreenAlpha);

            // These targets are the rest positions set in buildScene, with no scale factor. This
            // returns the doors exactly to where the scene started.
            PropertyValuesHolder leftDoorTransX = PropertyValuesHolder.ofFloat("translationX", leftDoorEndX);
            PropertyValuesHolder leftDoorTransY = PropertyValuesHolder.ofFloat("translationY", leftDoorEndY);

            PropertyValuesHolder rightDoorTransX = PropertyValuesHolder.ofFloat("translationX", rightDoorStartX);
            PropertyValuesHolder rightDoorTransY = PropertyValuesHolder.ofFloat("translationY", rightDoorStartY);

            // The cover only scales here; it gets no alpha animation and is made opaque right
            // before start.
            this.closeAnimator.play(ObjectAnimator.ofPropertyValuesHolder(this.backgroundView,
                    scaleX, scaleY)).with(ObjectAnimator.ofPropertyValuesHolder(
                    this.spotlightView, scaleX, scaleY, transparentAlpha)).with(
                    ObjectAnimator.ofPropertyValuesHolder(this.zoomView, scaleX_model,
                            scaleY_model)).with(ObjectAnimator.ofPropertyValuesHolder(this.leftDoor,
                    scaleX, scaleY, leftDoorTransX, leftDoorTransY)).with(
                    ObjectAnimator.ofPropertyValuesHolder(this.rightDoor, scaleX, scaleY,
                            rightDoorTransX, rightDoorTransY)).with(ObjectAnimator
                    .ofPropertyValuesHolder(this.topCoverDoor, scaleX, scaleY));

            this.closeAnimator.setDuration(span);

            Interpolator interp = new DecelerateInterpolator();

            this.closeAnimator.setInterpolator(interp);

            this.closeAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);

                    if (getActivity() != null) {
                        //use hardware layers while animating
                        DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_HARDWARE, backgroundView,
                                topCoverDoor, spotlightView, leftDoor, rightDoor);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    if (getActivity() != null) {

                        //put views back in their correct layer
                        DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE,
                                backgroundView, topCoverDoor, spotlightView,
                                leftDoor, rightDoor);

                        // The phase change and pause are posted so they run after the animator
                        // callback returns. onDestroyView drops them through removeCallbacksAndMessages, and
                        // getActivity() is checked again because the fragment may be torn down between post
                        // and run.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    zoomView.setAlpha(0.0f);

                                    stageImage.setAlpha(1.0f);

                                    setPhase(StagePhase.SHAKING);

                                    // This pauses the thread that the open animation's end
                                    // started, so onPause and onReady no longer act on it while
                                    // SHAKING.
                                    sendLoopCommand(GameThread.ThreadState.PAUSE);

                                    notifySceneEnd();
                                }
                            }
                        });
                    }
                }

            });

            // This replaces the interpolator set above, so the close animation runs with a
            // decelerate factor of 0.5.
            this.closeAnimator.setInterpolator(new DecelerateInterpolator(0.5f));
        }

        //ensure the top layer is back up
        this.topCoverDoor.setAlpha(1.0f);

        this.closeAnimator.start();
    }

    /**
     * Applies a state change to the game thread. Returns true when the command was handled.
     */
    private boolean sendLoopCommand(GameThread.ThreadState command) {

        // Held for the whole command, so a command can't overlap a zoomView swap in showZoomItem
        // or the model start at the open animation's end.
        synchronized (this.threadLock) {

            if (this.gameThread != null) {

                // Release commands are handled before the activity check, so they still work when
                // the fragment has no activity.
                if (command == GameThread.ThreadState.STOP_AND_FULL_RELEASE) {
                    // After this gameThread is null, and every later command falls through to
                    // return false.
                    this.gameThread.fullRelease();
                    this.gameThread = null;

                    if (zoomView != null) {
                        zoomView.fullRelease();
                    }

                    return true;
                } else if (command == GameThread.ThreadState.STOP_AND_SOFT_RELEASE) {
                    // A soft release keeps the gameThread reference, so later commands still reach
                    // it.
                    this.gameThread.shutdown();
                    return true;
                }

                // START, PAUSE and UNPAUSE are applied only while an activity is attached;
                // otherwise the call returns false.
                if (this.getActivity() != null) {
                    switch (command) {
                        case START:
                            // The Java thread is started only on the first START; later starts
                            // wake it through notifyWaiter.
                            if (!this.gameThread.isAlive()) {
                                this.gameThread.start();
                            } else {
                                this.gameThread.notifyWaiter();
                            }
                            return true;

                        case PAUSE:
                            this.gameThread.requestPause();
                            return true;

                        case UNPAUSE:
                            // Handled exactly like START: the thread is started if it isn't alive,
                            // otherwise woken.
                            if (!this.gameThread.isAlive()) {
                                this.gameThread.start();
                            } else {
                                this.gameThread.notifyWaiter();
                            }
                            return true;
                        // Any other state is not handled and returns false.
                        default:
                            return false;
                    }
                }
            }
        }

        // Reached when gameThread is null or no activity is attached.
        return false;
    }

    @Override
    public void onReady() {
        // The thread is resumed only while zoomed in, matching the pause done in onPause.
        if (this.getPhase() == StagePhase.ZOOM) {
            this.sendLoopCommand(GameThread.ThreadState.UNPAUSE);
        }
    }

    @Override
    public void onLoaded(boolean ready) {
    }

    /**
     * The first selection builds the open animator and looks up the zoom, spotlight and reward
     * views. Later selections unbind the previous zoomView from the track before it is replaced.
     * Both happen under threadLock.
     */
    @Override
    public void showZoomItem(int id) {
        // Selections that arrive with no activity attached are ignored.
        if (this.getActivity() != null) {

            synchronized (this.threadLock) {

                // The spotlight's size and margins are applied on every selection, before the open
                // animator's one-time lookup of the same view.
                updateSpotlight();

                if (this.firstOpen) {
                    this.createOpenAnimator();
                    this.firstOpen = false;
                } else {
                    // The old view is taken off the thread before it is replaced, so the thread
                    // stops driving a view that is no longer current.
                    this.gameThread.removeObject(this.zoomView);
                }

                // The previous zoomView and the config scale are passed to the factory, and the
                // view it returns becomes the current one.
                this.zoomView = GameImageFactory.createAnimal(id, this.zoomView, this.sceneConfig.getScale());

                // This fragment is registered for the new view's events, and onEnded compares
                // against zoomView to ignore events from views that have since been replaced.
                this.zoomView.addListener(this);
                this.zoomView.startWithCallback(this);
            }
        }
    }

    private void updateSpotlight() {

        // The size and offset are in the same unscaled units as the CategoryConfig points and go
        // through the same scaling.
        Point spotlightSize = new Point(273, 277);
        // For example, the 273 by 277 size goes through toScaledWidth and toScaledHeight, just as
        // the door sizes do in buildScene.
        int spotlightHeight = DisplayUtils.toScaledHeight(spotlightSize.y);
        int spotlightWidth = DisplayUtils.toScaledWidth(spotlightSize.x);

        Point spotlightOffset = new Point(431, 252);
        int screenMarginX = (int) DisplayUtils.scaleWidth(spotlightOffset.x);
        int screenMarginY = (int) DisplayUtils.scaleHeight(spotlightOffset.y);

        this.spotlightView = this.rootContainer.findViewById(R.id.game_music_spotlight);

        FrameLayout.LayoutParams spotlightParams = new FrameLayout.LayoutParams(spotlightWidth,
                spotlightHeight, Gravity.TOP | Gravity.START);
        spotlightParams.setMargins(screenMarginX, screenMarginY, 0, 0);

        // The bitmap is loaded once per view and reused, but the size and margins are reapplied on
        // every call.
        if (this.musicSpotlightDrawable == null) {
            this.musicSpotlightDrawable =
                    DisplayUtils.loadScaledBitmap(this.getResources(),
                            R.drawable.music_spotlight_small);

            DisplayUtils.setBackgroundDrawable(this.spotlightView,
                    this.musicSpotlightDrawable);

        }

        this.spotlightView.setLayoutParams(spotlightParams);
    }

    @Override
    public void onEnded(GameCallbacks image, int modelIndex, GameImageView.ChangeKind type) {
        // Only ANIMATION changes from the current zoomView notify the figure end; all other kinds,
        // and events from other images, are ignored.
        if (type == GameImageView.ChangeKind.ANIMATION && image == this.zoomView) {
            notifyFigureAnimationEnd();
        }
    }

    @Override
    public void onFrameDrawn(GameThread thread) {
    }

    @Override
    public void onFrameUpdated(GameThread thread) {
    }

    @Override
    public void onPauseChanged(GameThread thread) {
    }

    @Override
    public void onShutdown(GameThread thread) {
    }

    /**
     * When super supplies no animation, nextAnim is loaded instead. If there is still none, none
     * of enableLayerHardware, disableLayerHardware or notifyTransitionEnd is called.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // A fragment transition animation from super is preferred; nextAnim is used only when
        // super returns null.
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(this.getActivity(), nextAnim);
        }

        if (anim != null) {

            // Hardware layers are turned on as soon as an animation is returned, and turned off
            // only in onAnimationEnd.
            this.enableLayerHardware();

            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // With no activity attached at the end, the layers are left on and
                    // notifyTransitionEnd is not sent.
                    if (getActivity() != null) {
                        disableLayerHardware();
                        notifyTransitionEnd();
                    }
                }
            });
        }

        return anim;
    }

    @Override
    public void onResumed(GameCallbacks image) { }

    @Override
    public void onLoopEnded(GameCallbacks image) { }

    @Override
    public void onDrawn(GameCallbacks image) { }

    @Override
    public void onTick(GameCallbacks image) { }

    @Override
    public void onPaused(GameCallbacks image) { }

    @Override
    public void onStopped(GameCallbacks image) { }

    @Override
    public void onZoomViewTapped() { }
}
