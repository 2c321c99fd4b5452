/*
 * Lays out one scene of sky, front background, two doors and optional clouds from the
 * Category.GARAGE deck, then zooms every layer toward a figure point while a GameThread animates
 * the zoomed item. onCreateView builds the views and creates the thread. showZoomItem makes the
 * zoom view for an index and builds the zoom-in animator once. startZoom sets the pivots and runs
 * that animator, and its end starts or wakes the thread. startZoomOutAnimation scales everything
 * back, hides the item, pauses the thread and reports the scene end. threadLock guards the thread
 * and zoom-view swaps, stateLock guards the SHAKING/ZOOM state, and onDestroyView releases the
 * thread, bitmaps and sounds.
 */
package com.calnedor.peekaboo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Bitmap;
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
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.animation.Category;
import app.animation.GameCallbacks;
import app.animation.LanguageListener;
import app.animation.ToggleListener;

/**
 * The fragment passes itself to its ActivityStateTracker, its GameThread and its zoom view, so the
 * empty overrides below are callbacks it receives and ignores.
 */
public class GameCategoryFragment
        extends SceneFragment
        implements ActivityStateTracker.LifecycleListener,
        LanguageListener,
        ImageEventListener,
        ToggleListener
{
    /**
     * Gets the pause and resume events from onPause and onResume; the zoom-in end reads its
     * isPaused before sending START.
     */
    private ActivityStateTracker lifecycleTracker;
    private ImageView background;
    private ImageView bigCloud;
    private ImageView rightDoor;
    private ImageView leftDoor;
    /**
     * Kept in a field so onDestroyView can recycle its bitmap after detaching it from the view.
     */
    private BitmapDrawable backgroundDrawable;
    private ImageView smallCloud;

    private GameImageView zoomImage;
    /**
     * Held by applyPlaybackCommand, showZoomItem and the zoom-in end runnable, so thread commands
     * and zoom-view swaps never interleave.
     */
    private Object threadLock;
    /**
     * Created in onCreateView but not started there; set to null only by a full release, after
     * which every playback command returns false.
     */
    private GameThread animationThread;
    /**
     * Built by the first showZoomItem after each view creation and started by startZoom; reset to
     * null in onDestroyView.
     */
    private AnimatorSet zoomInAnimator;
    /**
     * Built by the first startZoomOutAnimation and reused by later calls.
     */
    private AnimatorSet zoomOutAnimator;
    /**
     * True from onCreateView until the first showZoomItem, which then builds the zoom-in animator
     * instead of removing an earlier zoom view from the thread.
     */
    private boolean firstRun;
    /**
     * Created with no Looper argument in onCreateView, so posted runnables run on the thread that
     * created the view; all its posts are dropped in onDestroyView.
     */
    private Handler handler;
    private SoundPool soundPool;
    /**
     * Supplies every image id, door point and the zoom scale used by the setup and animator code.
     */
    private CategoryConfig category;
    private Object stateLock;
    private ImageView sky;

    private Point figurePosition;
    /**
     * SHAKING outside a zoom; ZOOM from startZoom until the zoom-out end runs.
     */
    private GameState state;
    private FrameLayout container;

    /**
     * Sizes the back cloud to a scaled height of 138, with a width DisplayUtils derives from that
     * height and the cloud image, then places it at the scaled point (708, 100) through setX and
     * setY.
     */
    private void setupBigCloud(CategoryConfig category) {
        final int newHeight = DisplayUtils.toScaledHeight(138);
        final int scaledWidth = DisplayUtils.scaledWidthFromResource(getResources(), newHeight, category.getBackCloud());

        bigCloud = (GameImageView) container.findViewById(R.id.game_cloud_big_1);
        BitmapDrawable bigCloudDrawable = DisplayUtils.loadScaledBitmap(getResources(), category.getBackCloud());

        final int viewXPosition = (int) DisplayUtils.scaleWidth(708);
        final int viewYPosition = (int) DisplayUtils.scaleHeight(100);


        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scaledWidth, newHeight, Gravity.TOP | Gravity.START);

        bigCloud.setX(viewXPosition);
        bigCloud.setY(viewYPosition);
        bigCloud.setLayoutParams(params);

        DisplayUtils.setBackgroundDrawable(bigCloud, bigCloudDrawable);

    }

    private void setupClouds(CategoryConfig category) {
        // scenes without a front cloud show no clouds at all
        if (category.getFrontCloud() != 0) {
            setupSmallCloud(category);
            setupBigCloud(category);
        }
    }

    /**
     * Sets the sky and front background images, then sizes each door from its size point and
     * positions it with setX and setY. The left door goes to its end point and the right door to
     * its start point. These are the same points the zoom-out animator returns the doors to, while
     * zoom-in moves the left door toward its start and the right door toward its end.
     */
    private void setupBackground(CategoryConfig category) {
        final int skyID = category.getSkyImage();
        sky = container.findViewById(R.id.game_sky);
        BitmapDrawable bitmapDrawable = DisplayUtils.loadScaledBitmap(getResources(), skyID);
        DisplayUtils.setBackgroundDrawable(sky, bitmapDrawable);

        final int frontImageDrawable = category.getFrontBackground();
        background = container.findViewById(R.id.game_background);

        backgroundDrawable = DisplayUtils.loadScaledBitmap(getResources(), frontImageDrawable);

        DisplayUtils.setBackgroundDrawable(background, backgroundDrawable);

        // Size points carry the width in x and the height in y; both pass through DisplayUtils
        // scaling before use.
        Point pivotPoint = category.getLeftDoorSize();

        int newHeight = DisplayUtils.toScaledHeight(pivotPoint.y);
        int newWidth = DisplayUtils.toScaledWidth(pivotPoint.x);
        pivotPoint = category.getLeftDoorEnd();
        float viewXPosition = DisplayUtils.scaleWidth(pivotPoint.x);
        float viewYPosition = DisplayUtils.scaleHeight(pivotPoint.y);

        leftDoor = container.findViewById(R.id.game_left_door);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.TOP | Gravity.START);
        BitmapDrawable leftDoorPicture = DisplayUtils.loadScaledBitmap(getResources(), category.getLeftDoorImage());

        DisplayUtils.setBackgroundDrawable(leftDoor, leftDoorPicture);

        leftDoor.setLayoutParams(params);
        leftDoor.setX(viewXPosition);
        leftDoor.setY(viewYPosition);


        pivotPoint = category.getRightDoorSize();
        newHeight = DisplayUtils.toScaledHeight(pivotPoint.y);
        newWidth = DisplayUtils.toScaledWidth(pivotPoint.x);

        pivotPoint = category.getRightDoorStart();
        viewXPosition = DisplayUtils.scaleWidth(pivotPoint.x);
        viewYPosition = DisplayUtils.scaleHeight(pivotPoint.y);
        rightDoor = container.findViewById(R.id.game_right_door);

        BitmapDrawable rightDoorPicture = DisplayUtils.loadScaledBitmap(getResources(), category.getRightDoorImage());

        DisplayUtils.setBackgroundDrawable(rightDoor, rightDoorPicture);

        params = new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.TOP | Gravity.START);
        rightDoor.setLayoutParams(params);
        rightDoor.setX(viewXPosition);
        rightDoor.setY(viewYPosition);
    }

    /**
     * Same scheme as setupBigCloud for the front cloud: a scaled height of 103, a width derived
     * from the image, and a position scaled from (120, 20).
     */
    private void setupSmallCloud(CategoryConfig category) {
        final int smallCloudDesiredHeight = DisplayUtils.toScaledHeight(103);
        final int smallCloudDesiredWidth = DisplayUtils.scaledWidthFromResource(getResources(), smallCloudDesiredHeight, category.getFrontCloud());
        final float smallCloudXPosition = DisplayUtils.scaleWidth(120);
        final float smallCloudYPosition = DisplayUtils.scaleHeight(20);

        smallCloud = (GameImageView) container.findViewById(R.id.game_cloud_small_1);
        BitmapDrawable smallCloudDrawable = DisplayUtils.loadScaledBitmap(getResources(), category.getFrontCloud());


        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(smallCloudDesiredWidth, smallCloudDesiredHeight, Gravity.TOP | Gravity.START);


        smallCloud.setLayoutParams(params);
        DisplayUtils.setBackgroundDrawable(smallCloud, smallCloudDrawable);

        smallCloud.setX(smallCloudXPosition);
        smallCloud.setY(smallCloudYPosition);

    }

    /**
     * Reads state under stateLock; onPause, onReady and startZoom decide on its value.
     */
    private GameState getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    /**
     * Builds zoomInAnimator once per view and does not start it; startZoom starts it. The guard
     * keeps later items reusing the same animator. Door translations are multiplied by the scale so
     * the doors keep their place in the zoomed scene. For example, scale 1.5 and a scaled left-door
     * start x of 200 give translationX 300.
     */
    private void buildZoomIn() {

        if (zoomInAnimator != null) {
            return;
        }

        if (zoomImage == null) {
            zoomImage = container.findViewById(R.id.game_zoom_animation);
        }

        final float scale = category.getScale();
        final int desiredDuration = FarmFragment.getZoomInDuration();
        Point pivotPoint = category.getLeftDoorStart();
        float nextXPosition = DisplayUtils.scaleWidth(pivotPoint.x);
        float nextYPosition = DisplayUtils.scaleHeight(pivotPoint.y);

        pivotPoint = category.getRightDoorEnd();
        float nextXPositionRight = DisplayUtils.scaleWidth(pivotPoint.x);
        float nextYPositionRight = DisplayUtils.scaleHeight(pivotPoint.y);

        // The same two scale holders, going from 1 to the category scale, are shared by the
        // animators of all six views.
        PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 1.0f, scale);
        PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 1.0f, scale);

        // Holders with a single value animate from the view's current translation, so each door
        // starts from wherever setupBackground or an earlier zoom-out left it.
        PropertyValuesHolder leftDoorTranslateXHolder = PropertyValuesHolder.ofFloat("translationX", nextXPosition * scale);
        PropertyValuesHolder leftDoorTranslateYHolder = PropertyValuesHolder.ofFloat("translationY", nextYPosition * scale);

        PropertyValuesHolder rightDoorTranslateXHolder = PropertyValuesHolder.ofFloat("translationX", nextXPositionRight * scale);
        PropertyValuesHolder rightDoorTranslateYHolder = PropertyValuesHolder.ofFloat("translationY", nextYPositionRight * scale);

        // All six animators run together with one duration and interpolator. Their targets are the
        // views held at build time, so the zoom view is the one found by id above when the field
        // was still null.
        zoomInAnimator = new AnimatorSet();
        zoomInAnimator.play(ObjectAnimator.ofPropertyValuesHolder(smallCloud, scaleXHolder, scaleYHolder))
                .with(ObjectAnimator.ofPropertyValuesHolder(bigCloud, scaleXHolder, scaleYHolder))
                .with(ObjectAnimator.ofPropertyValuesHolder(background, scaleXHolder, scaleYHolder))
                .with(ObjectAnimator.ofPropertyValuesHolder(zoomImage, scaleXHolder, scaleYHolder))
                .with(ObjectAnimator.ofPropertyValuesHolder(leftDoor, scaleXHolder, scaleYHolder, leftDoorTranslateXHolder, leftDoorTranslateYHolder))
                .with(ObjectAnimator.ofPropertyValuesHolder(rightDoor, scaleXHolder, scaleYHolder, rightDoorTranslateXHolder, rightDoorTranslateYHolder));

        zoomInAnimator.setInterpolator(new DecelerateInterpolator());
        zoomInAnimator.setDuration(desiredDuration);
        zoomInAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                if (getContext() == null) return;

                // Hardware layers are switched on only for the run of the animation and set back
                // to NONE in the posted end work.
                DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_HARDWARE, smallCloud, bigCloud, leftDoor, rightDoor, background);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (getContext() != null) {
                    // The end work is posted, and the attachment check is repeated inside because
                    // the fragment may detach before the post runs.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (getContext() == null) return;

                            // The running flag is set under threadLock, the same lock showZoomItem
                            // holds while it replaces zoomImage.
                            synchronized (threadLock) {

                                if (zoomImage != null) {
                                    zoomImage.getCurrentModelInUse().setRunning(true);
                                }
                            }

                            // The thread is started only when the lifecycle tracker is not paused.
                            // Otherwise the command is skipped.
                            if (lifecycleTracker.isPaused() == false) {
                                applyPlaybackCommand(GameThread.ThreadState.START);
                            }

                            DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE, smallCloud, bigCloud, leftDoor, rightDoor, background);
                        }
                    });
                }
            }
        });
    }

    /**
     * Writes state under stateLock; startZoom sets ZOOM and the posted zoom-out end sets SHAKING.
     */
    private void setState(GameState newState) {
        synchronized (stateLock) {
            state = newState;
        }
    }

    /**
     * Turns a ThreadState into a GameThread call under threadLock and returns whether a call was
     * made; with no thread it returns false. A full release also drops the thread and releases the
     * zoom view, while a soft release only shuts the thread down and keeps the reference. START
     * and UNPAUSE act the same, PAUSE requests a pause, and a state with no case returns false.
     */
    private boolean applyPlaybackCommand(GameThread.ThreadState desiredState) {
        synchronized (threadLock) {
            if (animationThread == null) {
                return false;
            }

            // release commands are honoured even when the fragment is detached
            if (desiredState == GameThread.ThreadState.STOP_AND_FULL_RELEASE) {
                animationThread.fullRelease();
                animationThread = null;

                if (zoomImage != null) {
                    zoomImage.fullRelease();
                }

                return true;
            } else {
                if (desiredState == GameThread.ThreadState.STOP_AND_SOFT_RELEASE) {
                    animationThread.shutdown();
                    return true;
                }
            }

            // Only the two release commands get past this point while detached.
            if (getContext() == null) return false;

            switch (desiredState) {
                case START: {

                    // A thread that is not alive is started; a live one is woken with notifyWaiter
                    // instead.
                    if (animationThread.isAlive() == false) {
                        animationThread.start();
                    } else {
                        animationThread.notifyWaiter();
                    }

                    return true;
                }

                case PAUSE: {

                    animationThread.requestPause();
                    return true;
                }

                case UNPAUSE: {

                    if (animationThread.isAlive() == false) {
                        animationThread.start();
                    } else {
                        animationThread.notifyWaiter();
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Creates the tracker, locks, sound pool, thread and handler before the view is returned, so
     * the later callbacks find these fields set. The state starts as SHAKING and firstRun as true,
     * so the next showZoomItem builds the zoom-in animator against these new views.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstance) {
        super.onCreate(savedInstance);
        View mainView = inflater.inflate(R.layout.game_category_view, container, false);
        lifecycleTracker = new ActivityStateTracker(this);
        this.container = mainView.findViewById(R.id.container);
        state = GameState.SHAKING;
        final CategoryConfig category = Category.GARAGE.createDeck();

        stateLock = new Object();
        soundPool = DisplayUtils.createSoundPool(4);

        threadLock = new Object();
        // Only constructed here; the first START or UNPAUSE from applyPlaybackCommand starts it.
        animationThread = new GameThread(this);
        firstRun = true;
        this.category = category;
        // figurePosition holds the scaled figure position and is used as the zoom pivot for every
        // view.
        figurePosition = DisplayUtils.scalePoint(category.getFigurePosition());

        setupBackground(category);
        setupClouds(category);

        handler = new Handler();

        return mainView;
    }

    /**
     * Pending posts are dropped first, so no queued zoom end touches views that are being cleared.
     * Next, the hardware layers are turned off and the thread and zoom view are fully released.
     * Last, each image is released and its field set to null.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
        DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE, smallCloud, bigCloud, leftDoor, rightDoor, background);

        if (animationThread != null) {
            applyPlaybackCommand(GameThread.ThreadState.STOP_AND_FULL_RELEASE);
        }

        if (backgroundDrawable != null) {

            // The drawable is detached from the view before its bitmap is recycled, so the view no
            // longer refers to the recycled bitmap.
            DisplayUtils.setBackgroundDrawable(background, null);

            Bitmap imageBitmap = backgroundDrawable.getBitmap();
            imageBitmap.recycle();

            backgroundDrawable = null;
            background = null;
        }

        if (sky != null) {
            DisplayUtils.recycleForeground(sky);
            sky = null;
        }

        if (smallCloud != null) {
            DisplayUtils.recycleForeground(smallCloud);
            smallCloud = null;
        }

        if (bigCloud != null) {
            DisplayUtils.recycleForeground(bigCloud);
            bigCloud = null;
        }

        if (leftDoor != null) {
            DisplayUtils.recycleForeground(leftDoor);
            leftDoor = null;
        }

        if (rightDoor != null) {
            DisplayUtils.recycleForeground(rightDoor);
            rightDoor = null;
        }

        // Released without a null check; onCreateView creates it each time the view is built.
        soundPool.release();
        soundPool = null;
        // Cleared so the animators and the zoom image are taken from the new views if the view is
        // created again.
        zoomInAnimator = null;
        zoomOutAnimator = null;
        zoomImage = null;
    }

    /**
     * Reports the pause to the tracker, whose isPaused the zoom-in end checks before sending
     * START. When detached, the thread is soft-released and the zoom view soft-released too. When
     * attached, the thread is paused only during ZOOM, and onReady later unpauses it.
     */
    @Override
    public void onPause() {
        super.onPause();
        lifecycleTracker.notifyEvent(ActivityStateTracker.LifecycleEvent.pause);

        if (getContext() == null) {
            if (animationThread != null) {
                applyPlaybackCommand(GameThread.ThreadState.STOP_AND_SOFT_RELEASE);

                if (zoomImage != null) {
                    zoomImage.softRelease();
                }
            }
        } else {
            if (getState() == GameState.ZOOM) {
                applyPlaybackCommand(GameThread.ThreadState.PAUSE);
            }
        }
    }

    /**
     * Needs showZoomItem to have run at least once, because that is where zoomInAnimator is built;
     * otherwise the start call below has no animator. Pivots are set to figurePosition before the
     * scale starts, so every view zooms toward the same point.
     */
    @Override
    public void startZoom() {
        // ZOOM is recorded before the animator starts, so onPause and onReady treat the scene as
        // zooming from here on.
        setState(GameState.ZOOM);

        if (getState() == GameState.ZOOM) {
            // The zoom view joins the thread's objects here; the next showZoomItem removes it
            // again before a new item replaces it.
            if (animationThread != null) {
                animationThread.addObject(zoomImage);
            }
        }


        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) zoomImage.getLayoutParams();

        zoomImage.setLayoutParams(params);
        DisplayUtils.setPivotFromPoint(figurePosition, zoomImage);

        DisplayUtils.setPivotFromPoint(figurePosition, leftDoor);
        DisplayUtils.setPivotFromPoint(figurePosition, rightDoor);
        DisplayUtils.setPivotFromPoint(figurePosition, background);
        DisplayUtils.setPivotFromViewPoint(figurePosition, smallCloud);
        DisplayUtils.setPivotFromViewPoint(figurePosition, bigCloud);

        zoomInAnimator.start();
    }

    /**
     * Reverses the zoom. Every view scales from the category scale back to 1, and each door
     * translates back to its setupBackground point without scaling; for example, a left door
     * placed at scaled x 150 with scale 1.5 and a start x of 200 goes to 300 on zoom-in and back
     * to 150 here. The posted end then hides the zoom view, returns the state to SHAKING, pauses
     * the thread and calls notifySceneEnd, in that order.
     */
    @Override
    public void startZoomOutAnimation() {
        // The zoom view's pivot is reset on each call; the other views keep the pivots startZoom
        // set.
        DisplayUtils.setPivotFromPoint(figurePosition, zoomImage);

        if (zoomOutAnimator == null) {
            final int desiredDuration = FarmFragment.getZoomOutDuration();
            final float scale = category.getScale();

            Point pivotPoint = category.getRightDoorStart();
            float nextXPositionRight = DisplayUtils.scaleWidth(pivotPoint.x);
            float nextYPositionRight = DisplayUtils.scaleHeight(pivotPoint.y);

            pivotPoint = category.getLeftDoorEnd();
            float nextXPosition = DisplayUtils.scaleWidth(pivotPoint.x);
            float nextYPosition = DisplayUtils.scaleHeight(pivotPoint.y);

            PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", scale, 1.0f);
            PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", scale, 1.0f);


            PropertyValuesHolder zoomImageScaleXHolder = PropertyValuesHolder.ofFloat("scaleX", scale, 1.0f);
            PropertyValuesHolder zoomImageScaleYHolder = PropertyValuesHolder.ofFloat("scaleY", scale, 1.0f);

            PropertyValuesHolder leftDoorTranslateXHolder = PropertyValuesHolder.ofFloat("translationX", nextXPosition);
            PropertyValuesHolder leftDoorTranslateYHolder = PropertyValuesHolder.ofFloat("translationY", nextYPosition);

            PropertyValuesHolder rightDoorTranslateXHolder = PropertyValuesHolder.ofFloat("translationX", nextXPositionRight);
            PropertyValuesHolder rightDoorTranslateYHolder = PropertyValuesHolder.ofFloat("translationY", nextYPositionRight);


            zoomOutAnimator = new AnimatorSet();
            zoomOutAnimator.play(ObjectAnimator.ofPropertyValuesHolder(smallCloud, scaleXHolder, scaleYHolder))
                    .with(ObjectAnimator.ofPropertyValuesHolder(bigCloud, scaleXHolder, scaleYHolder))
                    .with(ObjectAnimator.ofPropertyValuesHolder(background, scaleXHolder, scaleYHolder))
                    .with(ObjectAnimator.ofPropertyValuesHolder(zoomImage, zoomImageScaleXHolder, zoomImageScaleYHolder))
                    .with(ObjectAnimator.ofPropertyValuesHolder(leftDoor, scaleXHolder, scaleYHolder, leftDoorTranslateXHolder, leftDoorTranslateYHolder))
                    .with(ObjectAnimator.ofPropertyValuesHolder(rightDoor, scaleXHolder, scaleYHolder, rightDoorTranslateXHolder, rightDoorTranslateYHolder));

            zoomOutAnimator.setInterpolator(new DecelerateInterpolator());
            zoomOutAnimator.setDuration(desiredDuration);
            zoomOutAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);

                    if (getContext() == null) return;

                    DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_HARDWARE, smallCloud, bigCloud, leftDoor, rightDoor, background);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (getContext() == null) return;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            zoomImage.setAlpha(0.0f);
                            setState(GameState.SHAKING);
                            // PAUSE leaves the thread alive, so a later START or UNPAUSE wakes it
                            // with notifyWaiter.
                            applyPlaybackCommand(GameThread.ThreadState.PAUSE);
                            notifySceneEnd();
                        }
                    });

                    // The layer types are reset at once here, not inside the posted runnable as in
                    // the zoom-in end.
                    DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE, smallCloud, bigCloud, leftDoor, rightDoor, background);
                }
            });
        }

        zoomOutAnimator.start();

    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleTracker.notifyEvent(ActivityStateTracker.LifecycleEvent.onresume_running);
    }


    @Override
    public void onPauseChanged(GameThread thread) {
    }

    /**
     * Holds threadLock for the whole swap, so the zoom-in end's setRunning call never runs between
     * the removal and the replacement. GameImageFactory builds the view for index from the current
     * zoom view and the category scale. The fragment then registers as its listener and starts it
     * with itself as the callback.
     */
    @Override
    public void showZoomItem(final int index) {

        // Ignored while detached, before any animator or thread call is made.
        if (getContext() == null) return;

        synchronized (threadLock) {
            // the zoom-in animation is built once; later items replace the previous one on the thread
            if (firstRun) {
                buildZoomIn();
                firstRun = false;
            } else {
                animationThread.removeObject(zoomImage);
            }

            zoomImage = GameImageFactory.createAnimal(index, zoomImage, category.getScale());

            zoomImage.addListener(this);
            zoomImage.startWithCallback(this);
        }
    }

    @Override
    public void onFrameDrawn(GameThread thread) {
    }

    @Override
    public void onFrameUpdated(GameThread thread) {
    }

    @Override
    public void onZoomViewTapped() {
    }

    /**
     * Wakes the thread only during ZOOM; in SHAKING it stays as the zoom-out's PAUSE left it.
     */
    @Override
    public void onReady() {

        if (getState() == GameState.ZOOM) {
            applyPlaybackCommand(GameThread.ThreadState.UNPAUSE);
        }
    }

    @Override
    public void onLoaded(boolean ready) {
    }

    @Override
    public void onShutdown(GameThread thread) {
    }

    @Override
    public void onLoopEnded(GameCallbacks which) {
    }

    @Override
    public void onPaused(GameCallbacks which) {
    }

    @Override
    public void onTick(GameCallbacks which) {
    }

    @Override
    public void onDrawn(GameCallbacks which) {
    }

    @Override
    public void onResumed(GameCallbacks which) {
    }

    /**
     * Reports a figure animation end only for ANIMATION changes coming from the current zoom view,
     * so other change kinds and other senders are ignored.
     */
    @Override
    public void onEnded(GameCallbacks which, int modelIndex, GameImageView.ChangeKind changeKind) {
        if (changeKind == GameImageView.ChangeKind.ANIMATION) {
            if (which == zoomImage) {
                notifyFigureAnimationEnd();
            }
        }
    }

    @Override
    public void onStopped(GameCallbacks which) {
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Falls back to loading nextAnim itself when the base class returns none.
        // enableLayerHardware runs only when an animation exists, so scenes with no transition
        // never get the matching finish and ready calls.
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getContext(), nextAnim);
        }

        if (anim != null) {
            enableLayerHardware();
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {


                }

                @Override
                public void onAnimationEnd(Animation animation) {


                    if (getContext() != null) {
                        // The layers enabled in onCreateAnimation are turned off only here, and
                        // only while the fragment is attached.
                        disableLayerHardware();
                        notifyTransitionEnd();

                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        return anim;
    }

    /**
     * Only SHAKING and ZOOM are assigned in this class: SHAKING at creation and after a zoom-out,
     * ZOOM in startZoom.
     */
    private enum GameState {

        SHAKING,
        ZOOM,
        REWARD
    }
}
