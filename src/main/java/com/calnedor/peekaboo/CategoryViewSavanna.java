/*
 * Runs one savanna peek-a-boo round: a picture shakes on shakeLoop and plays its shake sound each
 * time its animation restarts at frame 0. Tapping the picture or the hill area zooms in. The
 * doors, background, hill and back button all scale about one pivot while an animal from
 * animalCycle plays on zoomLoop. When that animal's animation ends, a tap zooms back out and
 * either the next animal is set up or the reward scene starts. The stage field (guarded by
 * stageLock) decides which loop or scene onPause and onReady pause and resume, and sceneLock
 * guards zoomImage and zoomLoop.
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
import android.graphics.Point;
import android.graphics.Rect;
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
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import app.animation.Category;
import app.animation.GameCallbacks;
import app.animation.IdleTimer;
import app.animation.LanguageListener;
import app.animation.PictureListener;
import app.animation.ToggleListener;

/**
 * Receives game-thread callbacks as well as UI events; onPauseChanged checks the current looper
 * because it may be called off the main thread.
 */
public class CategoryViewSavanna extends Activity implements
		ActivityStateTracker.LifecycleListener, LanguageListener,
		ImageEventListener, ToggleListener, PictureListener {
	/**
	 * Drives the zoomed animal; controlZoomLoop sets it to null on full release, so every user
	 * checks for null first.
	 */
	private GameThread zoomLoop;

	private GameImageView zoomImage;
	private FrameLayout container;
	private CategoryConfig levelConfig;
	private Point pivot;
	private ImageButton backButton;
	private ActivityStateTracker tracker;
	/**
	 * The three flags choose which branch of dispatchTouchEvent handles a tap; the zoom flag is
	 * tested first, then the reward flag, then the return flag.
	 */
	private AtomicBoolean zoomEnabled;
	private AtomicBoolean returnEnabled;
	private AtomicBoolean rewardTapEnabled = new AtomicBoolean(false);
	private Handler uiHandler;
	private GameThread shakeLoop;
	/**
	 * True until the first setupAnimal call, which builds the doors; later calls swap the animal
	 * instead.
	 */
	private boolean firstEntry;
	private SoundPool soundPool;
	/**
	 * -1 means no shake-sound stream is tracked.
	 */
	private int streamId;
	private int soundId;
	/**
	 * Frame index seen on the previous shake-loop frame; reset to -1 on pause so the next frame 0
	 * counts as a restart.
	 */
	private int lastModelIndex;
	private BitmapDrawable frontDrawable;
	private BitmapDrawable backgroundDrawable;
	private ImageView leftDoor;
	private ImageView rightDoor;
	private ImageView backgroundView;
	/**
	 * Hill rectangle in scaled pixels; a tap inside it also starts the zoom.
	 */
	private Rect touchArea;
	private int doorSoundId;
	private Stage stage;
	private Object stageLock;
	private Object sceneLock;
	private ImageView savannaHill;
	private Point hillPosition;
	private CategoryViewForest.ShuffledCycle animalCycle;
	private RewardScene rewardController;
	private FrameLayout rewardContainer;
	/**
	 * Both animator sets are built on first use and then reused for every later zoom.
	 */
	private AnimatorSet zoomInSet;
	private AnimatorSet zoomOutSet;
	private Handler handler;
	private Runnable hideBarsTask;
	private Timer timer;
	private GameImageView shakingImage;
	private IdleTimer idleTimer;

	@Override
	public void onLoopEnded(GameCallbacks image) {

	}

	/**
	 * Runs before any view sees the event, so a matched tap is consumed here and never reaches the
	 * views. Inside the zoom phase, taps on the picture or hill start the zoom and taps on the
	 * back button go to the menu. In the reward phase, a tap on the background resumes the reward
	 * scene. After an animal finishes, a tap on it or on the background zooms out. Anything else
	 * falls through to normal dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (zoomEnabled.get()) {
			if (DisplayUtils.isTouchInside(ev, shakingImage)
					|| isTouchInZoomArea(ev)) {
				// onZoomStart ignores the tap unless the zoom model is complete.
				onZoomStart();
				return true;
			} else if (DisplayUtils.isTouchInside(ev, backButton)) {
				DisplayUtils.applyDarkTint(backButton);
				goToMenu();
				return true;
			}
		} else if (rewardTapEnabled.get()
				&& DisplayUtils.isTouchInside(ev, backgroundView)) {
			rewardController.resumeIfPaused();
			return true;
		} else if (returnEnabled.get()) {
			if (DisplayUtils.isTouchInside(ev, zoomImage)
					|| DisplayUtils.isTouchInside(ev, backgroundView)) {
				returnFromZoom();
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onLoaded(boolean ready) {
		// The flag is set whatever the value of ready. This re-enables zooming after
		// onZoomStart cleared it.
		zoomEnabled.set(true);
	}

	/**
	 * Only a successful finish of this activity's own reward scene leaves for the menu.
	 */
	@Override
	public void onRewardFinished(RewardScene scene, boolean success) {
		if (scene == rewardController && success)
			goToMenu();
	}

	@Override
	public void onTick(GameCallbacks image) {
	}

	@Override
	public void onPaused(GameCallbacks image) {

	}

	/**
	 * Only the end of the zoomed animal's own animation re-enables the return tap, so the zoom-out
	 * can't start while the animal is still playing.
	 */
	@Override
	public void onEnded(GameCallbacks image, int key,
			GameImageView.ChangeKind changeKind) {
		if (changeKind == GameImageView.ChangeKind.ANIMATION
				&& image == zoomImage)
			returnEnabled.set(true);
	}

	@Override
	public void onStopped(GameCallbacks image) {

	}

	/**
	 * When the shake loop shuts down, any shake sound still tracked in streamId is stopped.
	 */
	@Override
	public void onShutdown(GameThread thread) {
		if (thread == shakeLoop)
			handleSound(SoundAction.STOP);

	}

	private enum SoundAction {
		PLAY, STOP, PAUSE
	}

	private enum Stage {
		SHAKING, ZOOM, REWARD
	}

	@Override
	public void onDrawn(GameCallbacks image) {
	}

	/**
	 * Left empty, so the back key does nothing; the on-screen back button is the way out.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Fields used by the setup methods are set before those methods are called: shakeLoop exists
	 * before setupShakingImage registers the picture with it, and pivot exists before zooming.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The DisplayUtils scaling helpers are used by every setup step below, so this runs first.
		DisplayUtils.killProcessIfAllowed();

		idleTimer = new IdleTimer();

		setContentView(R.layout.game_category_view_savanna);

		tracker = new ActivityStateTracker(this);

		startHideBars();

		container = findViewById(R.id.container);
		stage = Stage.SHAKING;

		stageLock = new Object();

		streamId = -1;

		soundPool = DisplayUtils.createSoundPool(4);
		CategoryConfig config = readCategory().createDeck();

		lastModelIndex = -1;

		firstEntry = true;

		sceneLock = new Object();

		shakeLoop = new GameThread(this, 400);

		zoomLoop = new GameThread(this);

		zoomEnabled = new AtomicBoolean(false);
		returnEnabled = new AtomicBoolean(false);

		levelConfig = config;

		// Design-space figure position scaled to the screen; every view in the zoom uses it as its
		// scale pivot.
		pivot = DisplayUtils.scalePoint(config.getFigurePosition());

		animalCycle = new CategoryViewForest.ShuffledCycle(config.getFrameOrder());

		loadBackground(config);

		setupShakingImage(config);

		setupSavannaHill();

		addBackButton();

		uiHandler = new Handler();

		// setupAnimal is posted rather than called, so it runs on a later pass of the main loop
		// after onCreate has returned.
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				setupAnimal();
			}
		});
	}

	private void addBackButton() {
		backButton = DisplayUtils.createBackButton(this);
		container.addView(backButton);
	}

	/**
	 * Synchronized because frame and pause callbacks and the UI can call it. PLAY stops the
	 * tracked stream first, so at most one shake sound plays at a time. PAUSE keeps streamId, so a
	 * later STOP can still stop that stream. STOP clears streamId back to -1.
	 */
	private synchronized void handleSound(SoundAction action) {
		if (action == SoundAction.PLAY) {
			if (streamId != -1) {
				soundPool.stop(streamId);
			}

			streamId = soundPool.play(soundId, 1, 1, 1, 0, 1);
		} else if (action == SoundAction.PAUSE) {
			if (streamId != -1) {
				soundPool.pause(streamId);
			}
		} else if (action == SoundAction.STOP) {
			if (streamId != -1) {
				soundPool.stop(streamId);
				streamId = -1;

			}
		}
	}

	/**
	 * Plays the shake sound only on the update where a running model first reaches frame 0. For
	 * example, frames 2, 3, 0 play the sound at 0 because the last index was 3. A second update
	 * still at 0 plays nothing, because index then equals lastModelIndex.
	 */
	private void checkSoundStart() {
		AnimationModel model = shakingImage.getCurrentModelInUse();
		int index = model.getCurrentFrame();
		if (model.isRunning() && index == 0 && index != lastModelIndex)
			handleSound(SoundAction.PLAY);
		lastModelIndex = index;
	}

	private FrameLayout loadBackground(CategoryConfig config) {
		// setup background
		int backgroundResId = config.getBackBackground();
		backgroundView = (ImageView) container
				.findViewById(R.id.game_background);
		backgroundDrawable = DisplayUtils.loadScaledBitmap(this.getResources(),
				backgroundResId);
		DisplayUtils.setBackgroundDrawable(backgroundView, backgroundDrawable);

		return container;
	}

	/**
	 * The size and peek position come from the config in design units and are scaled to the
	 * screen. The position is applied as left and top margins under LEFT|TOP gravity. The model is
	 * loaded before being attached, and adding the picture to shakeLoop makes the loop animate it.
	 */
	private void setupShakingImage(CategoryConfig config) {
		Point sz = config.getFrontSize();
		int frontWidth = DisplayUtils.toScaledWidth(sz.x);
		int frontHeight = DisplayUtils.toScaledHeight(sz.y);

		Point peekPositionPoint = config.getPeekPosition();
		int peekPositionX = (int) DisplayUtils.scaleWidth(peekPositionPoint.x);
		int peekPositionY = (int) DisplayUtils.scaleHeight(peekPositionPoint.y);

		ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(
				frontWidth, frontHeight, Gravity.LEFT | Gravity.TOP);
		params.setMargins(peekPositionX, peekPositionY, 0, 0);

		AnimationModel model = config.buildAnimation();
		model.load(this.getResources());

		shakingImage = (GameImageView) container
				.findViewById(R.id.game_shaking);
		shakingImage.setModels(model);
		shakingImage.setLayoutParams(params);
		soundId = soundPool.load(this, config.getShakeSound(), 1);

		shakeLoop.addObject(shakingImage);
	}

	/**
	 * Translation is reset first, so an offset left over from an earlier zoom-out does not shift
	 * the animal.
	 */
	private void playZoomInAnimation() {

		zoomImage.setTranslationX(0);
		zoomImage.setTranslationY(0);

		if (zoomInSet == null) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) zoomImage
					.getLayoutParams();
			zoomImage.setLayoutParams(params);

			// Every zoomed view scales about the same pivot, so together they grow like a single
			// picture.
			DisplayUtils.setPivotFromPoint(pivot, backButton);
			DisplayUtils.setPivotFromPoint(pivot, leftDoor);
			DisplayUtils.setPivotFromPoint(pivot, rightDoor);
			DisplayUtils.setPivotFromPoint(pivot, backgroundView);
			DisplayUtils.setPivotFromPoint(pivot, savannaHill);

			// The duration in ms is taken from getZoomInDuration.
			float scale = this.levelConfig.getScale();
			int millis = this.levelConfig.getZoomInDuration();

			Point leftDoorStartPoint = levelConfig.getLeftDoorStart();
			float scaledX = DisplayUtils.scaleWidth(leftDoorStartPoint.x);
			float scaledY = DisplayUtils.scaleHeight(leftDoorStartPoint.y);

			Point rightDoorEndPoint = levelConfig.getRightDoorEnd();
			float rightEndX = DisplayUtils.scaleWidth(rightDoorEndPoint.x);
			float rightEndY = DisplayUtils.scaleHeight(rightDoorEndPoint.y);

			// The hill slides down by 600 design units while it scales only in X.
			float downTranslation = DisplayUtils.scaleHeight(600);

			PropertyValuesHolder zoomInX = PropertyValuesHolder.ofFloat(
					"scaleX", 1f, scale);

			PropertyValuesHolder zoomInY = PropertyValuesHolder.ofFloat(
					"scaleY", 1f, scale);

			PropertyValuesHolder leftDoorX = PropertyValuesHolder.ofFloat(
					"translationX", scaledX * scale);

			PropertyValuesHolder leftDoorY = PropertyValuesHolder.ofFloat(
					"translationY", scaledY * scale);

			PropertyValuesHolder rightDoorX = PropertyValuesHolder.ofFloat(
					"translationX", rightEndX * scale);

			PropertyValuesHolder rightDoorY = PropertyValuesHolder.ofFloat(
					"translationY", rightEndY * scale);

			PropertyValuesHolder hillTranslationY = PropertyValuesHolder
					.ofFloat("translationY", downTranslation);

			ObjectAnimator savannahHillAnimator = ObjectAnimator
					.ofPropertyValuesHolder(savannaHill, hillTranslationY,
							zoomInX);

			zoomInSet = new AnimatorSet();
			zoomInSet
					.play(ObjectAnimator.ofPropertyValuesHolder(backgroundView,
							zoomInX, zoomInY))
					.with(ObjectAnimator.ofPropertyValuesHolder(zoomImage,
							zoomInX, zoomInY))
					.with(ObjectAnimator.ofPropertyValuesHolder(leftDoor,
							zoomInX, zoomInY, leftDoorX, leftDoorY))
					.with(ObjectAnimator.ofPropertyValuesHolder(rightDoor,
							zoomInX, zoomInY, rightDoorX, rightDoorY))
					.with(savannahHillAnimator)
					.with(ObjectAnimator.ofPropertyValuesHolder(backButton,
							zoomInX, zoomInY));

			zoomInSet.setInterpolator(new DecelerateInterpolator());

			zoomInSet.setDuration(millis);
			// The end work is posted to the UI handler. There it starts the animal's model under
			// sceneLock and starts zoomLoop only if the tracker is not paused; otherwise onReady
			// later resumes it with UNPAUSE. Hardware layers are on only while the set runs.
			zoomInSet.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);

					if (!isFinishing()) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								synchronized (sceneLock) {
									if (zoomImage != null)
										zoomImage.getCurrentModelInUse()
												.setRunning(true);
								}

								if (!tracker.isPaused()) {
									controlZoomLoop(GameThread.ThreadState.START);
								}
								DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE, backButton,
										savannaHill, leftDoor, rightDoor,
										backgroundView);
							}
						});
					}
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (!isFinishing()) {
						DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_HARDWARE,
								backButton, savannaHill, leftDoor, rightDoor,
								backgroundView);
					}
				}

			});
		}
		// Set on every call, outside the one-time block, so the current zoomImage always scales
		// about the pivot.
		DisplayUtils.setPivotFromPoint(pivot, zoomImage);
		zoomInSet.start();
	}

	/**
	 * The zoom loop is fully released first because no more animals follow. The shaking picture
	 * then slides down by its own height over 1400 ms. Only after that slide does the shake loop
	 * get soft-released and the reward scene get created, and controlReward switches the stage to
	 * REWARD.
	 */
	private void playExitAndReward() {
		controlZoomLoop(GameThread.ThreadState.STOP_AND_FULL_RELEASE);

		AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if (!isFinishing()) {
					controlLoop(GameThread.ThreadState.STOP_AND_SOFT_RELEASE);
					rewardContainer = new FrameLayout(CategoryViewSavanna.this);
					controlReward(RewardScene.MediaAction.CREATE_AND_START);
				}

			}
		};

		ViewPropertyAnimator animator = shakingImage.animate();

		animator.translationY(shakingImage.getHeight()).setDuration(1400)
				.setListener(listener);

	}

	/**
	 * Acts only once the animal's model is loaded. Both tap flags are cleared so nothing reacts
	 * during the zoom-in. onLoaded later sets zoomEnabled again, and onEnded sets returnEnabled.
	 */
	private void onZoomStart() {

		AnimationModel model = zoomImage.getCurrentModelInUse();

		if (model.isLoaded()) {

			zoomEnabled.set(false);
			returnEnabled.set(false);
			this.setStage(Stage.ZOOM);
			startZoom();
		}
	}

	private void returnFromZoom() {
		returnEnabled.set(false);
		playZoomOutAnimation();
	}

	/**
	 * The animal joins zoomLoop only in the ZOOM stage. The background switches to the front
	 * image, the doors and animal are shown, and the shaking picture is hidden. The shake loop is
	 * paused before the zoom-in starts.
	 */
	private void startZoom() {

		Stage stage = getStage();

		if (stage == Stage.ZOOM && this.zoomLoop != null)
			this.zoomLoop.addObject(zoomImage);

		DisplayUtils.setBackgroundDrawable(backgroundView, frontDrawable);
		leftDoor.setAlpha(1f);
		rightDoor.setAlpha(1f);
		zoomImage.setAlpha(1f);
		shakingImage.setAlpha(0f);

		playZoomSound();

		controlLoop(GameThread.ThreadState.PAUSE);
		playZoomInAnimation();
	}

	/**
	 * Reverses the zoom: every view scales from scale back to 1. The doors start 200 ms late and
	 * return to the left-end and right-start positions that setupDoors first gave them, and the
	 * hill returns to hillPosition.y.
	 */
	private void playZoomOutAnimation() {

		DisplayUtils.setPivotFromPoint(pivot, zoomImage);

		if (zoomOutSet == null) {
			// The duration in ms is taken from getZoomOutDuration.
			int millis = this.levelConfig.getZoomOutDuration();
			float scale = this.levelConfig.getScale();
			Point rightDoorStartPoint = levelConfig.getRightDoorStart();
			float scaledX = DisplayUtils.scaleWidth(rightDoorStartPoint.x);
			float scaledY = DisplayUtils.scaleHeight(rightDoorStartPoint.y);
			Point leftDoorEndPoint = levelConfig.getLeftDoorEnd();
			float leftEndX = DisplayUtils.scaleWidth(leftDoorEndPoint.x);
			float leftEndY = DisplayUtils.scaleHeight(leftDoorEndPoint.y);

			PropertyValuesHolder zoomOutX = PropertyValuesHolder.ofFloat(
					"scaleX", scale, 1f);

			PropertyValuesHolder zoomOutY = PropertyValuesHolder.ofFloat(
					"scaleY", scale, 1f);

			PropertyValuesHolder zoomEndX = PropertyValuesHolder.ofFloat(
					"scaleX", scale, 1f);

			PropertyValuesHolder zoomEndY = PropertyValuesHolder.ofFloat(
					"scaleY", scale, 1f);

			PropertyValuesHolder leftDoorX = PropertyValuesHolder.ofFloat(
					"translationX", leftEndX);

			PropertyValuesHolder leftDoorY = PropertyValuesHolder.ofFloat(
					"translationY", leftEndY);

			PropertyValuesHolder rightDoorX = PropertyValuesHolder.ofFloat(
					"translationX", scaledX);

			PropertyValuesHolder rightDoorY = PropertyValuesHolder.ofFloat(
					"translationY", scaledY);

			PropertyValuesHolder hillTranslationY = PropertyValuesHolder
					.ofFloat("translationY", hillPosition.y);

			Animator leftDoorAnimator = ObjectAnimator.ofPropertyValuesHolder(
					leftDoor, zoomOutX, zoomOutY, leftDoorX, leftDoorY);
			leftDoorAnimator.setStartDelay(200);

			Animator rightDoorAnimator = ObjectAnimator.ofPropertyValuesHolder(
					rightDoor, zoomOutX, zoomOutY, rightDoorX, rightDoorY);
			rightDoorAnimator.setStartDelay(200);

			zoomOutSet = new AnimatorSet();
			zoomOutSet
					.play(ObjectAnimator.ofPropertyValuesHolder(backgroundView,
							zoomOutX, zoomOutY))
					.with(ObjectAnimator.ofPropertyValuesHolder(zoomImage,
							zoomEndX, zoomEndY))
					.with(leftDoorAnimator)
					.with(rightDoorAnimator)
					.with(ObjectAnimator.ofPropertyValuesHolder(savannaHill,
							hillTranslationY, zoomOutX))
					.with(ObjectAnimator.ofPropertyValuesHolder(backButton,
							zoomOutX, zoomOutY));
			zoomOutSet.setInterpolator(new DecelerateInterpolator());
			zoomOutSet.setDuration(millis);
			// On end, the original background comes back, the doors and animal are hidden, and the
			// shaking picture is shown again. The posted step bakes the animal's scale, returns to
			// SHAKING and pauses zoomLoop. It then starts the reward if animalCycle.isLast() is
			// true, and otherwise sets up the next animal and unpauses the shake loop.
			zoomOutSet.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					if (!isFinishing()) {
						DisplayUtils
								.setBackgroundDrawable(backgroundView,
										backgroundDrawable);
						leftDoor.setAlpha(0f);
						rightDoor.setAlpha(0f);
						shakingImage.setAlpha(1f);
						zoomImage.setAlpha(0f);

						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								DisplayUtils.bakeViewScale(zoomImage);

								CategoryViewSavanna.this
										.setStage(Stage.SHAKING);
								controlZoomLoop(GameThread.ThreadState.PAUSE);

								if (animalCycle.isLast()) {
									playExitAndReward();
								} else {
									setupAnimal();
									controlLoop(GameThread.ThreadState.UNPAUSE);
								}
							}
						});

						DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE, backButton,
								savannaHill, leftDoor, rightDoor,
								backgroundView);
					}

				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (!isFinishing()) {

						DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_HARDWARE,
								backButton, savannaHill, leftDoor, rightDoor,
								backgroundView);
					}
				}

			});
		}

		zoomOutSet.start();
	}

	/**
	 * Once shakeLoop is null after a full release, every call returns false. UNPAUSE does nothing
	 * while the tracker reports paused, but START ignores that state. Both start the thread if it
	 * is not alive and otherwise wake its waiter.
	 */
	private synchronized boolean controlLoop(GameThread.ThreadState state) {
		if (shakeLoop != null)
			switch (state) {
			case PAUSE:
				shakeLoop.requestPause();
				return true;
			case UNPAUSE:
				if (!tracker.isPaused())
					if (!shakeLoop.isAlive()) {
						shakeLoop.start();
					} else {
						shakeLoop.notifyWaiter();
					}

				return true;
			case START:
				if (!shakeLoop.isAlive()) {
					shakeLoop.start();
				} else {
					shakeLoop.notifyWaiter();
				}

				return true;
			case STOP_AND_SOFT_RELEASE:
				shakeLoop.shutdown();
				return true;
			case STOP_AND_FULL_RELEASE:
				shakeLoop.fullRelease();
				shakeLoop = null;
				return true;
			default:
				break;
			}
		return false;
	}

	/**
	 * The category name is read from the launching intent's extras under
	 * Category.getPreferenceKey().
	 */
	private Category readCategory() {
		// The launching intent must carry extras with a category name stored under this key.
		Category category = Category
				.valueOf(getIntent().getExtras().getString(
						Category.getPreferenceKey()));
		return category != null ? category : Category.FARM;

	}

	/**
	 * Holds sceneLock so zoomLoop control and the zoom-in end step never see a half-replaced
	 * zoomImage. Later calls first remove the old animal from zoomLoop. The locale is applied
	 * before the next animal is created, and registering this activity as callback brings
	 * onLoaded, which re-enables zooming.
	 */
	private synchronized void setupAnimal() {

		synchronized (sceneLock) {

			if (!isFinishing()) {
				if (firstEntry) {
					setupDoors();

					firstEntry = false;
				} else {
					zoomLoop.removeObject(zoomImage);
				}

				int animalType = animalCycle.next();

				DisplayUtils.applyLocale(this);
				zoomImage = GameImageFactory.createAnimal(animalType, zoomImage,
						levelConfig.getScale());
				zoomImage.addListener(this);
				zoomImage.startWithCallback(this);

			}
		}

	}

	private Stage getStage() {
		synchronized (stageLock) {
			return stage;
		}
	}

	private void goToMenu() {
		Intent intent = new Intent("com.calnedor.peekaboo.MenuView");
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		finish();
	}

	/**
	 * Only down and pointer-down events count. The pointer index comes from the action bits, so
	 * for a second finger going down it is 1 and that finger's coordinates are tested against
	 * touchArea.
	 */
	private boolean isTouchInZoomArea(MotionEvent ev) {

		int action = ev.getAction() & MotionEvent.ACTION_MASK;

		if (action == MotionEvent.ACTION_DOWN
				|| action == MotionEvent.ACTION_POINTER_DOWN) {

			int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			float x = ev.getX(pointerIndex);
			float y = ev.getY(pointerIndex);

			return touchArea.contains((int) x, (int) y);
		} else {
			return false;
		}

	}

	/**
	 * The hill's design size is 1136 by 228 at y 412, scaled to the screen; adding 0.5 before the
	 * cast rounds y to the nearest pixel. The same rectangle becomes the tap area.
	 */
	private void setupSavannaHill() {
		int hillHeight = DisplayUtils.toScaledHeight(228);
		int hillWidth = DisplayUtils.toScaledWidth(1136);

		hillPosition = new Point(
				0,
				(int) (DisplayUtils.scaleHeight(412) + 0.5f));

		touchArea = new Rect(hillPosition.x, hillPosition.y, hillPosition.x
				+ hillWidth, hillPosition.y + hillHeight);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(hillWidth,
				hillHeight, Gravity.LEFT | Gravity.TOP);

		savannaHill = (ImageView) container
				.findViewById(R.id.game_savanna_hill);
		BitmapDrawable drawable = DisplayUtils.loadScaledBitmap(getResources(),
				R.drawable.iphone5_savann_hill);
		DisplayUtils.setBackgroundDrawable(savannaHill, drawable);

		savannaHill.setLayoutParams(params);

		savannaHill.setX(hillPosition.x);
		savannaHill.setY(hillPosition.y);

	}

	/**
	 * Runs its body only while zoomInSet is still null. The left door is placed at its end point
	 * and the right door at its start point, which are the positions the zoom-out returns them to.
	 * Both doors and the animal stay invisible until startZoom, and the door sound is loaded here.
	 */
	private void setupDoors() {
		if (zoomInSet == null) {
			float leftTopX;
			float leftTopY;
			float rightTopX;
			float rightTopY;
			int leftPivotX;
			int leftPivotY;

			int rightPivotX;
			int rightPivotY;

			if (zoomImage == null)
				zoomImage = (GameImageView) container
						.findViewById(R.id.game_zoom_animation);

			if (frontDrawable == null) {
				int frontBackgroundId = levelConfig.getFrontBackground();
				frontDrawable = DisplayUtils.loadScaledBitmap(getResources(),
						frontBackgroundId);
			}
			zoomImage.setAlpha(0f);

			Point leftPivotPoint = levelConfig.getLeftDoorSize();
			leftPivotY = DisplayUtils.toScaledHeight(leftPivotPoint.y);
			leftPivotX = DisplayUtils.toScaledWidth(leftPivotPoint.x);

			Point leftDoorEndPoint = levelConfig.getLeftDoorEnd();
			leftTopX = DisplayUtils.scaleWidth(leftDoorEndPoint.x);
			leftTopY = DisplayUtils.scaleHeight(leftDoorEndPoint.y);

			// setup left door
			leftDoor = container.findViewById(R.id.game_left_door);
			BitmapDrawable leftDoorDrawable = DisplayUtils.loadScaledBitmap(
					getResources(), levelConfig.getLeftDoorImage());
			FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(
					leftPivotX, leftPivotY, Gravity.LEFT | Gravity.TOP);

			DisplayUtils.setBackgroundDrawable(leftDoor, leftDoorDrawable);
			leftDoor.setLayoutParams(leftParams);

			leftDoor.setX(leftTopX);
			leftDoor.setY(leftTopY);
			leftDoor.setAlpha(0f);

			// setup right door
			Point rightPivotPoint = levelConfig.getRightDoorSize();
			rightPivotY = DisplayUtils.toScaledHeight(rightPivotPoint.y);
			rightPivotX = DisplayUtils.toScaledWidth(rightPivotPoint.x);

			Point rightDoorStartPoint = levelConfig.getRightDoorStart();
			rightTopX = DisplayUtils.scaleWidth(rightDoorStartPoint.x);
			rightTopY = DisplayUtils.scaleHeight(rightDoorStartPoint.y);

			rightDoor = container.findViewById(R.id.game_right_door);
			FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(
					rightPivotX, rightPivotY, Gravity.LEFT | Gravity.TOP);
			BitmapDrawable rightDoorDrawable = DisplayUtils.loadScaledBitmap(
					getResources(), levelConfig.getRightDoorImage());
			DisplayUtils.setBackgroundDrawable(rightDoor, rightDoorDrawable);
			rightDoor.setLayoutParams(rightParams);

			rightDoor.setX(rightTopX);
			rightDoor.setY(rightTopY);
			rightDoor.setAlpha(0f);

			doorSoundId = soundPool
					.load(this, levelConfig.getDoorSound(), 1);
		}

	}

	/**
	 * The returned stream is not tracked, so handleSound never stops the door sound.
	 */
	private void playZoomSound() {
		soundPool.play(doorSoundId, 1, 1, 1, 0, 1);
	}

	private void cancelHideBars() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			hideBarsTask = null;
		}
	}

	/**
	 * Teardown order: the hide-bars timer stops first, then the zoom loop and reward scene are
	 * released. The background view is cleared before its bitmap is recycled so it never draws a
	 * recycled bitmap. The shake loop is released before the sound pool, which is released last.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		cancelHideBars();

		DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE, backButton, savannaHill, leftDoor,
				rightDoor, backgroundView);
		if (zoomLoop != null)
			controlZoomLoop(GameThread.ThreadState.STOP_AND_FULL_RELEASE);

		if (rewardController != null)
			controlReward(RewardScene.MediaAction.STOP_AND_FULL_RELEASE);

		DisplayUtils.clearTint(backButton);

		if (backgroundDrawable != null) {

			DisplayUtils.setBackgroundDrawable(backgroundView, null);
			backgroundDrawable.getBitmap().recycle();
			backgroundDrawable = null;

			backgroundView = null;

			if (frontDrawable != null) {
				frontDrawable.getBitmap().recycle();
				frontDrawable = null;
			}

		}

		if (leftDoor != null) {
			DisplayUtils.recycleForeground(leftDoor);
			leftDoor = null;
		}

		if (savannaHill != null) {
			DisplayUtils.recycleForeground(savannaHill);
			savannaHill = null;
		}

		if (rightDoor != null) {
			DisplayUtils.recycleForeground(rightDoor);
			rightDoor = null;
		}

		controlLoop(GameThread.ThreadState.STOP_AND_FULL_RELEASE);

		soundPool.release();
		soundPool = null;

	}

	/**
	 * When finishing, the zoom loop, animal, reward and shake loop are all soft-released.
	 * Otherwise only the part belonging to the current stage is paused, and REWARD and ZOOM return
	 * early, leaving the shake loop alone.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		tracker.notifyEvent(ActivityStateTracker.LifecycleEvent.pause);

		GameThread.ThreadState threadState;

		if (isFinishing()) {
			if (zoomLoop != null) {
				controlZoomLoop(GameThread.ThreadState.STOP_AND_SOFT_RELEASE);
				if (zoomImage != null)
					zoomImage.softRelease();
			}

			if (rewardController != null)
				controlReward(RewardScene.MediaAction.STOP_AND_SOFT_RELEASE);

			threadState = GameThread.ThreadState.STOP_AND_SOFT_RELEASE;
		} else {
			Stage stage = this.getStage();
			if (stage == Stage.REWARD) {
				controlReward(RewardScene.MediaAction.PAUSE);
				return;
			}

			if (stage == Stage.ZOOM) {
				controlZoomLoop(GameThread.ThreadState.PAUSE);
				return;
			}

			threadState = GameThread.ThreadState.PAUSE;
		}

		controlLoop(threadState);

	}

	/**
	 * Only reports to the tracker; the actual resuming happens in onReady.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		tracker.notifyEvent(ActivityStateTracker.LifecycleEvent.onresume_running);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		ActivityStateTracker.LifecycleEvent focusChangeEvent = (hasFocus ? ActivityStateTracker.LifecycleEvent.onWindowFocusChangedFocused
				: ActivityStateTracker.LifecycleEvent.onWindowFocusChangedNotFocused);
		tracker.notifyEvent(focusChangeEvent);
	}

	@Override
	public void onResumed(GameCallbacks image) {
	}

	/**
	 * stopAnimation must run on the main thread, so it is posted when called from another thread.
	 * The index is reset so the next frame 0 plays the sound again, and any failure is only
	 * logged.
	 */
	@Override
	public void onPauseChanged(GameThread thread) {
		if (thread == shakeLoop)
			try {
				if (Looper.getMainLooper().equals(Looper.myLooper()))

					shakingImage.stopAnimation();
				else {
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							shakingImage.stopAnimation();
						}
					});
				}
				lastModelIndex = -1;
				handleSound(SoundAction.STOP);
			} catch (Exception ex) {
				Log.e("shakesound", "could not call stop", ex);
			}

	}

	/**
	 * Only shake-loop frames drive the shake sound.
	 */
	@Override
	public void onFrameUpdated(GameThread thread) {
		if (thread == this.shakeLoop) {
			this.checkSoundStart();

		}
	}

	@Override
	public void onFrameDrawn(GameThread thread) {
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		// The idle timer starts when the user leaves without finishing. onReady checks
		// isExpired on return and restarts the app if it has expired.
		if (!isFinishing()) {
			this.idleTimer.start();
		} else {
			this.idleTimer.reset();
		}
	}

	/**
	 * Restarts the app if the idle timer has expired. Otherwise it resumes the part that matches
	 * the stage, then reapplies the locale, resets the idle timer, hides the system UI and locks
	 * the orientation.
	 */
	@Override
	public void onReady() {
		if (idleTimer.isExpired()) {
			DisplayUtils.restartApp(this);
		} else {
			Stage stage = getStage();

			if (stage == Stage.REWARD) {
				this.controlReward(RewardScene.MediaAction.UNPAUSE);
			} else if (stage == Stage.ZOOM) {

				controlZoomLoop(GameThread.ThreadState.UNPAUSE);
			} else {
				controlLoop(GameThread.ThreadState.START);
			}

			DisplayUtils.applyLocale(this);
			this.idleTimer.reset();

			DisplayUtils.hideSystemUi(getWindow());
			lockOrientation();
		}

	}

	@TargetApi(9)
	private void lockOrientation() {
		this.setRequestedOrientation(DisplayUtils.screenOrientation);
	}

	/**
	 * The timer fires on its own thread every 5 s after a first 5 s delay. It hands the work to
	 * handler, which was created on the calling thread, and removes any pending copy first so at
	 * most one is queued.
	 */
	@TargetApi(19)
	private void startHideBars() {
		if (handler == null) {
			handler = new Handler();
		}

		hideBarsTask = new Runnable() {

			@Override
			public void run() {
				DisplayUtils.hideSystemUi(CategoryViewSavanna.this.getWindow());

			}
		};

		timer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				handler.removeCallbacks(hideBarsTask);
				handler.postDelayed(hideBarsTask, 0);
			}
		};

		timer.scheduleAtFixedRate(task, 5000, 5000);
	}

	/**
	 * Release commands act whenever a controller exists, even while finishing; the other commands
	 * are ignored while finishing. CREATE_AND_START needs rewardContainer to be already built and
	 * does nothing if a controller exists. For UNPAUSE, resume() runs when isFinished() reports
	 * true and play() otherwise. Returns false when nothing was done.
	 */
	private synchronized boolean controlReward(RewardScene.MediaAction command) {

		if (rewardController != null && command == RewardScene.MediaAction.STOP_AND_FULL_RELEASE) {
			rewardController.destroy();
			rewardController = null;
			return true;
		} else if (rewardController != null && command == RewardScene.MediaAction.STOP_AND_SOFT_RELEASE) {
			rewardController.stop();
			return true;
		} else {
			if (!isFinishing())
				if (command == RewardScene.MediaAction.CREATE_AND_START) {
					if (rewardController == null) {
						this.setStage(Stage.REWARD);
						rewardController = RewardScene.create(
								levelConfig.getSceneVariant(),
								rewardContainer);
						rewardController.addCallback(this);
						container.addView(rewardContainer);

						if (!tracker.isPaused())
							rewardController.play();

						rewardTapEnabled.set(true);
						return true;
					}
				} else if (command == RewardScene.MediaAction.PAUSE) {
					rewardController.pause();
					return true;
				} else if (command == RewardScene.MediaAction.UNPAUSE) {
					if (rewardController.isFinished()) {
						rewardController.resume();
					} else {
						rewardController.play();
					}

					return true;
				}

			return false;
		}
	}

	private void setStage(Stage stage) {
		synchronized (stageLock) {
			this.stage = stage;
		}
	}

	/**
	 * Runs under sceneLock because a full release also releases zoomImage. A soft release only
	 * shuts the thread down. PAUSE, UNPAUSE and START are ignored while finishing.
	 */
	private boolean controlZoomLoop(GameThread.ThreadState state) {

		synchronized (sceneLock) {
			if (zoomLoop != null) {
				if (zoomLoop != null && state == GameThread.ThreadState.STOP_AND_FULL_RELEASE) {
					zoomLoop.fullRelease();
					zoomLoop = null;

					if (zoomImage != null)
						zoomImage.fullRelease();
					return true;
				} else if (state == GameThread.ThreadState.STOP_AND_SOFT_RELEASE) {
					zoomLoop.shutdown();
					return true;
				} else {
					if (!isFinishing())
						switch (state) {
						case PAUSE:
							zoomLoop.requestPause();
							return true;
						case UNPAUSE:
							if (!zoomLoop.isAlive()) {
								zoomLoop.start();
							} else {
								zoomLoop.notifyWaiter();
							}

							return true;
						case START:
							if (!zoomLoop.isAlive()) {
								zoomLoop.start();
							} else {
								zoomLoop.notifyWaiter();
							}

							return true;
						default:
							return false;
						}
				}
			}
			return false;
		}
	}
}
