/*
 * Builds a farm scene from the FARM category config, places the sky, background, doors and
 * optional clouds at scaled positions, and runs a zoom onto a figure between the doors and back
 * out. onCreateView starts the GameThread and pauses it at once. showZoomItem must come before
 * startZoom: its first call builds zoomInAnimator, and every call installs the figure that
 * startZoom adds to the loop and animates. The zoom-in end starts the figure's model and the loop;
 * the zoom-out end hides the figure, pauses the loop and reports the scene end. lock guards
 * gameLoop and zoomImage across animation callbacks, lifecycle handlers and loop commands, and
 * onDestroyView releases the loop, figure and bitmaps.
 */
package com.calnedor.peekaboo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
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

import java.util.concurrent.atomic.AtomicBoolean;

import app.animation.Category;
import app.animation.GameCallbacks;
import app.animation.LanguageListener;
import app.animation.ToggleListener;

/**
 * Farm scene that zooms in on the chosen figure between the doors and back out again.
 */
public class FarmFragment extends SceneFragment implements ActivityStateTracker.LifecycleListener, LanguageListener, ImageEventListener, ToggleListener {
	private FrameLayout container;
	private GameThread gameLoop;
	/**
	 * Monitor shared by sendLoopCommand, showZoomItem and the zoom-in end listener, so the figure
	 * is not swapped or released while the loop is being commanded.
	 */
	private Object lock;
	private AnimatorSet zoomInAnimator, zoomOutAnimator;
	/**
	 * True from onCreateView until the first showZoomItem, which then builds the zoom-in animator
	 * instead of removing a previous figure from the loop.
	 */
	private boolean needsZoomSetup;
	private ActivityStateTracker lifecycleHelper;
	private ImageView smallCloud, bigCloud, leftDoor, rightDoor, skyImage;
	private ImageView backgroundImage;
	/**
	 * Set by startZoom and cleared when the zoom-out finishes; onPause and onReady pause or
	 * unpause the loop only while it is true.
	 */
	private AtomicBoolean resumed;
	private GameImageView zoomImage;
	/**
	 * Figure position from the config, scaled once in onCreateView and used as the pivot of every
	 * zoomed view.
	 */
	private Point pivot;
	private BitmapDrawable backgroundDrawable;
	private CategoryConfig category;
	/**
	 * Carries the zoom-out finishing work, so onDestroyView can cancel it.
	 */
	private Handler handler;

	/**
	 * Sized from a scaled height of 138, with the width computed by scaledWidthFromResource for
	 * the back-cloud resource, then placed at scaled (708, 100) from the top-start corner.
	 */
	private void setupBigCloud(CategoryConfig config) {
		int dimensionHeight = DisplayUtils.toScaledHeight(138);
		int cloudWidth = DisplayUtils.scaledWidthFromResource(getResources(), dimensionHeight, config.getBackCloud());
		bigCloud = (GameImageView) container.findViewById(R.id.game_cloud_big_1);
		BitmapDrawable cloud = DisplayUtils.loadScaledBitmap(getResources(), config.getBackCloud());
		int cloudX = (int) DisplayUtils.scaleWidth(708);
		int cloudY = (int) DisplayUtils.scaleHeight(100);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cloudWidth, dimensionHeight, Gravity.TOP|Gravity.START);
		bigCloud.setX(cloudX);
		bigCloud.setY(cloudY);
		bigCloud.setLayoutParams(params);
		DisplayUtils.setBackgroundDrawable(bigCloud, cloud);
	}

	/**
	 * Both clouds depend on the front-cloud resource. When getFrontCloud() is 0, neither view is
	 * fetched, and smallCloud and bigCloud stay null even if a back cloud is configured.
	 */
	private void setupClouds(CategoryConfig config) {
		int cloudFront = config.getFrontCloud();
		if (cloudFront != 0) {
			setupSmallCloud(config);
			setupBigCloud(config);
		}
	}

	/**
	 * Door sizes come from the config's size points, with x as width and y as height, each scaled
	 * on its own axis. The left door is placed at its configured end point and the right door at
	 * its start point, the same points startZoomOutAnimation later animates their translation back
	 * to.
	 */
	private FrameLayout setupScene(CategoryConfig config) {
		int skyImageResource = config.getSkyImage();
		skyImage = container.findViewById(R.id.game_sky);
		BitmapDrawable sky = DisplayUtils.loadScaledBitmap(getResources(), skyImageResource);
		DisplayUtils.setBackgroundDrawable(skyImage, sky);
		int backgroundImageFrontResource = config.getFrontBackground();
		backgroundImage = container.findViewById(R.id.game_background);
		backgroundDrawable = DisplayUtils.loadScaledBitmap(getResources(), backgroundImageFrontResource);
		DisplayUtils.setBackgroundDrawable(backgroundImage, backgroundDrawable);
		final Point doorPivot = config.getLeftDoorSize();
		int leftDoorHeight = DisplayUtils.toScaledHeight(doorPivot.y);		
		int leftDoorWidth = DisplayUtils.toScaledWidth(doorPivot.x);
		final Point doorEnd = config.getLeftDoorEnd();
		float leftDoorFinalX = DisplayUtils.scaleWidth(doorEnd.x);
		float leftDoorFinalY = DisplayUtils.scaleHeight(doorEnd.y);
		leftDoor = container.findViewById(R.id.game_left_door);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(leftDoorWidth, leftDoorHeight, Gravity.TOP|Gravity.START);
		BitmapDrawable leftDoorBitmap = DisplayUtils.loadScaledBitmap(getResources(), config.getLeftDoorImage());
		DisplayUtils.setBackgroundDrawable(leftDoor, leftDoorBitmap);
		leftDoor.setLayoutParams(params);
		leftDoor.setX(leftDoorFinalX);
		leftDoor.setY(leftDoorFinalY);
		final Point rightDoorPivot = config.getRightDoorSize();
		int rightDoorHeight = DisplayUtils.toScaledHeight(rightDoorPivot.y);
		int rightDoorWidth = DisplayUtils.toScaledWidth(rightDoorPivot.x);
		final Point rightDoorStart = config.getRightDoorStart();
		float rightDoorStartingX =  DisplayUtils.scaleWidth(rightDoorStart.x);
		float rightDoorStartingY = DisplayUtils.scaleHeight(rightDoorStart.y);
		rightDoor = container.findViewById(R.id.game_right_door);
		BitmapDrawable rightDoorImage = DisplayUtils.loadScaledBitmap(getResources(), config.getRightDoorImage());
		DisplayUtils.setBackgroundDrawable(rightDoor, rightDoorImage);
		FrameLayout.LayoutParams rightDoorParams = new FrameLayout.LayoutParams(rightDoorWidth, rightDoorHeight, Gravity.TOP|Gravity.START);
		rightDoor.setLayoutParams(rightDoorParams);
		rightDoor.setX(rightDoorStartingX);
		rightDoor.setY(rightDoorStartingY);
		return container;
	}

	/**
	 * Sized from a scaled height of 103, with the width from scaledWidthFromResource for the
	 * front-cloud resource, and placed at scaled (120, 20).
	 */
	private void setupSmallCloud(CategoryConfig config) {
		int cloudHeight = DisplayUtils.toScaledHeight(103);
		int scaledCloudWidth = DisplayUtils.scaledWidthFromResource(getResources(), cloudHeight, config.getFrontCloud());
		float cloudFinalX =  DisplayUtils.scaleWidth(120);
		float cloudFinalY = DisplayUtils.scaleHeight(20);
		smallCloud = (GameImageView) container.findViewById(R.id.game_cloud_small_1);
		BitmapDrawable scaledCloud = DisplayUtils.loadScaledBitmap(getResources(), config.getFrontCloud());
		FrameLayout.LayoutParams smallCloudParams = new FrameLayout.LayoutParams(scaledCloudWidth, cloudHeight, Gravity.TOP|Gravity.START);
		smallCloud.setLayoutParams(smallCloudParams);
		DisplayUtils.setBackgroundDrawable(smallCloud, scaledCloud);
		smallCloud.setX(cloudFinalX);
		smallCloud.setY(cloudFinalY);
	}

	/**
	 * Duration of the zoom-in animation in milliseconds.
	 */
	public static int getZoomInDuration() {
		return 850;
	}
	
	/**
	 * Duration of the zoom-out animation in milliseconds.
	 */
	public static int getZoomOutDuration() {
		return 1300;
	}
	
	/**
	 * Build the zoom-in animation.
	 */
	private void buildZoomIn() {
		// Built once and reused for every selection until onDestroyView clears it. zoomImage is looked up
		// from the layout only when no figure exists yet.
		if (zoomInAnimator == null) {
			if (zoomImage == null) {
				zoomImage = container.findViewById(R.id.game_zoom_animation);
			}
			// Every view scales from 1.0 to the category scale. Each door's translation animates
			// from its current value to its target point multiplied by that scale: with a scale of
			// 2 and a scaled left-door start of (40, 10), the left door ends at translation (80,
			// 20).
			float finalScale = category.getScale();
			int duration = getZoomInDuration();
			final Point leftDoorStart = category.getLeftDoorStart();
			float leftDoorXF = DisplayUtils.scaleWidth(leftDoorStart.x);
			float leftDoorYF = DisplayUtils.scaleHeight(leftDoorStart.y);
			final Point rightDoorEnd = category.getRightDoorEnd();
			float rightDoorXF = DisplayUtils.scaleWidth(rightDoorEnd.x);
			float rightDoorYF = DisplayUtils.scaleHeight(rightDoorEnd.y);
			PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, finalScale);
			PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, finalScale);
			PropertyValuesHolder leftDoorX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, finalScale * leftDoorXF);
			PropertyValuesHolder leftDoorY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, finalScale * leftDoorYF);
			PropertyValuesHolder rightDoorX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, finalScale * rightDoorXF);
			PropertyValuesHolder rightDoorY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, finalScale * rightDoorYF);
			zoomInAnimator = new AnimatorSet();
			zoomInAnimator.play(ObjectAnimator.ofPropertyValuesHolder(smallCloud, scaleX, scaleY))
					.with(ObjectAnimator.ofPropertyValuesHolder(bigCloud, scaleX, scaleY))
					.with(ObjectAnimator.ofPropertyValuesHolder(backgroundImage, scaleX, scaleY))
					.with(ObjectAnimator.ofPropertyValuesHolder(zoomImage, scaleX, scaleY))
					.with(ObjectAnimator.ofPropertyValuesHolder(leftDoor, scaleX, scaleY, leftDoorX, leftDoorY))
					.with(ObjectAnimator.ofPropertyValuesHolder(rightDoor, scaleX, scaleY, rightDoorX, rightDoorY));
			zoomInAnimator.setDuration(duration);
			zoomInAnimator.setInterpolator(new DecelerateInterpolator());
			zoomInAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					// getActivity() is checked because the animation can end after the fragment is
					// detached; the callbacks then leave the views untouched.
					if (getActivity() != null) {
						DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_HARDWARE, smallCloud, bigCloud, leftDoor, rightDoor, backgroundImage);
					}
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					if (getActivity() != null) {
						// lock is held while the figure's model is started, so showZoomItem or a
						// full release cannot replace or null zoomImage in between.
						synchronized(lock) {
							if (zoomImage != null) {
								zoomImage.getCurrentModelInUse().setRunning(true);
							}
						}
						DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE, smallCloud, bigCloud, leftDoor, rightDoor, backgroundImage);
						// When the tracker reports paused, the loop stays paused here, and
						// onReady later sends UNPAUSE if the scene is resumed.
						if (!lifecycleHelper.isPaused()) {
							sendLoopCommand(GameThread.ThreadState.START);
						}
					}
				}
			});
		}
	}

	/**
	 * Returns true when the command was handled. It returns false when there is no loop, when getActivity()
	 * is null for START, PAUSE or UNPAUSE, or for any other command. A full release also destroys
	 * the figure and nulls both references, so later calls return false. A soft release keeps the
	 * loop reference.
	 */
	private boolean sendLoopCommand(GameThread.ThreadState command) {
		synchronized(lock) {
			if (gameLoop != null) {
				// Release commands are checked before getActivity(), so they still act after the
				// fragment is detached.
				if (command == GameThread.ThreadState.STOP_AND_FULL_RELEASE) {
					gameLoop.fullRelease();
					gameLoop = null;
					if (zoomImage != null) {
						zoomImage.fullRelease();
						zoomImage = null;
					}
					return true;
				}
				else if (command == GameThread.ThreadState.STOP_AND_SOFT_RELEASE) {
					gameLoop.shutdown();
					return true;
				}
				else if (getActivity() != null) {
					switch (command) {
					case START:
						// onCreateView already started the thread, so START and UNPAUSE normally
						// only wake the waiting loop; start() is used only when the thread is not
						// alive.
						if (!gameLoop.isAlive()) {
							gameLoop.start();
						} else {
							gameLoop.notifyWaiter();
						}
						return true;
					case PAUSE:
						gameLoop.requestPause();
						return true;
					case UNPAUSE:
						if (!gameLoop.isAlive()) {
							gameLoop.start();
						}
						else {
							gameLoop.notifyWaiter();
						}
						return true;
					default:
						break;
					}
				}
			}
			return false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		super.onCreateView(inflater, container, savedState);
		View view = inflater.inflate(R.layout.game_category_view, container, false);
		lifecycleHelper = new ActivityStateTracker(this);
		this.container = view.findViewById(R.id.container);
		CategoryConfig category = Category.FARM.createDeck();
		// The first showZoomItem builds the zoom-in animator, and later ones swap the figure.
		needsZoomSetup = true;
		lock = new Object();
		// The loop thread is started and paused right away, so it already exists when the first
		// START or UNPAUSE arrives and only needs waking.
		gameLoop = new GameThread(this);
		gameLoop.start();
		gameLoop.requestPause();
		resumed = new AtomicBoolean(false);
		this.category = category;
		pivot = DisplayUtils.scalePoint(category.getFigurePosition());
		setupScene(category);
		setupClouds(category);
		// A no-argument Handler posts to the thread that creates the view. onDestroyView cancels everything
		// pending on it.
		handler = new Handler();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pending zoom-out finishing work is dropped first, so it cannot run against the views
		// released below.
		handler.removeCallbacksAndMessages(null);
		// Layer types are reset while the view fields are still set.
		DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE, smallCloud, bigCloud, leftDoor, rightDoor, backgroundImage);
		if (gameLoop != null) {
			// A full release also destroys the figure and nulls both gameLoop and zoomImage.
			sendLoopCommand(GameThread.ThreadState.STOP_AND_FULL_RELEASE);
		}
		if (smallCloud != null) {
			DisplayUtils.recycleForeground(smallCloud);
			smallCloud = null;
		}
		if (bigCloud != null) {
			DisplayUtils.recycleForeground(bigCloud);
			bigCloud = null;
		}
		// The background goes through its kept drawable: it is detached from the view before its
		// bitmap is recycled, while the other views use recycleForeground.
		if (backgroundDrawable != null) {
			DisplayUtils.setBackgroundDrawable(backgroundImage, null);
			backgroundDrawable.getBitmap().recycle();
			backgroundDrawable = null;
			backgroundImage = null;
		}
		if (skyImage != null) {
			DisplayUtils.recycleForeground(skyImage);
			skyImage = null;
		}
		if (leftDoor != null) {
			DisplayUtils.recycleForeground(leftDoor);
			leftDoor = null;
		}
		if (rightDoor != null) {
			DisplayUtils.recycleForeground(rightDoor);
			rightDoor = null;
		}
		// The animators hold the old views, so they are dropped. The next onCreateView sets
		// needsZoomSetup so the zoom-in set is rebuilt, and the zoom-out set is rebuilt on its
		// next start.
		zoomInAnimator = null;
		zoomOutAnimator = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The tracker is told first, so a zoom-in that ends later sees isPaused() and does not
		// start the loop.
		lifecycleHelper.notifyEvent(ActivityStateTracker.LifecycleEvent.pause);
		// With no activity, the loop thread is shut down and the figure soft-released; otherwise
		// the loop is paused only while a scene is running.
		if (getActivity() == null) {
			if (gameLoop != null) {
				sendLoopCommand(GameThread.ThreadState.STOP_AND_SOFT_RELEASE);
				if (zoomImage != null) {
					zoomImage.softRelease();
				}
			}
		} else if (gameLoop != null && resumed.get()) {
			sendLoopCommand(GameThread.ThreadState.PAUSE);
		}
	}

	@Override
	public void startZoom() {
		// Marks the scene as running, so onPause and onReady act on the loop from here until the
		// zoom-out finishes.
		resumed.set(true);
		// The figure is added to the loop here; showZoomItem removes the previous one before
		// replacing it.
		gameLoop.addObject(zoomImage);
		// Reassigning the figure's own layout params requests a new layout, and its translation is
		// reset so the zoom starts from its laid-out position.
		FrameLayout.LayoutParams zoomLayoutParams = (FrameLayout.LayoutParams) zoomImage.getLayoutParams();
		zoomImage.setLayoutParams(zoomLayoutParams);
		zoomImage.setTranslationX(0.0f);
		zoomImage.setTranslationY(0.0f);
		// The figure, doors and background pivot on the same scaled figure point, so the scene
		// grows around the figure; the clouds use setPivotFromViewPoint instead.
		DisplayUtils.setPivotFromPoint(pivot, zoomImage);
		DisplayUtils.setPivotFromPoint(pivot, leftDoor);
		DisplayUtils.setPivotFromPoint(pivot, rightDoor);
		DisplayUtils.setPivotFromPoint(pivot, backgroundImage);
		DisplayUtils.setPivotFromViewPoint(pivot, smallCloud);
		DisplayUtils.setPivotFromViewPoint(pivot, bigCloud);
		// Depends on showZoomItem having run, since zoomInAnimator is built there.
		zoomInAnimator.start();
	}

	@Override
	public void startZoomOutAnimation() {
		// The figure pivot is reset on every call, while the animator set is built only on the
		// first call after the view is created.
		DisplayUtils.setPivotFromPoint(pivot, zoomImage);
		if (zoomOutAnimator == null) {
			int duration = FarmFragment.getZoomOutDuration();
			float scale = category.getScale();
			// Scale everything back down to restore the farm scene.
			final Point rightDoorStart = category.getRightDoorStart();
			// The doors return to the points setupScene placed them at, without the scale factor.
			// The scale goes from the category scale back to 1.0 over 1300 ms, against 850 ms for
			// the zoom in.
			float rightDoorFinalX = DisplayUtils.scaleWidth(rightDoorStart.x);
			float rightDoorFinalY = DisplayUtils.scaleHeight(rightDoorStart.y);
			final Point leftDoorEnd = category.getLeftDoorEnd();
			float leftDoorFinalX = DisplayUtils.scaleWidth(leftDoorEnd.x);
			float leftDoorFinalY = DisplayUtils.scaleHeight(leftDoorEnd.y);
			zoomOutAnimator = new AnimatorSet();
			PropertyValuesHolder sceneScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, scale, 1.0f);
			PropertyValuesHolder sceneScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, scale, 1.0f);
			PropertyValuesHolder figureScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, scale, 1.0f);
			PropertyValuesHolder figureScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, scale, 1.0f);
			PropertyValuesHolder leftDoorX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, leftDoorFinalX);
			PropertyValuesHolder leftDoorY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, leftDoorFinalY);
			PropertyValuesHolder rightDoorX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, rightDoorFinalX);
			PropertyValuesHolder rightDoorY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, rightDoorFinalY);
			zoomOutAnimator.play(ObjectAnimator.ofPropertyValuesHolder(smallCloud, sceneScaleX, sceneScaleY))
					.with(ObjectAnimator.ofPropertyValuesHolder(bigCloud, sceneScaleX, sceneScaleY))
					.with(ObjectAnimator.ofPropertyValuesHolder(backgroundImage, sceneScaleX, sceneScaleY))
					.with(ObjectAnimator.ofPropertyValuesHolder(zoomImage, figureScaleX, figureScaleY))
					.with(ObjectAnimator.ofPropertyValuesHolder(leftDoor, sceneScaleX, sceneScaleY, leftDoorX, leftDoorY))
					.with(ObjectAnimator.ofPropertyValuesHolder(rightDoor, sceneScaleX, sceneScaleY, rightDoorX, rightDoorY));
			zoomOutAnimator.setInterpolator(new DecelerateInterpolator());
			zoomOutAnimator.setDuration(duration);
			zoomOutAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (getActivity() != null) {						
						DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_HARDWARE, smallCloud, bigCloud, leftDoor, rightDoor, backgroundImage);
					}
				}
				@Override
				public void onAnimationEnd(final Animator animation) {
					super.onAnimationEnd(animation);
					if (getActivity() != null) {						
						// The finishing work is posted rather than run in the callback, so onDestroyView's
						// removeCallbacksAndMessages can cancel it. getActivity() is checked again when it
						// runs.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (getActivity() != null) {
									// The figure is hidden but stays in the loop until the next
									// showZoomItem removes it.
									zoomImage.setAlpha(0.0f);
									DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE, smallCloud, bigCloud, leftDoor, rightDoor, backgroundImage);
									// resumed is cleared before pausing so onPause and onReady leave
									// the loop alone between scenes.
									resumed.set(false);
									sendLoopCommand(GameThread.ThreadState.PAUSE);
									notifySceneEnd();
								}
							}
						});
					}
				}
			});
		}
		zoomOutAnimator.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume sends no loop command itself; onReady unpauses the loop when a scene is
		// running.
		lifecycleHelper.notifyEvent(ActivityStateTracker.LifecycleEvent.onresume_running);
	}

	@Override
	public void showZoomItem(int index) {
		// Ignored while detached.
		if (getActivity() != null) {						
			synchronized(lock) {
				if (needsZoomSetup) {
					buildZoomIn();
					needsZoomSetup = false;
				}
				else {
					// The previous figure leaves the loop before the factory replaces it;
					// startZoom adds the new one.
					gameLoop.removeObject(zoomImage);
				}
				// The factory receives the current view (on the first call, the one from the
				// layout) along with the category scale.
				zoomImage = GameImageFactory.createAnimal(index, zoomImage, category.getScale());
				// The fragment listens to the new figure, so that figure's onEnded reports reach
				// notifyFigureAnimationEnd.
				zoomImage.addListener(this);
				zoomImage.startWithCallback(this);
			}
		}
	}

	@Override
	public void onZoomViewTapped() {
	}

	@Override
	public void onFrameDrawn(GameThread loop) {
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
	public void onEnded(GameCallbacks image, int modelIndex, GameImageView.ChangeKind animationKind) {
		// Only ANIMATION endings of the current figure are forwarded; reports from a replaced
		// figure, or of other change kinds, are ignored.
		if (animationKind == GameImageView.ChangeKind.ANIMATION) {
			if (image == zoomImage) {
				notifyFigureAnimationEnd();
			}
		}
	}

	@Override
	public void onStopped(GameCallbacks image) {
	}

	@Override
	public void onShutdown(GameThread loop) {
	}

	@Override
	public void onDrawn(GameCallbacks image) {
	}

	@Override
	public void onResumed(GameCallbacks image) {
	}

	@Override
	public void onPauseChanged(GameThread loop) {
	}

	@Override
	public void onReady() {
		// Only a running scene is unpaused, so a loop paused between scenes stays paused when the
		// tracker reports ready.
		if (gameLoop != null && resumed.get()) {
			sendLoopCommand(GameThread.ThreadState.UNPAUSE);
		}
	}

	@Override
	public void onFrameUpdated(GameThread loop) {
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
		// When the base class gives no animation, the resource in nextAnim is loaded. If nextAnim
		// is 0, no animation is returned, and no hardware layer or transition-end notice follows.
		if (animation == null && nextAnim != 0) {
			animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
		}
		if (animation != null) {
			// Hardware layers stay on for the transition and are turned off at its end, before the
			// transition end is reported.
			enableLayerHardware();
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					if (getActivity() != null) {
						disableLayerHardware();
						notifyTransitionEnd();
					}
				}
			});
		}
		return animation;
	}
	

}
