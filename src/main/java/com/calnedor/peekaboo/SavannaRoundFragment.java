/*
 * Runs one savanna round. onCreateView lays out the background, doors and hill from the SAVANNA
 * CategoryConfig and creates the GameThread. showZoomItem builds or swaps the animated figure.
 * startZoom pivots every layer on the figure position and plays the zoom-in, whose end starts the
 * thread unless the activity is paused. startZoomOutAnimation plays the reverse and then reports
 * notifySceneEnd. Only dispatchAnimationCommand starts, pauses, wakes or releases the thread;
 * onPause, onReady, onDestroyView and the animator listeners all go through it. onDestroyView
 * cancels posted work and frees the thread, bitmaps and SoundPool.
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

/**
 * Savanna scene built from the SAVANNA deck's CategoryConfig: a front background, two doors and a
 * hill. Selecting a character zooms every layer in around one shared pivot while a GameThread
 * animates the zoom image, and startZoomOutAnimation reverses it. phase is guarded by phaseLock; zoomImage and
 * animationThread are guarded by zoomLock.
 */
public class SavannaRoundFragment extends SceneFragment implements ActivityStateTracker.LifecycleListener, LanguageListener, ImageEventListener, ToggleListener {

	private FrameLayout container;
	private ImageView leftDoor;
	private ImageView rightDoor;
	private ImageView hillImage;
	private Point hillPosition;
	private BitmapDrawable backgroundDrawable;

	private ImageView backgroundImage;

	private CategoryConfig roomConfig;

	/**
	 * True until the first showZoomItem builds the zoom-in set; every later call takes the
	 * previous zoom image out of the thread instead.
	 */
	private boolean firstZoom;

	/**
	 * Created in onCreateView. Animator end work is posted through it, and onDestroyView removes
	 * anything still queued.
	 */
	private Handler handler;
	private Point figurePosition;
	private AnimatorSet zoomInSet;
	private AnimatorSet zoomOutSet;

	private GameImageView zoomImage;
	private Object zoomLock;

	/**
	 * Created once per view; a full release sets it to null, after which every command returns
	 * false.
	 */
	private GameThread animationThread;
	private GamePhase phase;

	private SoundPool soundPool;

	/**
	 * Receives pause and resume events; the zoom-in end checks isPaused before starting the
	 * thread.
	 */
	private ActivityStateTracker stateTracker;

	private Object phaseLock;

	/**
	 * Doors start where startZoomOutAnimation slides them back to: the left door at its end point and the right
	 * door at its start point. A finished zoom-out therefore restores this layout.
	 */
	private FrameLayout setupDoors(CategoryConfig config) {

		int frontBackground = config.getFrontBackground();

		backgroundImage = container.findViewById(R.id.game_background);
		// Kept in a field so onDestroyView can detach and recycle this bitmap.
		backgroundDrawable = DisplayUtils.loadScaledBitmap(getResources(), frontBackground);
		DisplayUtils.setBackgroundDrawable(backgroundImage, backgroundDrawable);
		Point rawDoorSize = config.getLeftDoorSize();
		int leftDoorHeight = DisplayUtils.toScaledHeight(rawDoorSize.y);
		int leftDoorWidth = DisplayUtils.toScaledWidth(rawDoorSize.x);
		Point rawEndLocation = config.getLeftDoorEnd();
		float leftDoorX = DisplayUtils.scaleWidth(rawEndLocation.x);
		float leftDoorY = DisplayUtils.scaleHeight(rawEndLocation.y);
		leftDoor = container.findViewById(R.id.game_left_door);
		BitmapDrawable bitmap = DisplayUtils.loadScaledBitmap(getResources(), config.getLeftDoorImage());
		// The layout width is the size's x scaled horizontally and the height is its y scaled
		// vertically.
		FrameLayout.LayoutParams leftDoorParams = new FrameLayout.LayoutParams(leftDoorWidth, leftDoorHeight, Gravity.TOP
				| Gravity.START);
		DisplayUtils.setBackgroundDrawable(leftDoor, bitmap);
		leftDoor.setLayoutParams(leftDoorParams);
		// setX and setY store the position minus the view's left and top as translation. The
		// animators later write translationX and translationY directly, so the two agree only
		// while the door's left and top are 0.
		leftDoor.setX(leftDoorX);
		leftDoor.setY(leftDoorY);

		rawDoorSize = config.getRightDoorSize();
		int rightDoorHeight = DisplayUtils.toScaledHeight(rawDoorSize.y);
		int rightDoorWidth = DisplayUtils.toScaledWidth(rawDoorSize.x);
		rawEndLocation = config.getRightDoorStart();
		float rightDoorX = DisplayUtils.scaleWidth(rawEndLocation.x);
		float rightDoorY = DisplayUtils.scaleHeight(rawEndLocation.y);
		rightDoor = container.findViewById(R.id.game_right_door);
		FrameLayout.LayoutParams rightDoorParams = new FrameLayout.LayoutParams(rightDoorWidth, rightDoorHeight, Gravity.TOP
				| Gravity.START);
		bitmap = DisplayUtils.loadScaledBitmap(getResources(), config.getRightDoorImage());
		DisplayUtils.setBackgroundDrawable(rightDoor, bitmap);
		rightDoor.setLayoutParams(rightDoorParams);
		rightDoor.setX(rightDoorX);
		rightDoor.setY(rightDoorY);

		return container;
	}

	private GamePhase getPhase() {
		synchronized (phaseLock) {
			return phase;
		}
	}
	
	
	/**
	 * Fixed hill size and top in unscaled units, converted by DisplayUtils. hillPosition is kept
	 * because startZoomOutAnimation animates the hill's translationY back to its y.
	 */
	private void setupHill() {

		// load the hill image and scale it
		int imageHeight = DisplayUtils.toScaledHeight(228);
		int imageWidth = DisplayUtils.toScaledWidth(1136);
		float y = DisplayUtils.scaleHeight(412);
		// Adding 0.5f before the int cast rounds a non-negative value to the nearest pixel: a
		// scaled y of 309.6 becomes 310.1 and then 310.
		hillPosition = new Point(0, (int) (y + 0.5f));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageWidth, imageHeight,
				Gravity.TOP | Gravity.START);
		hillImage = container.findViewById(R.id.game_savanna_hill);
		BitmapDrawable bitmap = DisplayUtils.loadScaledBitmap(getResources(), R.drawable.iphone5_savann_hill);
		DisplayUtils.setBackgroundDrawable(hillImage, bitmap);
		hillImage.setLayoutParams(params);
		hillImage.setX(hillPosition.x);
		hillImage.setY(hillPosition.y);
	}

	/**
	 * Built once per view and reused for every later zoom-in. It needs container, the doors, the
	 * hill and roomConfig from onCreateView.
	 */
	private void createZoomInAnimation() {
		// The null check makes later calls do nothing until onDestroyView clears zoomInSet.
		if (zoomInSet == null) {

			// zoomImage is looked up only when null, as on the first build after the view is
			// created.
			if (zoomImage == null)
				zoomImage = container.findViewById(R.id.game_zoom_animation);

			float totalScale = roomConfig.getScale();
			final int duration = FarmFragment.getZoomInDuration();

			Point leftDoorStart = roomConfig.getLeftDoorStart();
			float leftDoorX = DisplayUtils.scaleWidth(leftDoorStart.x);
			float leftDoorY = DisplayUtils.scaleHeight(leftDoorStart.y);

			Point rightDoorEnd = roomConfig.getRightDoorEnd();
			float rightDoorX = DisplayUtils.scaleWidth(rightDoorEnd.x);
			float rightDoorY = DisplayUtils.scaleHeight(rightDoorEnd.y);

			float hillDropTo = DisplayUtils.scaleHeight(600);

			// These two scale holders are shared by the background, zoom image and both doors; the
			// hill gets only scaleX.
			PropertyValuesHolder phScaleX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, totalScale);
			PropertyValuesHolder phScaleY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, totalScale);
			// Translation holders have only an end value, so each one starts from the view's
			// current translation when the set starts. The end is the scaled start position times
			// totalScale: a scaled x of 100 with a scale of 2 ends at 200.
			PropertyValuesHolder phLeftDoorX = PropertyValuesHolder.ofFloat("translationX", leftDoorX * totalScale);
			PropertyValuesHolder phLeftDoorY = PropertyValuesHolder.ofFloat("translationY", leftDoorY * totalScale);
			PropertyValuesHolder phRightDoorX = PropertyValuesHolder.ofFloat("translationX", rightDoorX * totalScale);
			PropertyValuesHolder phRightDoorY = PropertyValuesHolder.ofFloat("translationY", rightDoorY * totalScale);
			// The hill moves down to a scaled y of 600 instead of scaling vertically.
			PropertyValuesHolder phDropHill = PropertyValuesHolder.ofFloat("translationY", hillDropTo);

			ObjectAnimator dropHill = ObjectAnimator.ofPropertyValuesHolder(hillImage, phDropHill, phScaleX);

			zoomInSet = new AnimatorSet();
			zoomInSet.play(ObjectAnimator.ofPropertyValuesHolder(backgroundImage, phScaleX, phScaleY))
					.with(ObjectAnimator.ofPropertyValuesHolder(zoomImage, phScaleX, phScaleY))
					.with(ObjectAnimator.ofPropertyValuesHolder(leftDoor, phScaleX, phScaleY, phLeftDoorX, phLeftDoorY))
					.with(ObjectAnimator.ofPropertyValuesHolder(rightDoor, phScaleX, phScaleY, phRightDoorX, phRightDoorY))
					.with(dropHill);
			// The interpolator and duration set here apply to every child animator.
			zoomInSet.setInterpolator(new DecelerateInterpolator());
			zoomInSet.setDuration(duration);
			zoomInSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					// The context is checked before posting and again in the runnable, because the
					// fragment can detach in between.
					if (getContext() != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (getContext() != null) {
									// The running flag is set under zoomLock because showZoomItem
									// may replace zoomImage at the same time.
									synchronized (zoomLock) {
										if (zoomImage != null)
											zoomImage.getCurrentModelInUse().setRunning(true);
									}
									// No START is dispatched while the activity is paused.
									if (!stateTracker.isPaused()) {
										dispatchAnimationCommand(GameThread.ThreadState.START);
									}
									// Hardware layers are kept only while the set runs and are
									// dropped here.
									DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE, hillImage, leftDoor, rightDoor,
											backgroundImage);
								}
							}
						});
					}
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					// Hardware layers let the views scale and move during the set without a full
					// redraw each frame.
					if (getContext() != null) {
						DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_HARDWARE, hillImage, leftDoor, rightDoor,
								backgroundImage);
					}
				}
			});
		}
	}

	private void setPhase(GamePhase aPhase) {
		synchronized (phaseLock) {
			phase = aPhase;
		}
	}

	/**
	 * Returns true only when the command reached a live thread reference; an unlisted command or a
	 * missing context gives false.
	 */
	private boolean dispatchAnimationCommand(GameThread.ThreadState cmd) {
		synchronized (zoomLock) {
			boolean result = false;
			if (animationThread != null) {
				// A full release drops the thread reference and also fully releases zoomImage.
				if (cmd == GameThread.ThreadState.STOP_AND_FULL_RELEASE) {
					animationThread.fullRelease();
					animationThread = null;
					if (zoomImage != null)
						zoomImage.fullRelease();
					result = true;
				} else if (cmd == GameThread.ThreadState.STOP_AND_SOFT_RELEASE) {
					// A soft release shuts the thread down but keeps the reference.
					animationThread.shutdown();
					result = true;
				} else if (getContext() != null) {
					switch (cmd) {
					case START:
						// START and UNPAUSE are handled the same way: the first one starts the
						// thread, and later ones wake it.
						if (!animationThread.isAlive())
							animationThread.start();
						else
							animationThread.notifyWaiter();
						result = true;
						break;
					case PAUSE:
						animationThread.requestPause();
						result = true;
						break;
					case UNPAUSE:
						if (!animationThread.isAlive())
							animationThread.start();
						else
							animationThread.notifyWaiter();
						result = true;
						break;
					}
				}
			}
			return result;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View frame = inflater.inflate(R.layout.game_category_view_savanna, container, false);
		stateTracker = new ActivityStateTracker(this);
		this.container = frame.findViewById(R.id.container);
		// The field is written directly because phaseLock, which setPhase needs, is created only
		// on the next line.
		this.phase = GamePhase.SHAKING;
		phaseLock = new Object();
		// Released and set to null in onDestroyView.
		soundPool = DisplayUtils.createSoundPool(4);
		CategoryConfig roomConfig = Category.SAVANNA.createDeck();
		firstZoom = true;
		zoomLock = new Object();
		animationThread = new GameThread(this);
		this.roomConfig = roomConfig;
		// This holds the scaled figure position, which startZoom and startZoomOutAnimation use as
		// the pivot for every zoomed view.
		this.figurePosition = DisplayUtils.scalePoint(roomConfig.getFigurePosition());

		// Both setup methods find their views through this.container, so it must be assigned
		// first.
		setupDoors(roomConfig);
		setupHill();
		handler = new Handler();
		return frame;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Queued work is removed first, so a pending zoom-in or zoom-out runnable cannot run
		// against released views.
		handler.removeCallbacksAndMessages(null);
		DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE, hillImage, leftDoor, rightDoor,
				backgroundImage);
		if (animationThread != null)
			dispatchAnimationCommand(GameThread.ThreadState.STOP_AND_FULL_RELEASE);
		if (backgroundDrawable != null) {
			// The bitmap is detached from its view before it is recycled, so the view does not
			// draw a recycled bitmap.
			DisplayUtils.setBackgroundDrawable(backgroundImage , null);
			backgroundDrawable.getBitmap().recycle();
			backgroundDrawable = null;
			backgroundImage = null;
		}
		if (this.leftDoor != null) {
			DisplayUtils.recycleForeground(this.leftDoor);
			this.leftDoor = null;
		}
		if (this.rightDoor != null) {
			DisplayUtils.recycleForeground(this.rightDoor);
			this.rightDoor = null;
		}
		if (this.hillImage != null)
			DisplayUtils.recycleForeground(this.hillImage);
		soundPool.release();
		soundPool = null;
		// Cleared so both sets and the zoom image are taken from the new views if the view is
		// created again.
		zoomInSet = null;
		zoomOutSet = null;
		zoomImage = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The tracker is told first, so isPaused already reports the pause to any zoom-in end
		// runnable that runs later.
		stateTracker.notifyEvent(ActivityStateTracker.LifecycleEvent.pause);
		// Without a context the thread and zoom image are soft-released; with one, the thread is
		// only paused, and only during ZOOM.
		if (getContext() == null) {
			if (animationThread != null) {
				dispatchAnimationCommand(GameThread.ThreadState.STOP_AND_SOFT_RELEASE);
				if (zoomImage != null)
					zoomImage.softRelease();
			}
		} else {
			if (getPhase() == GamePhase.ZOOM)
				dispatchAnimationCommand(GameThread.ThreadState.PAUSE);
		}

	}

	/**
	 * Depends on showZoomItem having run first, because zoomInSet and zoomImage are created
	 * there.
	 */
	@Override
	public void startZoom() {
		setPhase(GamePhase.ZOOM);
		if (getPhase() == GamePhase.ZOOM && animationThread != null)
			animationThread.addObject(zoomImage);
		// The layout params are set again unchanged, which requests a new layout of zoomImage.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) zoomImage.getLayoutParams();
		zoomImage.setLayoutParams(layoutParams);
		// Every layer pivots on the same scaled figure point, so they scale around the figure and
		// stay aligned.
		DisplayUtils.setPivotFromPoint(figurePosition, leftDoor);
		DisplayUtils.setPivotFromPoint(figurePosition, rightDoor);
		DisplayUtils.setPivotFromPoint(figurePosition, backgroundImage);
		DisplayUtils.setPivotFromPoint(figurePosition, zoomImage);
		DisplayUtils.setPivotFromPoint(figurePosition, hillImage);

		zoomInSet.start();
	}

	/**
	 * The set is built once per view and reused afterwards. The pivot is reapplied each time
	 * because zoomImage may have been replaced since.
	 */
	@Override
	public void startZoomOutAnimation() {
		DisplayUtils.setPivotFromPoint(figurePosition, zoomImage);
		if (zoomOutSet == null) {
			int duration = FarmFragment.getZoomOutDuration();
			float totalScale = roomConfig.getScale();

			Point rightDoorStart = roomConfig.getRightDoorStart();
			float rightDoorStartX = DisplayUtils.scaleWidth(rightDoorStart.x);
			float rightDoorStartY = DisplayUtils.scaleHeight(rightDoorStart.y);

			Point leftDoorEnd = roomConfig.getLeftDoorEnd();
			float leftDoorEndX = DisplayUtils.scaleWidth(leftDoorEnd.x);
			float leftDoorEndY = DisplayUtils.scaleHeight(leftDoorEnd.y);

			// Both ends are given, totalScale down to 1, so the zoom-out does not depend on where
			// the zoom-in stopped.
			PropertyValuesHolder phKeepScaleX = PropertyValuesHolder.ofFloat("scaleX", totalScale, 1.0f);
			PropertyValuesHolder phKeepScaleY = PropertyValuesHolder.ofFloat("scaleY", totalScale, 1.0f);
			PropertyValuesHolder phViewBackToBeginScaleX = PropertyValuesHolder.ofFloat("scaleX", totalScale, 1.0f);
			PropertyValuesHolder phViewBackToBeginScaleY = PropertyValuesHolder.ofFloat("scaleY", totalScale, 1.0f);
			// The doors go back to the scaled left-door end and right-door start, which are not
			// multiplied by totalScale and match setupDoors.
			PropertyValuesHolder phLeftDoorRestX = PropertyValuesHolder.ofFloat("translationX", leftDoorEndX);
			PropertyValuesHolder phLeftDoorRestY = PropertyValuesHolder.ofFloat("translationY", leftDoorEndY);
			PropertyValuesHolder phRightDoorRestX = PropertyValuesHolder.ofFloat("translationX", rightDoorStartX);
			PropertyValuesHolder phRightDoorRestY = PropertyValuesHolder.ofFloat("translationY", rightDoorStartY);
			// The hill returns to hillPosition.y and its scaleX to 1; its scaleY is left as it is,
			// as in the zoom-in.
			PropertyValuesHolder phBackHillY = PropertyValuesHolder.ofFloat("translationY", this.hillPosition.y);

			Animator slideLeftDoorOut = ObjectAnimator.ofPropertyValuesHolder(leftDoor, phKeepScaleX, phKeepScaleY,
					phLeftDoorRestX, phLeftDoorRestY);
			// The doors start 200 ms after the other layers. Each child gets the set's duration,
			// so the doors finish 200 ms later and the set ends with them.
			slideLeftDoorOut.setStartDelay(200L);
			Animator slideRightDoorOut = ObjectAnimator.ofPropertyValuesHolder(rightDoor, phKeepScaleX, phKeepScaleY,
					phRightDoorRestX, phRightDoorRestY);
			slideRightDoorOut.setStartDelay(200L);
			zoomOutSet = new AnimatorSet();
			zoomOutSet
					.play(ObjectAnimator.ofPropertyValuesHolder(backgroundImage, phKeepScaleX, phKeepScaleY))
					.with(ObjectAnimator.ofPropertyValuesHolder(zoomImage, phViewBackToBeginScaleX, phViewBackToBeginScaleY)).with(slideLeftDoorOut)
					.with(slideRightDoorOut)
					.with(ObjectAnimator.ofPropertyValuesHolder(hillImage, phBackHillY, phKeepScaleX));
			zoomOutSet.setInterpolator(new DecelerateInterpolator());
			zoomOutSet.setDuration(duration);
			zoomOutSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					if (getContext() != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (getContext() != null) {
									// Hides the zoom image, returns to SHAKING and pauses the
									// thread before notifySceneEnd is reported.
									zoomImage.setAlpha(0.0f);
									setPhase(GamePhase.SHAKING);
									dispatchAnimationCommand(GameThread.ThreadState.PAUSE);
									notifySceneEnd();
								}
							}
						});
						// Here the layer types are reset directly in the callback, not inside the
						// posted runnable.
						DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE, hillImage, leftDoor, rightDoor,
								backgroundImage);
					}
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (getContext() != null) {
						DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_HARDWARE, hillImage, leftDoor, rightDoor,
								backgroundImage);
					}
				}
			});
		}
		zoomOutSet.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// No thread command is sent on resume; only the tracker is updated.
		stateTracker.notifyEvent(ActivityStateTracker.LifecycleEvent.onresume_running);
	}

	/**
	 * Of the listener callbacks below, only onEnded and onReady do any work.
	 */
	@Override
	public void onZoomViewTapped() {

	}

	@Override
	public void onFrameDrawn(GameThread player) {

	}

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
	public void onEnded(GameCallbacks image, int modelIndex, GameImageView.ChangeKind change) {
		// Only an animation end on the current zoom image is reported; events from a replaced
		// image or of another change kind are ignored.
		if (change == GameImageView.ChangeKind.ANIMATION && image == zoomImage) {
			notifyFigureAnimationEnd();
		}
	}

	@Override
	public void onDrawn(GameCallbacks image) {

	}

	@Override
	public void onPauseChanged(GameThread player) {

	}

	@Override
	public void onResumed(GameCallbacks image) {

	}

	@Override
	public void onStopped(GameCallbacks image) {

	}

	@Override
	public void onShutdown(GameThread player) {

	}

	@Override
	public void onFrameUpdated(GameThread player) {

	}

	@Override
	public void showZoomItem(int id) {
		// The call is ignored while the fragment has no context.
		if (getContext() != null) {
			synchronized (zoomLock) {
				// The first call builds the zoom-in set, which also looks up zoomImage. Later
				// calls remove the old image from the thread before it is replaced.
				if (firstZoom) {
					createZoomInAnimation();
					firstZoom = false;
				} else {
					animationThread.removeObject(zoomImage);
				}
				// createAnimal receives the current image and the deck scale. Its result becomes
				// zoomImage, which then gets this fragment as listener and start callback.
				zoomImage = GameImageFactory.createAnimal(id, zoomImage, roomConfig.getScale());
				zoomImage.addListener(this);
				zoomImage.startWithCallback(this);
			}
		}
	}

	@Override
	public void onReady() {
		// The thread is woken only during ZOOM; in any other phase it stays as it is.
		if (getPhase() == GamePhase.ZOOM)
			dispatchAnimationCommand(GameThread.ThreadState.UNPAUSE);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
		// When super gives no animation but nextAnim names one, that resource is loaded.
		if (anim == null && nextAnim != 0)
			anim = AnimationUtils.loadAnimation(getContext(), nextAnim);
		// Hardware layers are used only during the transition. notifyTransitionEnd is sent only
		// from this listener, so without an animation this method never sends it.
		if (anim != null) {
			enableLayerHardware();
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The end is ignored if the fragment has detached meanwhile.
					if (getContext() != null) {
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
	 * SHAKING is set at creation and after each zoom-out; ZOOM is set by startZoom.
	 */
	private enum GamePhase {
		SHAKING, ZOOM, REWARD
	}
}
