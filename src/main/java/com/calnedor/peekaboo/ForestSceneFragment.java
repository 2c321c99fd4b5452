/*
 * Builds a forest scene from a CategoryConfig: sky, background, two doors and, when the config has
 * a front cloud, two clouds, each sized and placed by scaling logical coordinates through
 * DisplayUtils. showZoomItem must run before startZoom: its first call builds the zoom-in
 * AnimatorSet, and every call loads the figure into zoomImage. startZoom switches to ZOOM, hands
 * zoomImage to the game thread, pivots the views on the figure point and zooms in; the zoom-in end
 * marks the model running and starts the loop. startZoomOutAnimation reverses the scaling and door
 * moves, then hides the figure, returns to SHAKING, pauses the loop and reports the scene end.
 * Play state is guarded by stateLock, and thread commands and zoomImage swaps by threadLock.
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
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.animation.Category;
import app.animation.GameCallbacks;
import app.animation.LanguageListener;
import app.animation.ToggleListener;

// Fragment for a forest scene
public class ForestSceneFragment extends SceneFragment implements ActivityStateTracker.LifecycleListener, LanguageListener, ImageEventListener, ToggleListener {

    // Scene state
    private enum PlayState {
        /**
         * SHAKING is set when the view is created and again after a zoom-out. ZOOM is set by
         * startZoom. onPause and onReady act on the loop only while the state is ZOOM.
         */
        SHAKING,
        ZOOM,
        REWARD
    }

    // Configuration of the scene
    private CategoryConfig sceneConfig;

    // Play state
    private PlayState state;

    // Image container
    private FrameLayout container;

    // Scene images
    private ImageView background;
    /**
     * These views and the door fields are assigned in setupScene and setupClouds, and set to null
     * in onDestroyView after their images are released.
     */
    private ImageView sky;
    private ImageView smallCloud;
    private ImageView bigCloud;
    private ImageView leftDoor;
    private ImageView rightDoor;
    /**
     * Looked up from the layout in buildZoomIn, then replaced by the result of
     * GameImageFactory.createAnimal on every showZoomItem.
     */
    private GameImageView zoomImage;

    /**
     * Kept in a field so onDestroyView can detach the view's background and recycle this exact
     * bitmap; the other views go through DisplayUtils.recycleForeground.
     */
    private BitmapDrawable backgroundDrawable;

    // Zoom around this point
    private Point figurePosition;

    // Animation thread
    private GameThread gameThread;

    // Animators
    private AnimatorSet zoomInAnimator;
    /**
     * Built lazily by startZoomOutAnimation. Both animators are cleared in onDestroyView, so a
     * recreated view builds them again against its own views.
     */
    private AnimatorSet zoomOutAnimator;

    // Synchronization objects
    private Object stateLock;
    /**
     * stateLock is used only by getState and setState. threadLock is held by sendLoopCommand, by
     * showZoomItem while it swaps zoomImage, and by the zoom-in end runnable while it marks the
     * model running.
     */
    private Object threadLock;

    // Are we first invoked?
    private boolean firstRun;

    // Our thread handler
    private Handler handler;

    // Observes state changes in our activity
    private ActivityStateTracker lifecycleTracker;

    // Sounds
    private SoundPool soundPool;

    // Setup big cloud
    private void setupBigCloud(CategoryConfig sceneConfig) {
        int scaledWidth;
        int scaledHeight;
        int logicalWidth;
        int logicalHeight;

        int sceneResource;

        // Cloud height, the width follows the bitmap
        logicalHeight = 138;
        scaledHeight = DisplayUtils.toScaledHeight(logicalHeight);
        sceneResource = sceneConfig.getBackCloud();
        scaledWidth = DisplayUtils.scaledWidthFromResource(getResources(), scaledHeight, sceneResource);

        bigCloud = (GameImageView) container.findViewById(R.id.game_cloud_big_1);

        // Load scaled bitmap
        BitmapDrawable cloudImage = DisplayUtils.loadScaledBitmap(getResources(), sceneConfig.getBackCloud());

        // Big cloud position (relative to container)
        logicalWidth = 708;
        logicalHeight = 100;
        // The position (708, 100) is applied with setX/setY, and the layout params only carry
        // width and height. setX works by setting translationX relative to the view's layout left,
        // and translationX is the property the zoom animators later change.
        int bigCloudX = (int) DisplayUtils.scaleWidth(logicalWidth);
        int bigCloudY = (int) DisplayUtils.scaleHeight(logicalHeight);

        // Position the cloud relative to the image
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(scaledWidth, scaledHeight, Gravity.START | Gravity.TOP);
        bigCloud.setX(bigCloudX);
        bigCloud.setY(bigCloudY);
        bigCloud.setLayoutParams(layoutParams);

        DisplayUtils.setBackgroundDrawable(bigCloud, cloudImage);
    }

    // Setup scene and clouds
    private void setupClouds(CategoryConfig sceneConfig) {
        // Clouds are only set up when the scene has a front cloud
        if (sceneConfig.getFrontCloud() != 0) {
            // Without a front cloud, smallCloud and bigCloud stay null, and the null checks in
            // onDestroyView skip them.
            setupSmallCloud(sceneConfig);
            setupBigCloud(sceneConfig);
        }
    }

    /**
     * The left door is placed at its End point and the right door at its Start point. buildZoomIn
     * moves them to the opposite points (left Start, right End) while scaling, and the zoom-out
     * moves them back.
     */
    private void setupScene(CategoryConfig sceneConfig) {
        int sceneResource;

        // Sky loaded from config
        sceneResource = sceneConfig.getSkyImage();
        sky = container.findViewById(R.id.game_sky);
        BitmapDrawable skyImage = DisplayUtils.loadScaledBitmap(getResources(), sceneResource);
        DisplayUtils.setBackgroundDrawable(sky, skyImage);

        // Background for scene
        sceneResource = sceneConfig.getFrontBackground();
        background = container.findViewById(R.id.game_background);
        // Unlike the sky bitmap, this one is kept in a field for explicit recycling in
        // onDestroyView.
        backgroundDrawable = DisplayUtils.loadScaledBitmap(getResources(), sceneResource);
        DisplayUtils.setBackgroundDrawable(background, backgroundDrawable);

        int logicalWidth;
        int logicalHeight;
        Point point;

        // Left door size
        point = sceneConfig.getLeftDoorSize();
        // x is the door's width and y its height.
        logicalHeight = point.y;
        // Sizes use the toScaled* helpers, which return ints for LayoutParams. Positions use the
        // scale* helpers, which return floats for setX/setY.
        int leftDoorHeight = DisplayUtils.toScaledHeight(logicalHeight);
        logicalWidth = point.x;
        int leftDoorWidth = DisplayUtils.toScaledWidth(logicalWidth);

        // Left door position
        point = sceneConfig.getLeftDoorEnd();
        // The left door's resting point is getLeftDoorEnd, not getLeftDoorStart.
        logicalWidth = point.x;
        logicalHeight = point.y;
        float leftDoorStartX = DisplayUtils.scaleWidth(logicalWidth);
        float leftDoorStartY = DisplayUtils.scaleHeight(logicalHeight);

        leftDoor = container.findViewById(R.id.game_left_door);

        // Position the door relative to the image
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(leftDoorWidth, leftDoorHeight, Gravity.START | Gravity.TOP);

        // Load scaled bitmap
        BitmapDrawable leftDoorImage = DisplayUtils.loadScaledBitmap(getResources(), sceneConfig.getLeftDoorImage());

        DisplayUtils.setBackgroundDrawable(leftDoor, leftDoorImage);
        leftDoor.setLayoutParams(layoutParams);
        leftDoor.setX(leftDoorStartX);
        leftDoor.setY(leftDoorStartY);

        // Right door size
        point = sceneConfig.getRightDoorSize();
        logicalHeight = point.y;
        int rightDoorHeight = DisplayUtils.toScaledHeight(logicalHeight);
        logicalWidth = point.x;
        int rightDoorWidth = DisplayUtils.toScaledWidth(logicalWidth);

        // Right door position
        point = sceneConfig.getRightDoorStart();
        // The right door's resting point is getRightDoorStart, the mirror of the left door.
        logicalWidth = point.x;
        logicalHeight = point.y;
        float rightDoorStartX = DisplayUtils.scaleWidth(logicalWidth);
        float rightDoorStartY = DisplayUtils.scaleHeight(logicalHeight);

        rightDoor = container.findViewById(R.id.game_right_door);

        // Load scaled bitmap
        BitmapDrawable rightDoorImage = DisplayUtils.loadScaledBitmap(getResources(), sceneConfig.getRightDoorImage());

        // Position the door relative to the image
        DisplayUtils.setBackgroundDrawable(rightDoor, rightDoorImage);
        // A new LayoutParams object is made because the earlier one is now attached to leftDoor.
        layoutParams = new FrameLayout.LayoutParams(rightDoorWidth, rightDoorHeight, Gravity.START | Gravity.TOP);
        rightDoor.setLayoutParams(layoutParams);
        rightDoor.setX(rightDoorStartX);
        rightDoor.setY(rightDoorStartY);
    }

    // Setup small cloud
    private void setupSmallCloud(CategoryConfig sceneConfig) {
        int scaledWidth;
        int scaledHeight;
        int logicalWidth;
        int logicalHeight;

        int sceneResource;

        // Cloud height, the width follows the bitmap
        logicalHeight = 103;
        // The small cloud is 103 logical units high and is placed at (120, 20). Its width comes
        // from the bitmap, as with the big cloud.
        scaledHeight = DisplayUtils.toScaledHeight(logicalHeight);
        sceneResource = sceneConfig.getFrontCloud();
        scaledWidth = DisplayUtils.scaledWidthFromResource(getResources(), scaledHeight, sceneResource);

        // Small cloud position (relative to container)
        logicalWidth = 120;
        logicalHeight = 20;
        float smallCloudX = DisplayUtils.scaleWidth(logicalWidth);
        float smallCloudY = DisplayUtils.scaleHeight(logicalHeight);

        smallCloud = (GameImageView) container.findViewById(R.id.game_cloud_small_1);

        // Load scaled bitmap
        BitmapDrawable cloudImage = DisplayUtils.loadScaledBitmap(getResources(), sceneConfig.getFrontCloud());

        // Position the cloud relative to the image
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(scaledWidth, scaledHeight, Gravity.START | Gravity.TOP);
        smallCloud.setLayoutParams(layoutParams);
        DisplayUtils.setBackgroundDrawable(smallCloud, cloudImage);
        smallCloud.setX(smallCloudX);
        smallCloud.setY(smallCloudY);
    }

    // Thread synchronized state access
    private PlayState getState() {
        // onCreateView assigns state directly before stateLock exists. After that, every read and
        // write goes through these two methods.
        synchronized (stateLock) {
            return state;
        }
    }

    // Thread synchronized state access
    private void setState(PlayState state) {
        synchronized(stateLock) {
            this.state = state;
        }
    }

    // Build the zoom-in animation once
    private void buildZoomIn() {
        // Built once per view; later calls do nothing. The view references are captured here, so
        // views replaced afterwards are not animated.
        if (zoomInAnimator == null) {
            // On the first call, zoomImage is null, so it comes from the layout. showZoomItem then
            // passes it to createAnimal.
            if (zoomImage == null) {
                zoomImage = container.findViewById(R.id.game_zoom_animation);
            }

            // A single scale factor drives every view. The duration comes from FarmFragment's
            // static getter, so it is shared with that scene.
            float scale = sceneConfig.getScale();
            int scaledDurationMs = FarmFragment.getZoomInDuration();

            Point point;
            float logicalWidth;
            float logicalHeight;
            float leftDoorStartX;
            float leftDoorStartY;
            float rightDoorEndX;
            float rightDoorEndY;

            // Left door target position
            point = sceneConfig.getLeftDoorStart();
            logicalWidth = point.x;
            logicalHeight = point.y;
            // The left door's target is getLeftDoorStart, the reverse of the End point used in
            // setupScene.
            leftDoorStartX = DisplayUtils.scaleWidth(point.x);
            leftDoorStartY = DisplayUtils.scaleHeight(point.y);

            // Right door target position
            point = sceneConfig.getRightDoorEnd();
            logicalWidth = point.x;
            logicalHeight = point.y;
            rightDoorEndX = DisplayUtils.scaleWidth(point.x);
            rightDoorEndY = DisplayUtils.scaleHeight(point.y);

            // Scaling
            PropertyValuesHolder scaleXProp = PropertyValuesHolder.ofFloat("scaleX", 1.0f, scale);
            PropertyValuesHolder scaleYProp = PropertyValuesHolder.ofFloat("scaleY", 1.0f, scale);

            // Left door translation
            PropertyValuesHolder leftXProp = PropertyValuesHolder.ofFloat("translationX", (leftDoorStartX * scale));
            // Each translation holder gives only an end value, so the animation starts from the
            // door's current translation. The target is multiplied by scale: a point scaled to 100
            // px with scale 2 ends at translation 200.
            PropertyValuesHolder leftYProp = PropertyValuesHolder.ofFloat("translationY", (leftDoorStartY * scale));

            // Right door translation
            PropertyValuesHolder rightXProp = PropertyValuesHolder.ofFloat("translationX", (rightDoorEndX * scale));
            PropertyValuesHolder rightYProp = PropertyValuesHolder.ofFloat("translationY", (rightDoorEndY * scale));

            zoomInAnimator = new AnimatorSet();
            // The clouds, background, zoom image and both doors start together and share one
            // duration and one decelerate interpolator.
            zoomInAnimator.play(ObjectAnimator.ofPropertyValuesHolder(smallCloud, scaleXProp, scaleYProp)).with(ObjectAnimator.ofPropertyValuesHolder(bigCloud, scaleXProp, scaleYProp)).with(ObjectAnimator.ofPropertyValuesHolder(background, scaleXProp, scaleYProp)).with(ObjectAnimator.ofPropertyValuesHolder(zoomImage, scaleXProp, scaleYProp)).with(ObjectAnimator.ofPropertyValuesHolder(leftDoor, scaleXProp, scaleYProp, leftXProp, leftYProp)).with(ObjectAnimator.ofPropertyValuesHolder(rightDoor, scaleXProp, scaleYProp, rightXProp, rightYProp));
            zoomInAnimator.setDuration(scaledDurationMs);
            zoomInAnimator.setInterpolator(new DecelerateInterpolator());
            zoomInAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The activity check skips work once the fragment is detached. The runnable
                    // checks again because it runs later on the handler's thread.
                    super.onAnimationEnd(animation);
                    if (getActivity() != null) {
                        // Run on the GUI thread
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    // The running flag is set under threadLock, the lock
                                    // showZoomItem holds while it replaces zoomImage, so it lands
                                    // on the model now in use.
                                    synchronized (threadLock) {
                                        if (zoomImage != null) {
                                            AnimationModel model = zoomImage.getCurrentModelInUse();
                                            model.setRunning(true);
                                        }
                                    }
                                    // Only start animation if we are not stopped
                                    if (!lifecycleTracker.isPaused()) {
                                        // While stopped, the thread is not started here;
                                        // onReady unpauses it if the state is still ZOOM.
                                        sendLoopCommand(GameThread.ThreadState.START);
                                    }

                                    // Switch back to software layer
                                    DisplayUtils.setLayerTypeForViews(ImageView.LAYER_TYPE_NONE, smallCloud, bigCloud, leftDoor, rightDoor, background);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onAnimationStart(Animator animator) {
                    // The hardware layer is enabled only for the transition and is reset to
                    // LAYER_TYPE_NONE in the end runnable.
                    super.onAnimationStart(animator);
                    if (getActivity() != null) {
                        // Switch to hardware layer for the transition
                        DisplayUtils.setLayerTypeForViews(ImageView.LAYER_TYPE_HARDWARE, smallCloud, bigCloud, leftDoor, rightDoor, background);
                    }
                }
            });
        }
    }

    // Handle thread state changes
    private boolean sendLoopCommand(GameThread.ThreadState requestState) {
        // Returns true when a command was applied. The two release commands act even with no
        // activity. A full release nulls gameThread, so after it every command returns false until
        // onCreateView creates a new thread. A soft release calls shutdown but keeps the
        // reference.
        synchronized (threadLock) {
            boolean handled = false;
            if (gameThread != null) {
                // Always destroy thread, even if the activity is gone
                if (requestState == GameThread.ThreadState.STOP_AND_FULL_RELEASE) {
                    gameThread.fullRelease();
                    gameThread = null;
                    if (zoomImage != null) {
                        zoomImage.fullRelease();
                    }
                    handled = true;
                } else if (requestState == GameThread.ThreadState.STOP_AND_SOFT_RELEASE) {
                    gameThread.shutdown();
                    handled = true;
                } else if (getActivity() != null) {
                    // Commands other than the two releases act only with an attached activity. A
                    // state with no case here leaves handled false.
                    switch (requestState) {
                        case START:
                            // A Thread object can be started only once, so a live thread is woken
                            // with notifyWaiter instead. UNPAUSE below uses the same logic as
                            // START.
                            if (!gameThread.isAlive()) {
                                gameThread.start();
                            } else {
                                gameThread.notifyWaiter();
                            }
                            handled = true;
                            break;
                        case PAUSE:
                            gameThread.requestPause();
                            handled = true;
                            break;
                        case UNPAUSE:
                            if (!gameThread.isAlive()) {
                                gameThread.start();
                            } else {
                                gameThread.notifyWaiter();
                            }
                            handled = true;
                            break;
                    }
                }
            }
            return handled;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup order matters: container must be assigned before setupScene and setupClouds look
        // up views. The no-argument Handler binds to the looper of the thread running this method,
        // so the animator runnables post back to the same thread.
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.game_category_view, container, false);

        // Setup activity lifecycle notifications (used to restart animation)
        lifecycleTracker = new ActivityStateTracker(this);

        this.container = view.findViewById(R.id.container);

        // Zoom state
        state = PlayState.SHAKING;
        stateLock = new Object();

        // Sound pool
        soundPool = DisplayUtils.createSoundPool(4);

        // createDeck supplies every resource id, size and position used below. figurePosition is
        // scaled once here and reused as the pivot for both zoom directions.
        CategoryConfig sceneConfig = Category.FOREST.createDeck();

        // Figure position
        figurePosition = DisplayUtils.scalePoint(sceneConfig.getFigurePosition());

        // First run flag
        firstRun = true;
        // firstRun tells the first showZoomItem to build the zoom-in animator instead of removing
        // a previous model from the thread.
        threadLock = new Object();

        // Main loop setup
        gameThread = new GameThread(this);

        // Save selected object
        this.sceneConfig = sceneConfig;

        // Scene setup
        setupScene(sceneConfig);

        // Clouds as needed
        setupClouds(sceneConfig);

        // Handler for messages on the GUI thread
        handler = new Handler();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pending runnables are dropped first, so an animator end runnable cannot run against the
        // views released and nulled below.
        handler.removeCallbacksAndMessages(null);

        // Switch back to software layer
        DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE, smallCloud, bigCloud, leftDoor, rightDoor, background);
        if (gameThread != null) {
            // The thread and zoomImage are fully released before the view images are recycled.
            sendLoopCommand(GameThread.ThreadState.STOP_AND_FULL_RELEASE);
        }

        // Release static background
        if (backgroundDrawable != null) {
            // The background is detached before its bitmap is recycled, so the view no longer
            // references the recycled bitmap.
            DisplayUtils.setBackgroundDrawable(background, null);
            backgroundDrawable.getBitmap().recycle();
            backgroundDrawable = null;
            background = null;
        }

        // Release all other views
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
        // Released and set to null together with the views, so a recreated view must create the
        // pool again in onCreateView.
        soundPool.release();
        soundPool = null;
        // Cleared so the animators and the zoom image are taken from the new views if the view is
        // created again.
        zoomInAnimator = null;
        zoomOutAnimator = null;
        zoomImage = null;
    }

    @Override
    public void onPause() {
        // The tracker is notified first. When the activity is finishing, the thread and zoom image
        // get only a soft release, and the thread reference is kept for the full release in
        // onDestroyView. Otherwise the loop is paused, and only during ZOOM.
        super.onPause();

        // Notify of pause
        lifecycleTracker.notifyEvent(ActivityStateTracker.LifecycleEvent.pause);
        if (getActivity().isFinishing()) {
            if (gameThread != null) {
                sendLoopCommand(GameThread.ThreadState.STOP_AND_SOFT_RELEASE);

                if (zoomImage != null) {
                    zoomImage.softRelease();
                }
            }
        } else if (getState() == PlayState.ZOOM) {
            sendLoopCommand(GameThread.ThreadState.PAUSE);
        }
    }

    @Override
    public void startZoom() {
        // Needs zoomImage and zoomInAnimator, which come from showZoomItem. The state is set
        // before zoomImage is added to the thread, so a concurrent onReady already sees ZOOM.
        setState(PlayState.ZOOM);

        // Add the zoom image to the game thread
        if (getState() == PlayState.ZOOM && gameThread != null) {
            gameThread.addObject(zoomImage);
        }

        FrameLayout.LayoutParams layoutParams;

        layoutParams = (FrameLayout.LayoutParams) zoomImage.getLayoutParams();
        // Setting the same params again makes the view request a new layout pass.
        zoomImage.setLayoutParams(layoutParams);

        // Pivot at figure position
        DisplayUtils.setPivotFromPoint(figurePosition, zoomImage);

        // Every zoomed view pivots on the same figure point, so they all scale around one spot.
        // The clouds use the view-point variant of the helper.
        DisplayUtils.setPivotFromPoint(figurePosition, leftDoor);
        DisplayUtils.setPivotFromPoint(figurePosition, rightDoor);
        DisplayUtils.setPivotFromPoint(figurePosition, background);
        DisplayUtils.setPivotFromViewPoint(figurePosition, smallCloud);
        DisplayUtils.setPivotFromViewPoint(figurePosition, bigCloud);

        // Start animation
        zoomInAnimator.start();
    }

    @Override
    public void startZoomOutAnimation() {
        // Only zoomImage's pivot is reset here. The other views keep the pivots set in startZoom.
        float scale;

        DisplayUtils.setPivotFromPoint(figurePosition, zoomImage);

        // Build the animation once per view
        if (zoomOutAnimator == null) {

            int scaledDurationMs = FarmFragment.getZoomOutDuration();
            scale = sceneConfig.getScale();

            Point point;
            float logicalWidth;
            float logicalHeight;
            float leftDoorEndX;
            float leftDoorEndY;
            float rightDoorStartX;
            float rightDoorStartY;

            // Right door position
            point = sceneConfig.getRightDoorStart();
            logicalWidth = point.x;
            logicalHeight = point.y;
            // The doors head back to their resting points from setupScene (right to Start, left to
            // End) without a scale factor, because the scale returns to 1.
            rightDoorStartX = DisplayUtils.scaleWidth(point.x);
            rightDoorStartY = DisplayUtils.scaleHeight(point.y);

            // Left door position
            point = sceneConfig.getLeftDoorEnd();
            logicalWidth = point.x;
            logicalHeight = point.y;
            leftDoorEndX = DisplayUtils.scaleWidth(point.x);
            leftDoorEndY = DisplayUtils.scaleHeight(point.y);

            // Scaling
            PropertyValuesHolder scaleXProp = PropertyValuesHolder.ofFloat("scaleX", scale, 1.0f);
            PropertyValuesHolder scaleYProp = PropertyValuesHolder.ofFloat("scaleY", scale, 1.0f);
            // The scene views animate with the second pair of holders, and the zoom image with the
            // first pair.
            PropertyValuesHolder scaleX2Prop = PropertyValuesHolder.ofFloat("scaleX", scale, 1.0f);
            PropertyValuesHolder scaleY2Prop = PropertyValuesHolder.ofFloat("scaleY", scale, 1.0f);

            // Left door translation
            PropertyValuesHolder leftXProp = PropertyValuesHolder.ofFloat("translationX", leftDoorEndX);
            // With a single end value, each door animates from its current scaled translation back
            // to the setupScene value: from 200 back to 100 when the scale is 2.
            PropertyValuesHolder leftYProp = PropertyValuesHolder.ofFloat("translationY", leftDoorEndY);

            // Right door translation
            PropertyValuesHolder rightXProp = PropertyValuesHolder.ofFloat("translationX", rightDoorStartX);
            PropertyValuesHolder rightYProp = PropertyValuesHolder.ofFloat("translationY", rightDoorStartY);

            zoomOutAnimator = new AnimatorSet();
            // These are the same six targets as the zoom-in, so all views return to scale 1
            // together.
            zoomOutAnimator.play(ObjectAnimator.ofPropertyValuesHolder(smallCloud, scaleX2Prop, scaleY2Prop)).with(ObjectAnimator.ofPropertyValuesHolder(bigCloud, scaleX2Prop, scaleY2Prop)).with(ObjectAnimator.ofPropertyValuesHolder(background, scaleX2Prop, scaleY2Prop)).with(ObjectAnimator.ofPropertyValuesHolder(zoomImage, scaleXProp, scaleYProp)).with(ObjectAnimator.ofPropertyValuesHolder(leftDoor, scaleX2Prop, scaleY2Prop, leftXProp, leftYProp)).with(ObjectAnimator.ofPropertyValuesHolder(rightDoor, scaleX2Prop, scaleY2Prop, rightXProp, rightYProp));
            zoomOutAnimator.setInterpolator(new DecelerateInterpolator());
            zoomOutAnimator.setDuration(scaledDurationMs);

            // Watch for the end of the scaling animation
            zoomOutAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (getActivity() != null) {
                        // Run on the GUI thread
                        handler.post(new Runnable() {

                            // Hide the zoom image and notify listeners
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    // Hides the zoom image and returns to SHAKING before the loop
                                    // is paused and the scene end is reported.
                                    zoomImage.setAlpha(0.0f);
                                    // Switching to SHAKING before pausing means a later onReady
                                    // will not unpause the loop.
                                    setState(PlayState.SHAKING);
                                    sendLoopCommand(GameThread.ThreadState.PAUSE);
                                    notifySceneEnd();
                                }
                            }
                        });
                        // Unlike the zoom-in, the layer reset here runs directly in the callback
                        // rather than inside the posted runnable.
                        DisplayUtils.setLayerTypeForViews(ImageView.LAYER_TYPE_NONE, smallCloud, bigCloud, leftDoor, rightDoor, background);
                    }
                }

                @Override
                public void onAnimationStart(Animator animator) {
                    super.onAnimationStart(animator);
                    if (getActivity() != null) {
                        // Switch to hardware layer for the transition
                        DisplayUtils.setLayerTypeForViews(ImageView.LAYER_TYPE_HARDWARE, smallCloud, bigCloud, leftDoor, rightDoor, background);
                    }
                }
            });
        }
        zoomOutAnimator.start();
    }

    @Override
    public void onResume() {
        // The tracker records the resume. The loop itself is not restarted here; while in ZOOM,
        // onReady unpauses it.
        super.onResume();

        // Notify of resume
        lifecycleTracker.notifyEvent(ActivityStateTracker.LifecycleEvent.onresume_running);
    }

    // Zoom the provided id
    @Override
    public void showZoomItem(int itemId) {
        // The whole swap happens under threadLock, so sendLoopCommand and the zoom-in end runnable
        // never see zoomImage half replaced.
        if (getActivity() != null) {
            synchronized(threadLock) {
                // First time setup for this fragment
                if (firstRun) {
                    buildZoomIn();
                    firstRun = false;
                } else {
                    // Remove the previous model from the game thread
                    gameThread.removeObject(zoomImage);
                }

                // Setup the zoom image for the new item
                zoomImage = GameImageFactory.createAnimal(itemId, zoomImage, sceneConfig.getScale());
                // This fragment registers as the image's listener, which routes animation changes
                // to onEnded. Then the figure's animation starts.
                zoomImage.addListener(this);

                zoomImage.startWithCallback(this);
            }
        }
    }

    /**
     * Taps on the zoom view have no effect in this scene.
     */
    @Override
    public void onZoomViewTapped() {
    }

    //
    // Game thread callbacks
    //

    @Override
    public void onFrameUpdated(GameThread thread) {
    }

    /**
     * Like onFrameUpdated above, this and the other empty callbacks do nothing here. Only onEnded
     * and onReady act.
     */
    @Override
    public void onLoopEnded(GameCallbacks image) {
    }

    @Override
    public void onLoaded(boolean ready) {
    }

    @Override
    public void onTick(GameCallbacks image) {
    }

    @Override
    public void onPaused(GameCallbacks image) {
    }

    @Override
    public void onEnded(GameCallbacks image, int modelIndex, GameImageView.ChangeKind kind) {
        // Report the figure's animation end when the zoom image reports an animation change
        if (kind == GameImageView.ChangeKind.ANIMATION && image == zoomImage) {
            // Only animation changes from the current zoom image are reported.
            notifyFigureAnimationEnd();
        }
    }

    @Override
    public void onStopped(GameCallbacks image) {
    }

    @Override
    public void onFrameDrawn(GameThread thread) {
    }

    @Override
    public void onDrawn(GameCallbacks image) {
    }

    @Override
    public void onResumed(GameCallbacks image) {
    }

    @Override
    public void onPauseChanged(GameThread thread) {
    }

    @Override
    public void onReady() {
        // Resumes the loop only while zooming. In SHAKING, the thread stays paused after a
        // zoom-out.
        if (getState() == PlayState.ZOOM) {
            sendLoopCommand(GameThread.ThreadState.UNPAUSE);
        }
    }

    @Override
    public void onShutdown(GameThread thread) {
    }

    //
    // Framework callbacks
    //

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, final int nextAnim) {

        // Find transition animation (if any)
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        if (anim == null && nextAnim != 0) {
            // Falls back to loading the resource id when the superclass supplies no animation.
            // With nextAnim 0 and no superclass animation, null is returned and the layer stays
            // unchanged.
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }
        if (anim != null) {
            // Switch to hardware accelerated layer for duration of animation
            enableLayerHardware();
            // setAnimationListener holds one listener, so this replaces any listener already on
            // the animation.
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation a) {
                }

                @Override
                public void onAnimationRepeat(Animation a) {
                }

                @Override
                public void onAnimationEnd(Animation a) {
                    if (getActivity() != null) {
                        // Switch back to software layer
                        disableLayerHardware();
                        // The transition end is reported only when an animation ran and the activity is
                        // still attached.
                        notifyTransitionEnd();
                    }
                }
            });
        }
        // The caller gets null when there is no transition.
        return anim;
    }
}
