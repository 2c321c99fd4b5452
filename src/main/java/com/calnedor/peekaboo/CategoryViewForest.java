/*
 * Runs one forest round of the peekaboo game. A shaking figure sits on a sky and background scene
 * while two pairs of clouds drift across it. A tap on the figure opens two doors with a zoom-in
 * and shows an animal taken from a shuffled cycle. A tap on the zoomed animal zooms back out.
 * After the last animal in the cycle, a reward scene plays, and when it finishes successfully the
 * menu opens. One GameThread drives the figure and the clouds, and a second drives the zoomed
 * animal. The phase field, guarded by phaseLock, decides which of these parts onPause pauses and
 * onReady resumes.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import app.animation.IdleTimer;
import app.animation.Category;
import app.animation.GameCallbacks;
import app.animation.LanguageListener;
import app.animation.ToggleListener;
import app.animation.PictureListener;

public class CategoryViewForest extends Activity implements ActivityStateTracker.LifecycleListener, LanguageListener, ImageEventListener, PictureListener, ToggleListener
{
	/**
	 * Actions that playSound applies to the single shake-sound stream.
	 */
	private enum SoundAction
	{
		PLAY,
		STOP,
		PAUSE;
	}

	/**
	 * Which part of the game is active. onPause and onReady read it to pick the shake thread, the
	 * zoom thread or the reward scene.
	 */
	private enum GamePhase
	{
		SHAKING,
		ZOOM,
		REWARD;
	}

	/**
	 * An endless cycle over a list of ints. next wraps back to the start, and isLast reports
	 * whether the value just returned was the final one in the list. For example, with [4, 7, 9],
	 * next returns 4, 7, then 9 with isLast true, then 4 again with isLast false.
	 */
	public static class ShuffledCycle
	{
		/**
		 * The array constructor fills this with a shuffled copy. The list constructor keeps the
		 * list it is given, unshuffled.
		 */
		private List<Integer> _values;
		/**
		 * Position of the next value. It can equal the size right after the last value, and next
		 * folds it back with the modulo.
		 */
		private int _index;
		private boolean _last;
		
		public static List<Integer> toList(int[] array)
		{
			List<Integer> result = new ArrayList<Integer>();
			for(int val : array) result.add(val);
			
			return result;
		}
		
		private List<Integer> shuffledCopy(int[] array)
		{
			List<Integer> shuffled = toList(array);
			Collections.shuffle(shuffled);
			return shuffled;
		}

		/**
		 * The shuffle happens once, so later rounds of the cycle repeat the same order.
		 */
		public ShuffledCycle(int[] values)
		{
			_index = 0;
			_values = shuffledCopy(values);
			_last = false;
		}
		
		public ShuffledCycle(List<Integer> values)
		{
			_index = 0;
			_values = values;
			_last = false;
		}
		
		/**
		 * With an empty list, the modulo divides by zero and throws ArithmeticException. For a
		 * list of size 3 with _index 3, the modulo gives 0, so the first value is returned and
		 * _index becomes 1.
		 */
		public int next()
		{
			_index = _index % _values.size();
			int result = _values.get(_index).intValue();
			
			if (_index == (_values.size() - 1))
				_last = true;
			else
				_last = false;
			
			_index++;
			return result;
		}
		
		public boolean isLast()
		{
			return _last;
		}
	}

	/**
	 * Toggled on every onCreate. Being static, it keeps its value across activity instances in the
	 * same process.
	 */
	private static boolean flag = true;
	/**
	 * Fires every 5 seconds to hide the system bars again. cancelTimer stops it in onDestroy.
	 */
	private Timer timer;
	private Handler handler;
	private Runnable hideBarsTask;

	/**
	 * True until the first startNextZoom, which then sets up the zoom view and the doors once.
	 */
	private boolean firstShake;
	/**
	 * onZoomStart picks the REWARD phase instead of ZOOM when this is true. onCreate sets it to
	 * false.
	 */
	private boolean rewardMode;

	private ShuffledCycle shuffledCycle;
	private SoundPool soundPool;
	private int shakeSoundId;
	private int doorSoundId;
	/**
	 * The stream returned by the last shake PLAY, or -1 when no stream is active.
	 */
	private int soundStreamId;
	private GameImageView shaking;
	private GameImageView zoomImage;
	private ImageButton backButton;
	private ImageView sky;
	private BitmapDrawable skyDrawable;
	private ImageView background;
	private BitmapDrawable backgroundDrawable;

	private GameImageView smallCloud1;
	/**
	 * Minus the cloud width. A cloud whose x is below this value is fully past the left edge.
	 */
	private int smallCloudStartX;
	/**
	 * Half a cloud width left of zero. For a width of 200, the start is -200 and this is -100, so
	 * the partner cloud enters once the moving cloud is half off the screen.
	 */
	private float smallCloudMidX;
	private GameImageView bigCloud1;
	private int bigCloudStartX;
	private float bigCloudMidX;
	private GameImageView smallCloud2;
	private GameImageView bigCloud2;

	/**
	 * Set by onEnded when the zoomed animal finishes its animation. It allows the tap that zooms
	 * out, and onZoomTapped clears it.
	 */
	private AtomicBoolean zoomFinished;
	/**
	 * Set by onLoaded and cleared by onZoomStart. While set, touches can start a zoom or press the
	 * back button.
	 */
	private AtomicBoolean interactive;
	private GameThread shakeThread;
	private GameThread zoomThread;
	private AnimatorSet enterAnimation;
	private AnimatorSet exitAnimation;
	private CategoryConfig levelConfig;
	private FrameLayout container;
	private FrameLayout rewardLayout;
	private RewardScene rewardController;
	private ImageView leftDoor;
	private ImageView rightDoor;
	private Point pivot;
	private ActivityStateTracker tracker;
	private IdleTimer idleTimer;
	private Handler mainHandler;
	/**
	 * Guards the zoomImage swap in startNextZoom and every zoomThread change in controlZoomThread.
	 */
	private Object modelLock;
	private Object phaseLock;
	/**
	 * Set once the reward scene is created. After that, taps on the background resume a paused
	 * reward.
	 */
	private AtomicBoolean rewardStarted = new AtomicBoolean(false);
	private GamePhase phase;
	/**
	 * The shake frame seen on the previous thread frame, or -1 after a pause.
	 */
	private int lastIndex;

	private void addBackButton()
	{
		backButton = DisplayUtils.createBackButton(this);
		container.addView(backButton);
	}

	/**
	 * Synchronized on the activity, like controlShakeThread, startNextZoom and controlReward,
	 * because callbacks from the game thread and the main thread both call it. PLAY stops any
	 * earlier stream first, so only one shake sound plays at a time. It plays once at full volume
	 * with no loop and normal rate. PAUSE keeps the stream id. STOP clears it to -1.
	 */
	private synchronized void playSound(SoundAction action)
	{
		switch (action)
		{
		case PLAY:
			if (soundStreamId != -1)
			{
				soundPool.stop(soundStreamId);
			}
			soundStreamId = soundPool.play(shakeSoundId, 1, 1, 1, 0, 1);
			return;
		case PAUSE:
			if (soundStreamId != -1)
			{
				soundPool.pause(soundStreamId);
			}
			return;
		case STOP:
			if (soundStreamId != -1)
			{
				soundPool.stop(soundStreamId);
				soundStreamId = -1;
			}
			return;
		default:
			return;
		}
	}
	
	/**
	 * Runs after each frame the shake thread draws, through onFrameDrawn.
	 */
	private void updateClouds()
	{
		updateSmallClouds();
		updateBigClouds();
	}

	private void playShakeOnChange()
	{
		AnimationModel model = shaking.getCurrentModelInUse();
		int index = model.getCurrentFrame();
		// Plays the shake sound once each time the animation comes back to frame 0. Comparing with
		// lastIndex stops a frame that stays at 0 over several thread frames from restarting the
		// sound. onPauseChanged resets lastIndex to -1 so the first frame 0 after a restart plays
		// again.
		if (model.isRunning() && index == 0 && index != lastIndex)
			playSound(SoundAction.PLAY);
		// Updated even while the model is not running, so a stopped animation that restarts at
		// frame 0 still compares against the last frame seen.
		lastIndex = index;
	}

	// Each cloud pair takes turns: a cloud that has left the screen is hidden, and the other one is brought in from the right edge.
	private void updateBigClouds()
	{
		// The branches are chained with else, so at most one cloud changes state per frame. With a
		// width of 200, cloud 1 is hidden and stopped once its x falls below -200. Cloud 2 starts
		// from the right edge once cloud 1's next x reaches -100 or less, provided cloud 2 is not
		// already moving.
		View view;
		if (bigCloud1.getCurrentModelInUse().isMoving() && (bigCloudStartX - bigCloud1.getX()) > 0)
		{
			bigCloud1.getCurrentModelInUse().setMoving(false);
			view = bigCloud1;
			view.setAlpha(0);
		}
		else if (!bigCloud2.getCurrentModelInUse().isMoving() && bigCloudMidX - bigCloud1.getNextX() >= 0)
		{
			bigCloud2.setNextX(DisplayUtils.longerSide);
			bigCloud2.getCurrentModelInUse().setMoving(true);
			bigCloud2.setAlpha(1f);
		}
		else if (bigCloud2.getCurrentModelInUse().isMoving() && (bigCloudStartX - bigCloud2.getX()) > 0)
		{
			bigCloud2.getCurrentModelInUse().setMoving(false);
			view = bigCloud2;
			view.setAlpha(0);
		}
		else if (!bigCloud1.getCurrentModelInUse().isMoving() && bigCloudMidX - bigCloud2.getNextX() >= 0)
		{
			bigCloud1.setNextX(DisplayUtils.longerSide);
			bigCloud1.getCurrentModelInUse().setMoving(true);
			bigCloud1.setAlpha(1f);
		}
	}

	/**
	 * Same hand-off as updateBigClouds, but for the small-cloud pair with its own start and middle
	 * values.
	 */
	private void updateSmallClouds()
	{
		View view;
		if (smallCloud1.getCurrentModelInUse().isMoving() && (smallCloudStartX - smallCloud1.getX()) > 0)
		{
			smallCloud1.getCurrentModelInUse().setMoving(false);
			view = smallCloud1;
			view.setAlpha(0);
		}
		else if (!smallCloud2.getCurrentModelInUse().isMoving() && smallCloudMidX - smallCloud1.getNextX() >= 0)
		{
			smallCloud2.setNextX(DisplayUtils.longerSide);
			smallCloud2.getCurrentModelInUse().setMoving(true);
			smallCloud2.setAlpha(1f);
		}
		else if (smallCloud2.getCurrentModelInUse().isMoving() && (smallCloudStartX - smallCloud2.getX()) > 0)
		{
			smallCloud2.getCurrentModelInUse().setMoving(false);
			view = smallCloud2;
			view.setAlpha(0);
		}
		else if (!smallCloud1.getCurrentModelInUse().isMoving() && smallCloudMidX - smallCloud2.getNextX() >= 0)
		{
			smallCloud1.setNextX(DisplayUtils.longerSide);
			smallCloud1.getCurrentModelInUse().setMoving(true);
			smallCloud1.setAlpha(1f);
		}
	}

	/**
	 * Both big clouds use a height of 138 scaled, with the width taken from the image's
	 * proportions, and they share one drawable and the same speed and angle. Cloud 1 starts moving
	 * at scaled (708, 100). Cloud 2 waits at the right edge, hidden and not moving, until
	 * updateBigClouds brings it in. Both are added to shakeThread, which moves them, so
	 * shakeThread must exist before this runs.
	 */
	private void setupBigClouds(CategoryConfig config)
	{
		int height = DisplayUtils.toScaledHeight(138);
		int width = DisplayUtils.scaledWidthFromResource(getResources(), height, config.getBackCloud());
		AnimationModel animation = new AnimationModel();
		bigCloud1 = container.findViewById(R.id.game_cloud_big_1);
		bigCloud1.setModels(animation);
		animation.setMoving(true);
		animation.setSpeedAndAngle(0.8f, 180.0);

		BitmapDrawable drawable = DisplayUtils.loadScaledBitmap(getResources(), config.getBackCloud());
		int x = (int) DisplayUtils.scaleWidth(708);
		int y = (int) DisplayUtils.scaleHeight(100);
		bigCloudStartX = -width;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.LEFT | Gravity.TOP);
		bigCloud1.setX(x);
		bigCloud1.setY(y);
		bigCloud1.setLayoutParams(params);
		DisplayUtils.setBackgroundDrawable(bigCloud1, drawable);
		shakeThread.addObject(bigCloud1);
		// Computed after the width is known and used by updateBigClouds as the hand-off point.
		bigCloudMidX = bigCloudStartX + width / 2.0f;

		animation = new AnimationModel();
		animation.setSpeedAndAngle(0.8f, 180.0);
		bigCloud2 = container.findViewById(R.id.game_cloud_big_2);
		bigCloud2.setModels(animation);
		params = new FrameLayout.LayoutParams(width, height, Gravity.LEFT | Gravity.TOP);
		bigCloud2.setLayoutParams(params);
		DisplayUtils.setBackgroundDrawable(bigCloud2, drawable);
		bigCloud2.setX(DisplayUtils.longerSide);
		bigCloud2.setY(y);
		bigCloud2.setAlpha(0f);
		shakeThread.addObject(bigCloud2);
	}

	/**
	 * Clouds are only built when the config has a front cloud image. A resource id of 0 skips both
	 * the small and the big pair, and the cloud fields then stay null.
	 */
	private void setupClouds(CategoryConfig config)
	{
		int front = config.getFrontCloud();
		if (front != 0)
		{
			setupSmallClouds(config);
			setupBigClouds(config);
		}
	}

	/**
	 * The sky bitmap is decoded at its resource size, while the background is loaded through the
	 * scaled loader.
	 */
	private void setupSky(CategoryConfig config)
	{
		int skyBg = config.getSkyImage();
		int back = config.getBackBackground();
		sky = container.findViewById(R.id.game_sky);
		Bitmap skybitmap = BitmapFactory.decodeResource(getResources(), skyBg);
		BitmapDrawable skyBitmapDrawable = new BitmapDrawable(getResources(), skybitmap);
		DisplayUtils.setBackgroundDrawable(sky, skyBitmapDrawable);
		background = container.findViewById(R.id.game_background);
		backgroundDrawable = DisplayUtils.loadScaledBitmap(getResources(), back);
		DisplayUtils.setBackgroundDrawable(background, backgroundDrawable);
	}

	private void setupShaking(CategoryConfig config)
	{
		// The front size is the width and height of the shaking view. The peek
		// position supplies its left and top margins.
		Point position = config.getFrontSize();
		int width = DisplayUtils.toScaledWidth(position.x);
		int height = DisplayUtils.toScaledHeight(position.y);
		Point peekPosition = config.getPeekPosition();
		int left = (int) DisplayUtils.scaleWidth(peekPosition.x);
		int top = (int) DisplayUtils.scaleHeight(peekPosition.y);
		ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.LEFT | Gravity.TOP);
		params.setMargins(left, top, 0, 0);
		// The model loads its frames from resources before it is attached to the view.
		AnimationModel shakingModel = config.buildAnimation();
		shakingModel.load(getResources());
		shaking = container.findViewById(R.id.game_shaking);
		shaking.setModels(shakingModel);
		shaking.setLayoutParams(params);
		// The returned id is what playSound uses for PLAY.
		shakeSoundId = soundPool.load(this, config.getShakeSound(), 1);
		// Adding the view to shakeThread ties the figure's frames to the thread whose callbacks
		// drive the shake sound and the clouds.
		shakeThread.addObject(shaking);
	}

	/**
	 * The small clouds follow the same pattern as the big ones, with a height of 103 scaled. Cloud
	 * 1 starts moving at scaled (120, 20), and cloud 2 waits hidden at the right edge.
	 */
	private void setupSmallClouds(CategoryConfig config)
	{
		int smallCloudHeight = DisplayUtils.toScaledHeight(103);
		int smallCloudWidth = DisplayUtils.scaledWidthFromResource(getResources(), smallCloudHeight, config.getFrontCloud());
		float targetX = DisplayUtils.scaleWidth(120);
		float targetY = DisplayUtils.scaleHeight(20);
		AnimationModel cloudModel = new AnimationModel();
		cloudModel.setMoving(true);
		cloudModel.setSpeedAndAngle(0.8f, 180.0);
		smallCloud1 = container.findViewById(R.id.game_cloud_small_1);
		smallCloud1.setModels(cloudModel);
		BitmapDrawable drawable = DisplayUtils.loadScaledBitmap(getResources(), config.getFrontCloud());
		smallCloudStartX = -smallCloudWidth;
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(smallCloudWidth, smallCloudHeight, Gravity.LEFT | Gravity.TOP);
		smallCloud1.setLayoutParams(layoutParams);
		DisplayUtils.setBackgroundDrawable(smallCloud1, drawable);
		smallCloud1.setX(targetX);
		smallCloud1.setY(targetY);
		shakeThread.addObject(smallCloud1);
		smallCloudMidX = smallCloudStartX + smallCloudWidth / 2.0f;

		cloudModel = new AnimationModel();
		cloudModel.setSpeedAndAngle(0.8f, 180.0);
		smallCloud2 = container.findViewById(R.id.game_cloud_small_2);
		smallCloud2.setModels(cloudModel);
		layoutParams = new FrameLayout.LayoutParams(smallCloudWidth, smallCloudHeight, Gravity.LEFT | Gravity.TOP);
		smallCloud2.setLayoutParams(layoutParams);
		DisplayUtils.setBackgroundDrawable(smallCloud2, drawable);
		smallCloud2.setX(DisplayUtils.longerSide);
		smallCloud2.setY(targetY);
		smallCloud2.setAlpha(0f);
		shakeThread.addObject(smallCloud2);

		AnimationModel bee = new AnimationModel();
		bee.setFrameIds(new int[] { R.drawable.forrest_bee0, R.drawable.forrest_bee1, R.drawable.forrest_bee2 });
		bee.setFrameOrder(new int[] { 1, 2, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2 });
		bee.setRunning(false);
		bee.setDuration(333);
		bee.setFixedFrame(0);
		bee.setSpeedAndAngle(8.549999f, 120.0);
	}

	/**
	 * The animator set is built once and reused on later rounds. It scales every scene view from 1
	 * to the config scale and moves each door to its scaled target times that scale. The pivots of
	 * the zoom view and the clouds are reset on every call, because startNextZoom may hand back a
	 * different zoom view each round.
	 */
	private void startEntryAnimation()
	{
		if (enterAnimation == null)
		{
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) zoomImage.getLayoutParams();
			zoomImage.setLayoutParams(layoutParams);
			DisplayUtils.setPivotFromPoint(pivot, backButton);
			DisplayUtils.setPivotFromPoint(pivot, leftDoor);
			DisplayUtils.setPivotFromPoint(pivot, rightDoor);
			DisplayUtils.setPivotFromPoint(pivot, background);
			float scale = levelConfig.getScale();
			int duration = levelConfig.getZoomInDuration();

			Point leftDoorStart = levelConfig.getLeftDoorStart();
			float leftDoorX = DisplayUtils.scaleWidth(leftDoorStart.x);
			float leftDoorY = DisplayUtils.scaleHeight(leftDoorStart.y);
			Point rightDoorEnd = levelConfig.getRightDoorEnd();
			float rightDoorX = DisplayUtils.scaleWidth(rightDoorEnd.x);
			float rightDoorY = DisplayUtils.scaleHeight(rightDoorEnd.y);

			PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1, scale);
			PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1, scale);
			// A holder with a single value animates from the view's current translation to that
			// value.
			PropertyValuesHolder translateXLeft = PropertyValuesHolder.ofFloat("translationX", leftDoorX * scale);
			PropertyValuesHolder translateYLeft = PropertyValuesHolder.ofFloat("translationY", leftDoorY * scale);
			PropertyValuesHolder translateXRight = PropertyValuesHolder.ofFloat("translationX", rightDoorX * scale);
			PropertyValuesHolder translateYRight = PropertyValuesHolder.ofFloat("translationY", rightDoorY * scale);

			enterAnimation = new AnimatorSet();
			enterAnimation.play(ObjectAnimator.ofPropertyValuesHolder(smallCloud1, scaleX, scaleY))
					.with(ObjectAnimator.ofPropertyValuesHolder(smallCloud2, scaleX, scaleY))
					.with(ObjectAnimator.ofPropertyValuesHolder(bigCloud1, scaleX, scaleY))
					.with(ObjectAnimator.ofPropertyValuesHolder(bigCloud2, scaleX, scaleY))
					.with(ObjectAnimator.ofPropertyValuesHolder(background, scaleX, scaleY))
					.with(ObjectAnimator.ofPropertyValuesHolder(zoomImage, scaleX, scaleY))
					.with(ObjectAnimator.ofPropertyValuesHolder(this.leftDoor, scaleX, scaleY, translateXLeft, translateYLeft))
					.with(ObjectAnimator.ofPropertyValuesHolder(this.rightDoor, scaleX, scaleY, translateXRight, translateYRight))
					.with(ObjectAnimator.ofPropertyValuesHolder(backButton, scaleX, scaleY));
			enterAnimation.setDuration(duration);
			enterAnimation.setInterpolator(new DecelerateInterpolator());

			// Hardware layers are used only while the animation runs and are dropped when it ends.
			enterAnimation.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					super.onAnimationEnd(animation);
					// Once the activity is finishing, nothing is started from the animation's end.
					if (!isFinishing())
					{
						mainHandler.post(new Runnable()
						{

							@Override
							public void run()
							{
								// The zoom model is started under modelLock, so it cannot run
								// while startNextZoom is replacing zoomImage.
								synchronized (modelLock)
								{
									if (zoomImage != null)
									{
										zoomImage.getCurrentModelInUse().setRunning(true);
									}
								}

								// While the activity is paused the zoom thread is not started
								// here. onReady unpauses it when the phase is ZOOM.
								if (!tracker.isPaused())
									controlZoomThread(GameThread.ThreadState.START);
								DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE, backButton, smallCloud1, smallCloud2, bigCloud1, bigCloud2, leftDoor, rightDoor, background);
							}
						});
					}
				}

				@Override
				public void onAnimationStart(Animator animation)
				{
					super.onAnimationStart(animation);
					if (!isFinishing())
					{
						DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_HARDWARE, backButton, smallCloud1, smallCloud2, bigCloud1, bigCloud2, leftDoor, rightDoor, background);
					}
				}

			});
		}

		// Clears any translation left on the zoom view before the pivots are set from it.
		zoomImage.setTranslationX(0);
		zoomImage.setTranslationY(0);
		DisplayUtils.setPivotFromViewPoint(pivot, zoomImage);
		DisplayUtils.setPivotFromViewPoint(pivot, smallCloud1);
		DisplayUtils.setPivotFromViewPoint(pivot, smallCloud2);
		DisplayUtils.setPivotFromViewPoint(pivot, bigCloud1);
		DisplayUtils.setPivotFromViewPoint(pivot, bigCloud2);
		enterAnimation.start();
	}

	/**
	 * The zoom thread is fully released, which sets zoomThread to null. The shake thread is only
	 * shut down. The reward scene then gets a new layout to draw into.
	 */
	private void startRewardFlow()
	{
		controlZoomThread(GameThread.ThreadState.STOP_AND_FULL_RELEASE);
		controlShakeThread(GameThread.ThreadState.STOP_AND_SOFT_RELEASE);
		rewardLayout = new FrameLayout(this);
		controlReward(RewardScene.MediaAction.CREATE_AND_START);
	}

	/**
	 * Clearing interactive first stops further touches on the figure from starting a second zoom.
	 * zoomFinished is cleared so a tap cannot zoom out before the new animal's animation ends.
	 */
	private void onZoomStart()
	{
		interactive.set(false);
		zoomFinished.set(false);
		GamePhase nextPhase = rewardMode ? GamePhase.REWARD : GamePhase.ZOOM;
		setPhase(nextPhase);
		showZoomResult();
	}

	/**
	 * Clearing zoomFinished before the exit animation makes repeated touch events during the
	 * zoom-out ignored.
	 */
	private void onZoomTapped()
	{
		zoomFinished.set(false);
		zoomOut();
	}

	/**
	 * The zoom view is added to the zoom thread only in the ZOOM phase. The doors and the animal
	 * become visible, the figure is hidden and the shake thread is paused before the zoom-in
	 * starts.
	 */
	private void showZoomResult()
	{
		if (getPhase() == GamePhase.ZOOM && zoomThread != null)
		{
			zoomThread.addObject(zoomImage);
		}
		leftDoor.setAlpha(1f);
		rightDoor.setAlpha(1f);
		zoomImage.setAlpha(1f);
		shaking.setVisibility(View.GONE);
		playDoorSound();
		controlShakeThread(GameThread.ThreadState.PAUSE);
		startEntryAnimation();
	}
	
	/**
	 * The reverse of the entry animation. Every view scales from the config scale back to 1, and
	 * the doors move to the same left-end and right-start positions setupZoomAndDoors gives them.
	 * When it ends, the scene is restored, then the next step is posted. With three animals, the
	 * third zoom-out finds isLast true and starts the reward instead of the next animal.
	 */
	private void runExitAnimation()
	{
		DisplayUtils.setPivotFromPoint(pivot, zoomImage);
		if (exitAnimation == null)
		{
			int duration = levelConfig.getZoomOutDuration();
			float scale = levelConfig.getScale();
			Point rightDoorStart = levelConfig.getRightDoorStart();
			float rightDoorX = DisplayUtils.scaleWidth(rightDoorStart.x);
			float rightDoorY = DisplayUtils.scaleHeight(rightDoorStart.y);

			Point leftDoorEnd = levelConfig.getLeftDoorEnd();
			float leftDoorX = DisplayUtils.scaleWidth(leftDoorEnd.x);
			float leftDoorY = DisplayUtils.scaleHeight(leftDoorEnd.y);

			PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", scale, 1);
			PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", scale, 1);
			PropertyValuesHolder zoomScaleX = PropertyValuesHolder.ofFloat("scaleX", scale, 1);
			PropertyValuesHolder zoomScaleY = PropertyValuesHolder.ofFloat("scaleY", scale, 1);
			PropertyValuesHolder translateXLeft = PropertyValuesHolder.ofFloat("translationX", leftDoorX);
			PropertyValuesHolder translateYLeft = PropertyValuesHolder.ofFloat("translationY", leftDoorY);
			PropertyValuesHolder translateXRight = PropertyValuesHolder.ofFloat("translationX", rightDoorX);
			PropertyValuesHolder translateYRight = PropertyValuesHolder.ofFloat("translationY", rightDoorY);

			exitAnimation = new AnimatorSet();
			exitAnimation.play(ObjectAnimator.ofPropertyValuesHolder(smallCloud1, scaleX, scaleY))
					.with(ObjectAnimator.ofPropertyValuesHolder(smallCloud2, scaleX, scaleY))
					.with(ObjectAnimator.ofPropertyValuesHolder(bigCloud1, scaleX, scaleY))
					.with(ObjectAnimator.ofPropertyValuesHolder(bigCloud2, scaleX, scaleY))
					.with(ObjectAnimator.ofPropertyValuesHolder(background, scaleX, scaleY))
					.with(ObjectAnimator.ofPropertyValuesHolder(zoomImage, zoomScaleX, zoomScaleY))
					.with(ObjectAnimator.ofPropertyValuesHolder(this.leftDoor, scaleX, scaleY, translateXLeft, translateYLeft))
					.with(ObjectAnimator.ofPropertyValuesHolder(this.rightDoor, scaleX, scaleY, translateXRight, translateYRight))
					.with(ObjectAnimator.ofPropertyValuesHolder(backButton, scaleX, scaleY));
			exitAnimation.setInterpolator(new DecelerateInterpolator());
			exitAnimation.setDuration(duration);
			exitAnimation.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					super.onAnimationEnd(animation);
					if (!isFinishing())
					{
						DisplayUtils.setBackgroundDrawable(background, backgroundDrawable);
						shaking.setVisibility(View.VISIBLE);
						leftDoor.setAlpha(0f);
						rightDoor.setAlpha(0f);
						zoomImage.setAlpha(0f);
						
						mainHandler.post(new Runnable()
						{
							
							@Override
							public void run()
							{
								// The phase goes back to SHAKING before the zoom thread pauses, so
								// a lifecycle pause in between acts on the shake thread.
								setPhase(GamePhase.SHAKING);
								controlZoomThread(GameThread.ThreadState.PAUSE);
								if (shuffledCycle.isLast())
									startRewardFlow();
								else
								{
									startNextZoom();
									controlShakeThread(GameThread.ThreadState.UNPAUSE);
								}
								
							}
						});
						
						DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE, backButton, smallCloud1, smallCloud2, bigCloud1, bigCloud2, leftDoor, rightDoor, background);
					}
				}

				@Override
				public void onAnimationStart(Animator animation)
				{
					super.onAnimationStart(animation);
					if (!isFinishing())
					{
						DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_HARDWARE, backButton, smallCloud1, smallCloud2, bigCloud1, bigCloud2, leftDoor, rightDoor, background);
					}
				}

			});
		}
		exitAnimation.start();
	}

	/**
	 * Returns false once shakeThread has been fully released and set to null, or for an action it
	 * does not handle. START and UNPAUSE start the thread the first time and otherwise wake it
	 * with notifyWaiter. UNPAUSE does this only while the tracker reports the activity as not
	 * paused.
	 */
	private synchronized boolean controlShakeThread(GameThread.ThreadState action)
	{
		if (shakeThread != null)
		{
			switch (action)
			{
			case START:
				if (!shakeThread.isAlive())
				{
					shakeThread.start();
				}
				else
				{
					shakeThread.notifyWaiter();
				}
				break;
			case STOP_AND_FULL_RELEASE:
				shakeThread.fullRelease();
				shakeThread = null;
				break;
			case STOP_AND_SOFT_RELEASE:
				shakeThread.shutdown();
				break;
			case PAUSE:
				shakeThread.requestPause();
				break;
			case UNPAUSE:
				
				// UNPAUSE does nothing while the tracker reports the activity as paused.
				// onReady sends START later.
				if(!tracker.isPaused())
				{
					if (!shakeThread.isAlive())
					{
						shakeThread.start();
					}
					else
					{
						shakeThread.notifyWaiter();
					}
				}
				
				break;
			default:
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Takes the activity monitor and then modelLock. The first call sets up the zoom view and the
	 * doors. Later calls first remove the old zoom view from the zoom thread. The factory receives
	 * the current view and the scale and returns the view to use for the next animal type from the
	 * cycle. That view reports back through this activity as listener and callback.
	 */
	private synchronized void startNextZoom()
	{
		synchronized (modelLock)
		{
			if (!isFinishing())
			{
				if (firstShake)
				{
					setupZoomAndDoors();
					firstShake = false;
				}
				else
				{
					zoomThread.removeObject(zoomImage);
				}
				
				int animalType = shuffledCycle.next();
				DisplayUtils.applyLocale(this);
				zoomImage = GameImageFactory.createAnimal(animalType, zoomImage, levelConfig.getScale());
				zoomImage.addListener(this);
				zoomImage.startWithCallback(this);
			}
		}
	}

	/**
	 * Reads the category name stored under the preference key in the intent extras. FARM is used
	 * when valueOf yields null.
	 */
	private Category readCategoryExtra()
	{
		Bundle params = getIntent().getExtras();
		Category result = Category.valueOf(params.getString(Category.getPreferenceKey()));
		
		if (result == null)
			result = Category.FARM;
		
		return result;
	}

	/**
	 * Reads the phase under phaseLock, because it is written from posted runnables and from
	 * controlReward and read in lifecycle methods.
	 */
	private GamePhase getPhase()
	{
		synchronized (phaseLock)
		{
			return phase;
		}
	}

	/**
	 * Opens the menu through an intent with an action string, slides it in from the right and
	 * finishes this activity.
	 */
	private void goToMenu()
	{
		Intent intent = new Intent("com.calnedor.peekaboo.MenuView");
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		finish();
	}

	@TargetApi(9)
	private void lockOrientation()
	{
		setRequestedOrientation(DisplayUtils.screenOrientation);
	}

	/**
	 * The setup order matters. soundPool and shakeThread must exist before setupClouds and
	 * setupShaking, and container before any view lookup. startNextZoom is posted, so the first
	 * animal is created on a later main-loop pass after onCreate returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DisplayUtils.killProcessIfAllowed();
		idleTimer = new IdleTimer();
		setContentView(R.layout.game_category_view_forest);
		tracker = new ActivityStateTracker(this);
		startImmersiveMode();
		flag = !flag;

		container = findViewById(R.id.container);
		phase = GamePhase.SHAKING;
		phaseLock = new Object();

		soundStreamId = -1;
		soundPool = DisplayUtils.createSoundPool(4);
		Category category = readCategoryExtra();
		CategoryConfig config = category.createDeck();
		lastIndex = -1;
		firstShake = true;
		modelLock = new Object();
		// Created before the cloud and figure setup, because those add their views to it.
		shakeThread = new GameThread(this, 400);
		zoomThread = new GameThread(this);
		
		interactive = new AtomicBoolean(false);
		zoomFinished = new AtomicBoolean(false);
		levelConfig = config;
		// The scaled figure position is the pivot shared by the zoom-in and zoom-out animations.
		pivot = DisplayUtils.scalePoint(config.getFigurePosition());
		shuffledCycle = new ShuffledCycle(config.getFrameOrder());

		setupSky(config);
		setupClouds(config);
		setupShaking(config);
		addBackButton();
		
		rewardMode = false;
		mainHandler = new Handler();
		mainHandler.post(new Runnable()
		{
			
			@Override
			public void run()
			{
				startNextZoom();
			}
		});
	}

	/**
	 * Releases the timer, hardware layers, zoom thread, reward scene and bitmaps, then the shake
	 * thread, and the sound pool last. Each cloud pair shares one drawable, so the second cloud is
	 * only detached and the first is passed to recycleForeground.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		cancelTimer();
		DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE, backButton, smallCloud1, smallCloud2, bigCloud1, bigCloud2, leftDoor, rightDoor, background);
		
		if (zoomThread != null) controlZoomThread(GameThread.ThreadState.STOP_AND_FULL_RELEASE);
		if (rewardController != null) controlReward(RewardScene.MediaAction.STOP_AND_FULL_RELEASE);
		DisplayUtils.clearTint(backButton);
		
		if (backgroundDrawable != null)
		{
			// The background is detached before its bitmap is recycled, so the view never draws a
			// recycled bitmap.
			DisplayUtils.setBackgroundDrawable(background, null);
			backgroundDrawable.getBitmap().recycle();
			backgroundDrawable = null;
			background = null;
			
			if (skyDrawable != null)
			{
				skyDrawable.getBitmap().recycle();
				skyDrawable = null;
			}
		}
		
		if (sky != null)
		{
			DisplayUtils.recycleForeground(sky);
			sky = null;
		}
		
		if (smallCloud1 != null)
		{
			DisplayUtils.setBackgroundDrawable(smallCloud2, null);
			smallCloud2 = null;
			DisplayUtils.recycleForeground(smallCloud1);
			smallCloud1 = null;
		}
		
		if (bigCloud1 != null)
		{
			DisplayUtils.setBackgroundDrawable(bigCloud2, null);
			bigCloud2 = null; 
			DisplayUtils.recycleForeground(bigCloud1);
			bigCloud1 = null;
		}
		
		if (leftDoor != null)
		{
			DisplayUtils.recycleForeground(leftDoor);
			leftDoor = null;
		}
		
		if (rightDoor != null)
		{
			DisplayUtils.recycleForeground(rightDoor);
			rightDoor = null;
		}
		
		controlShakeThread(GameThread.ThreadState.STOP_AND_FULL_RELEASE);
		
		soundPool.release();
		soundPool = null;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		tracker.notifyEvent(ActivityStateTracker.LifecycleEvent.pause);
		
		// When finishing, threads and the reward scene are stopped without a full release.
		// Otherwise only the part that belongs to the current phase is paused, and onReady
		// resumes that same part.
		if (isFinishing())
		{
			if (zoomThread != null)
			{
				controlZoomThread(GameThread.ThreadState.STOP_AND_SOFT_RELEASE);
				if (zoomImage != null) zoomImage.softRelease();
			}
			
			if (rewardController != null) controlReward(RewardScene.MediaAction.STOP_AND_SOFT_RELEASE);
			controlShakeThread(GameThread.ThreadState.STOP_AND_SOFT_RELEASE);
			return;
		}

		// Only the part that is running in the current phase is paused.
		GamePhase currentPhase = getPhase();
		if (currentPhase == GamePhase.REWARD)
		{
			controlReward(RewardScene.MediaAction.PAUSE);
		}
		else if (currentPhase == GamePhase.ZOOM)
		{
			controlZoomThread(GameThread.ThreadState.PAUSE);
		}
		else
		{
			controlShakeThread(GameThread.ThreadState.PAUSE);
		}
	}
	
	/**
	 * Only informs the tracker. Resuming the game is left to onReady.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		tracker.notifyEvent(ActivityStateTracker.LifecycleEvent.onresume_running);
	}
	
	/**
	 * Leaving the app starts the idle timer. If it has expired by the next onReady, the app
	 * restarts instead of resuming.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		
		if (!isFinishing())
		{
			idleTimer.start();
		}
		else
		{
			idleTimer.reset();
		}
	}

	/**
	 * Focus changes go to the tracker along with the pause and resume events.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		ActivityStateTracker.LifecycleEvent focusChangeEvent = hasFocus ? ActivityStateTracker.LifecycleEvent.onWindowFocusChangedFocused : ActivityStateTracker.LifecycleEvent.onWindowFocusChangedNotFocused;
		tracker.notifyEvent(focusChangeEvent);
	}

	/**
	 * The timer task runs on the timer's own thread, so it posts the hide task to the handler made
	 * here on the main thread. Removing it first keeps at most one pending copy in the queue.
	 */
	@TargetApi(19)
	private void startImmersiveMode()
	{
		if (handler == null)
		{
			handler = new Handler();
		}
		this.hideBarsTask = new Runnable()
		{
			@Override
			public void run()
			{
				DisplayUtils.hideSystemUi(getWindow());
			}
		};

		timer = new Timer();
		TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				handler.removeCallbacks(hideBarsTask);
				handler.postDelayed(hideBarsTask, 0);
			}
		};
		timer.scheduleAtFixedRate(timerTask, 5000, 5000);
	}

	private void cancelTimer()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
			hideBarsTask = null;
		}
	}

	/**
	 * Touch events reach the game here before any view sees them. While interactive, a touch
	 * inside the figure starts a zoom and a touch on the back button opens the menu. Otherwise, a
	 * started reward resumes on a touch inside the background, and a finished zoom reverses on a
	 * touch inside the animal or the background. The flags are cleared when each action starts, so
	 * the later events of the same gesture fall through.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (interactive.get())
		{
			if (DisplayUtils.isTouchInside(ev, shaking)) 
			{
				onZoomStart();
				return true;
			}

			if (DisplayUtils.isTouchInside(ev, backButton))
			{
				DisplayUtils.applyDarkTint(backButton);
				goToMenu();
				return true;
			}
		}
		else
		{
			if (rewardStarted.get() && DisplayUtils.isTouchInside(ev, background))
			{
				rewardController.resumeIfPaused();
				return true;
			}

			if (zoomFinished.get() && (DisplayUtils.isTouchInside(ev, zoomImage) || DisplayUtils.isTouchInside(ev, background)))
			{
				onZoomTapped();
				return true;
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	public void zoomOut()
	{
		runExitAnimation();
	}

	@Override
	public void onStopped(GameCallbacks sender)
	{}

	/**
	 * Left empty, so the system back key does nothing. Only the on-screen back button leaves the
	 * game.
	 */
	@Override
	public void onBackPressed()
	{}

	/**
	 * Only frames of the shake thread drive the shake sound.
	 */
	@Override
	public void onFrameUpdated(GameThread thread)
	{
		if (thread == shakeThread)
		{
			playShakeOnChange();
		}
	}

	/**
	 * The figure's animation is stopped on the main thread, either directly or through mainHandler
	 * when called from another thread. Resetting lastIndex to -1 lets frame 0 play the sound again
	 * after the next start. Any exception is logged and not rethrown.
	 */
	@Override
	public void onPauseChanged(GameThread thread)
	{
		if (thread == shakeThread)
		{
			try
			{
				if (Looper.getMainLooper().equals(Looper.myLooper()))
				{
					shaking.stopAnimation();
					
				}
				else
				{
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							shaking.stopAnimation();
						}
					});
				}
				
				lastIndex = -1;
				playSound(SoundAction.STOP);
			}
			catch (Exception ex)
			{
				Log.e("shakesound", "could not call stop", ex);
			}
		}
	}

	@Override
	public void onFrameDrawn(GameThread thread)
	{
		if (thread == shakeThread)
		{
			updateClouds();
		}
	}

	@Override
	public void onLoopEnded(GameCallbacks sender)
	{}

	@Override
	public void onDrawn(GameCallbacks sender)
	{}

	@Override
	public void onResumed(GameCallbacks sender)
	{}

	@Override
	public void onTick(GameCallbacks sender)
	{}

	@Override
	public void onPaused(GameCallbacks sender)
	{}

	/**
	 * Only the end of an animation on the current zoom view allows a zoom-out.
	 */
	@Override
	public void onEnded(GameCallbacks sender, int index, GameImageView.ChangeKind kind)
	{
		if (kind == GameImageView.ChangeKind.ANIMATION && sender == zoomImage)
		{
			zoomFinished.set(true);
		}
	}

	/**
	 * Stops the shake sound when the shake thread shuts down.
	 */
	@Override
	public void onShutdown(GameThread sender)
	{
		if (sender == shakeThread)
			playSound(SoundAction.STOP);
	}

	/**
	 * The ready flag is ignored, and interactive is set in every case.
	 */
	@Override
	public void onLoaded(boolean ready)
	{
		interactive.set(true);
	}

	/**
	 * In the SHAKING phase it sends START, which also starts the shake thread the first time.
	 */
	@Override
	public void onReady()
	{
		// Once the user has left the app, restartApp takes over instead of resuming the
		// current phase.
		if (idleTimer.isExpired())
		{
			DisplayUtils.restartApp(this);
		}
		else
		{
			GamePhase currentPhase = getPhase();
			if (currentPhase == GamePhase.REWARD)
			{
				controlReward(RewardScene.MediaAction.UNPAUSE);
			}
			else if (currentPhase == GamePhase.ZOOM)
			{
				controlZoomThread(GameThread.ThreadState.UNPAUSE);
			}
			else
			{
				controlShakeThread(GameThread.ThreadState.START);
			}
			// The locale, system UI and orientation are set again on every resume, and the idle
			// timer is cleared.
			DisplayUtils.applyLocale(this);
			idleTimer.reset();
			DisplayUtils.hideSystemUi(getWindow());
			lockOrientation();
		}
	}
	
	/**
	 * Called once, from the first startNextZoom. The zoom view is looked up only if none exists
	 * yet. Each door's x and y size are its width and height. The left door is placed at its end
	 * position and the right door at its start position, and both are hidden until showZoomResult.
	 * The door sound is loaded here for playDoorSound.
	 */
	private void setupZoomAndDoors()
	{
		if (zoomImage == null)
		{
			zoomImage = container.findViewById(R.id.game_zoom_animation);
			zoomFinished.set(false);
		}
		
		zoomImage.setAlpha(0f);

		Point leftDoorPivot = levelConfig.getLeftDoorSize();
		// The door sizes have x as the width and y as the height.
		int leftHeight = DisplayUtils.toScaledHeight(leftDoorPivot.y);
		int leftWidth = DisplayUtils.toScaledWidth(leftDoorPivot.x);
		Point leftDoorTargetPosition = levelConfig.getLeftDoorEnd();
		float leftTargetX = DisplayUtils.scaleWidth(leftDoorTargetPosition.x);
		float leftTargetY = DisplayUtils.scaleHeight(leftDoorTargetPosition.y);
		leftDoor = container.findViewById(R.id.game_left_door);
		BitmapDrawable leftDoorDrawable = DisplayUtils.loadScaledBitmap(getResources(), levelConfig.getLeftDoorImage());
		FrameLayout.LayoutParams leftLayoutParams = new FrameLayout.LayoutParams(leftWidth, leftHeight, Gravity.LEFT | Gravity.TOP);
		DisplayUtils.setBackgroundDrawable(leftDoor, leftDoorDrawable);
		leftDoor.setLayoutParams(leftLayoutParams);
		leftDoor.setX(leftTargetX);
		leftDoor.setY(leftTargetY);
		leftDoor.setAlpha(0f);

		Point rightDoorPivot = levelConfig.getRightDoorSize();
		int rightHeight = DisplayUtils.toScaledHeight(rightDoorPivot.y);
		int rightWidth = DisplayUtils.toScaledWidth(rightDoorPivot.x);
		Point rightDoorTargetPosition = levelConfig.getRightDoorStart();
		float rightTargetX = DisplayUtils.scaleWidth(rightDoorTargetPosition.x);
		float rightTargetY = DisplayUtils.scaleHeight(rightDoorTargetPosition.y);
		rightDoor = container.findViewById(R.id.game_right_door);
		FrameLayout.LayoutParams rightLayoutParams = new FrameLayout.LayoutParams(rightWidth, rightHeight, Gravity.LEFT | Gravity.TOP);
		BitmapDrawable rightDoorDrawable = DisplayUtils.loadScaledBitmap(getResources(), levelConfig.getRightDoorImage());
		DisplayUtils.setBackgroundDrawable(rightDoor, rightDoorDrawable);
		rightDoor.setX(rightTargetX);
		rightDoor.setY(rightTargetY);
		rightDoor.setLayoutParams(rightLayoutParams);
		rightDoor.setAlpha(0f);
		doorSoundId = soundPool.load(this, levelConfig.getDoorSound(), 1);
	}

	/**
	 * Plays the door sound once at full volume, each time showZoomResult reveals an animal.
	 */
	private void playDoorSound()
	{
		soundPool.play(doorSoundId, 1, 1, 1, 0, 1);
	}

	/**
	 * Full and soft release are carried out even while finishing. CREATE_AND_START works only
	 * while no controller exists. It sets the REWARD phase, attaches the layout and plays at once
	 * unless the tracker reports the activity as paused. PAUSE and UNPAUSE act on an existing
	 * controller. UNPAUSE calls resume when the scene reports finished and calls play otherwise.
	 */
	synchronized private boolean controlReward(RewardScene.MediaAction action)
	{
		if (rewardController != null && action == RewardScene.MediaAction.STOP_AND_FULL_RELEASE)
		{
			rewardController.destroy();
			rewardController = null;
			return true;
		}

		if (rewardController != null && action == RewardScene.MediaAction.STOP_AND_SOFT_RELEASE)
		{
			rewardController.stop();
			return true;
		}

		if (!isFinishing())
		{
			if (action == RewardScene.MediaAction.CREATE_AND_START)
			{
				if (rewardController == null)
				{
					setPhase(GamePhase.REWARD);
					rewardController = RewardScene.create(levelConfig.getSceneVariant(), rewardLayout);
					rewardController.addCallback(this);
					container.addView(rewardLayout);
					
					// Playback waits for onReady when the activity is paused.
					if(!tracker.isPaused())
						rewardController.play();
					
					rewardStarted.set(true);
					return true;
				}
			}
			else
			{

				switch (action)
				{
				case PAUSE:
					rewardController.pause();
					break;
				case UNPAUSE:
					
					if (rewardController.isFinished())
					{
						rewardController.resume();
					}
					else
					{
						rewardController.play();
					}
					
					break;
				default:
					return false;
				}

				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the phase under phaseLock, which getPhase reads under.
	 */
	private void setPhase(GamePhase phase)
	{
		synchronized (phaseLock)
		{
			this.phase = phase;
		}
	}

	/**
	 * Uses modelLock rather than the activity monitor and returns false once zoomThread is null. A
	 * full release also releases the zoom view. A soft release runs even while finishing. START,
	 * PAUSE and UNPAUSE are ignored once the activity is finishing. START and UNPAUSE behave the
	 * same way.
	 */
	private boolean controlZoomThread(GameThread.ThreadState action)
	{
		synchronized(modelLock)
		{
			if (zoomThread == null)
				return false;
			
			if (zoomThread != null && action == GameThread.ThreadState.STOP_AND_FULL_RELEASE)
			{
				zoomThread.fullRelease();
				zoomThread = null;
				
				if (zoomImage != null) 
					zoomImage.fullRelease();
				
				return true;
			}
	
			if (action == GameThread.ThreadState.STOP_AND_SOFT_RELEASE)
			{
				zoomThread.shutdown();
				return true;
			}
			
			if (!isFinishing())
			{
				switch (action)
				{
				case START:
					if (!zoomThread.isAlive())
					{
						zoomThread.start();
					}
					else
					{
						zoomThread.notifyWaiter();
					}
					break;
				case PAUSE:
					zoomThread.requestPause();
					break;
				case UNPAUSE:
					
					if (!zoomThread.isAlive())
					{
						zoomThread.start();
					}
					else
					{
						zoomThread.notifyWaiter();
					}
					break;
				default:
					return false;
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Only the current reward scene counts, and only a successful finish opens the menu. Otherwise
	 * the activity stays where it is.
	 */
	@Override
	public void onRewardFinished(RewardScene scene, boolean success)
	{
		if (scene == rewardController)
			if (success)
				goToMenu();
	}
}
