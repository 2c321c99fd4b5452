/*
 * Runs one music-category play screen: a shaking figure loops with a sound at each loop start, and
 * a tap on it swaps the backdrop, opens two doors and zooms the view in onto the next image from
 * GameImageFactory.createAnimal; a tap on that image zooms back out. The phase (SHAKING, ZOOM or
 * REWARD), guarded by phaseLock, decides which of three controllers receives lifecycle commands:
 * the shake GameThread, the zoom GameThread or the RewardScene. When the shuffled cycle reports
 * its last entry, the zoom thread is fully released and the reward scene is created, so the next
 * tap plays enterAnimation and starts the reward, whose completion returns to the menu. Touches
 * are gated by the interactive and zoomReady flags, and lifecycle events go through an
 * ActivityStateTracker whose onReady callback resumes the controller of the current phase.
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

public class CategoryViewMusic extends Activity implements ActivityStateTracker.LifecycleListener,
		LanguageListener, ImageEventListener, PictureListener, ToggleListener
{
	
	/**
	 * SHAKING routes lifecycle commands to shakeThread, ZOOM to zoomThread and REWARD to
	 * rewardController, in onPause and onReady alike.
	 */
	private enum Phase{SHAKING,ZOOM,REWARD};
	private enum SoundCommand{PLAY,STOP,PAUSE}
	
	private FrameLayout container;
	private GameImageView shakingView;
	private GameImageView zoomImage;
	private Phase phase;
	/**
	 * Guards phase, which is read and written from lifecycle callbacks, animation listeners and
	 * posted runnables.
	 */
	private Object phaseLock;
	private GameThread shakeThread; 
	private ActivityStateTracker tracker;
	private int soundId;
	private SoundPool soundPool;
	private CategoryConfig levelConfig;
	/**
	 * Frame index seen on the previous shake-frame update; -1 means none yet, so the next frame 0
	 * counts as a fresh loop start.
	 */
	private int lastIndex;
	/**
	 * SoundPool stream of the shake sound that is playing now, or -1 when none is.
	 */
	private int streamId;
    private CategoryViewForest.ShuffledCycle shuffledCycle;   
    /**
     * True until the first showNextZoom call, which builds the doors, spotlight and zoom views
     * once and clears it.
     */
    private boolean firstShake;
    /**
     * Figure position from the config, scaled to the screen; every zoom and door animation uses it
     * as its pivot, so they all grow around the same point.
     */
    private Point pivot;
    private AnimatorSet zoomInAnimation;
    private AnimatorSet enterAnimation;
    private AnimatorSet zoomOutAnimation;
    /**
     * Held while zoomImage is swapped, released or started running, and while zoomThread is
     * commanded, so those steps never interleave.
     */
    private Object modelLock;
    private GameThread zoomThread;
    /**
     * True only between onLoaded and the next handleTap; while false, dispatchTouchEvent routes
     * taps to the zoom-out and reward branches.
     */
    private AtomicBoolean interactive;
    private ImageView background;
    private FrameLayout rewardLayout;
    private ImageView leftDoor;
    private ImageView rightDoor;
    private ImageView spotlight;
    private ImageView coverDoor;
    private Handler handler;
    private Timer timer;
    private Runnable hideBarsTask;
    private int doorSoundId;
    private ImageButton backButton; 
    private IdleTimer idleTimer;
    private BitmapDrawable backgroundDrawable;
    private BitmapDrawable spotlightDrawable;
    private BitmapDrawable zoomDrawable;
    private Handler mainHandler;
    /**
     * Set once the shuffled cycle is exhausted; from then on a tap plays enterAnimation and starts
     * the reward instead of a new zoom.
     */
    private boolean rewardMode;
    /**
     * True only after the current zoom image's animation has ended; only then does a tap dismiss
     * the zoom.
     */
    private AtomicBoolean zoomReady;
    /**
     * Set by the CREATE command; after that, a touch on the background while not interactive goes
     * to rewardController.resumeIfPaused.
     */
    private AtomicBoolean rewardStarted = new AtomicBoolean(false);
    private RewardScene rewardController;
 	
	
	 
	@TargetApi(19)
	private void startHideBarsTimer()
	{
		// The handler binds to the calling thread's looper; onCreate calls this on the main
		// thread, where the window may be changed.
		if (handler == null) handler=new Handler();
		hideBarsTask = new Runnable() {
			@Override
			public void run() {
				DisplayUtils.hideSystemUi(getWindow());
			}
		};
		timer = new Timer();
		// TimerTask runs on the Timer's own thread, so it only posts hideBarsTask to the handler;
		// removing a pending copy first keeps at most one queued when the main thread lags.
		TimerTask hideBarsTimerTask = new TimerTask () {
	        @Override
	        public void run () {
                handler.removeCallbacks(hideBarsTask);
                handler.postDelayed(hideBarsTask, 0);
	        }
		};
        // First run comes 5000 ms after scheduling and then every 5000 ms, so the system bars are
        // hidden again at most about five seconds after they appear.
        timer.scheduleAtFixedRate(hideBarsTimerTask, 5000, 5000);
	}
	
	private void cancelTimer()
	{
		// Nulling timer makes a second call do nothing, so onDestroy can call it unconditionally.
		if (timer != null) 
		{
			timer.cancel();
			timer = null;
			hideBarsTask = null;
		}
	}
	
	/**
	 * Synchronized on the activity, the same monitor as controlLoop, controlSound and
	 * showNextZoom. The two release commands are handled before the isFinishing check so teardown
	 * still works while finishing; a release with no controller falls through and, if not
	 * finishing, ends at the default case returning false. PAUSE and UNPAUSE call rewardController
	 * directly, so they need CREATE to have run first.
	 */
	private synchronized boolean controlReward(RewardScene.MediaAction command)
	{
		if (rewardController != null && command == RewardScene.MediaAction.STOP_AND_FULL_RELEASE)
		{
			rewardController.destroy();
			rewardController = null;
			return true;
		}
		
		if (rewardController != null && command == RewardScene.MediaAction.STOP_AND_SOFT_RELEASE)
		{
			rewardController.stop();
			return true;
		}
		
		if (isFinishing()) return false;
		
		if (command == RewardScene.MediaAction.CREATE)
		{
			// CREATE may repeat: only the first call builds the scene and registers this activity
			// for onRewardFinished, but each call sets rewardStarted.
			if (rewardController == null)
			{
				rewardController = RewardScene.createWithListener(this.levelConfig.getSceneVariant(), rewardLayout, this);
				rewardController.addCallback(this);
			}
			rewardStarted.set(true);
			return true;
		}
		

		if (command == RewardScene.MediaAction.START)
		{
			// While the tracker reports the activity as paused, START does nothing. Playback then
			// waits for UNPAUSE from onReady.
			if (!tracker.isPaused()) rewardController.play();
			return true;
		}
		
		switch (command)
		{
		case PAUSE:
			rewardController.pause();
			break;
		case UNPAUSE:
			// A finished scene is resumed, anything else is played.
			if (rewardController.isFinished()) rewardController.resume();
			else rewardController.play();
			break;
		
		default:
			return false;
		}
		return true;
	}
	
	private boolean controlZoomLoop(GameThread.ThreadState command)
	{
		// Holds modelLock so a zoom command cannot run while showNextZoom swaps zoomImage or the
		// zoom-in listener starts its model. After a full release zoomThread is null and every
		// later command returns false.
		synchronized(this.modelLock)
		{
			if (this.zoomThread == null) return false;
			if (this.zoomThread != null && command == GameThread.ThreadState.STOP_AND_FULL_RELEASE) 
			{
				zoomThread.fullRelease();
				zoomThread=null;
				if (zoomImage != null) zoomImage.fullRelease();
				return true;
			}
			else if (command == GameThread.ThreadState.STOP_AND_SOFT_RELEASE)
			{
				zoomThread.shutdown();
				return true;
			}
			
			
			if (isFinishing()) return false;
			
			switch (command)
			{
			// START and UNPAUSE behave the same here: the thread is started on first use and woken
			// from its wait afterwards.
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
	
	/**
	 * Returns false once shakeThread has been fully released and nulled, so calls from onDestroy
	 * and later listeners do nothing.
	 */
	private synchronized boolean controlLoop(GameThread.ThreadState command)
	{
		if (shakeThread != null)
		{
			switch (command)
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
			case PAUSE:
				shakeThread.requestPause();
				break;
			// Unlike START, UNPAUSE is skipped while the tracker reports the activity paused; the
			// zoom-out runnable relies on this so the shake loop does not restart in the
			// background, and onReady later sends START.
			case UNPAUSE:
				if (!this.tracker.isPaused())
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
			
			case STOP_AND_SOFT_RELEASE:
				shakeThread.shutdown();
				break;
			
			case STOP_AND_FULL_RELEASE:
				shakeThread.fullRelease();
				shakeThread = null;
				break;
			default:
				return false;
			}
			return true;
		}
		return false;
	}
	
	@TargetApi(9)
	private void lockOrientation()
	{
		// Orientation comes from DisplayUtils.screenOrientation and is reapplied on every onReady.
		this.setRequestedOrientation(DisplayUtils.screenOrientation);
	}
	

	// ---------------------------- TRANSITIONS -------------------------------
	

	private void addBackButton()
	{
		this.backButton = DisplayUtils.createBackButton(this);
		// Added after the layout's children, so the button sits last in the FrameLayout and draws
		// over them.
		this.container.addView(this.backButton);
	}
	
	private void setupBackground(CategoryConfig levelConfig)
	{
		// The drawable is kept in backgroundDrawable so the zoom-out end can restore it after the
		// zoom backdrop, and onDestroy recycles its bitmap.
		int backgroundId = levelConfig.getBackBackground();
		this.background = container.findViewById(R.id.game_background);
		BitmapDrawable backgroundCache = DisplayUtils.loadScaledBitmap(getResources(), backgroundId);
		this.backgroundDrawable = backgroundCache;
		DisplayUtils.setBackgroundDrawable(this.background, backgroundCache);
	}
	
	private void setupShakingView(CategoryConfig levelConfig)
	{
		// Config sizes and positions are in unscaled units; DisplayUtils converts them to screen
		// pixels, and the top and left margins place the view.
		Point localSize = levelConfig.getFrontSize();
		int height=DisplayUtils.toScaledHeight(localSize.y);
		int width=DisplayUtils.toScaledWidth(localSize.x);
		Point p = levelConfig.getPeekPosition();
		int x=(int)DisplayUtils.scaleWidth(p.x);
		int y=(int)DisplayUtils.scaleHeight(p.y);
		AnimationModel model = levelConfig.buildAnimation();
		model.load(this.getResources());
		
		GameImageView iv = this.container.findViewById(R.id.game_shaking);
		this.shakingView=iv;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
		params.setMargins(x, y, 0, 0);
		iv.setModels(model);
		iv.setLayoutParams(params);                  
		// Needs soundPool and shakeThread to exist already, which onCreate arranges; soundId is
		// what the PLAY sound command plays.
		soundId = this.soundPool.load(this, levelConfig.getShakeSound(), 1);
		shakeThread.addObject(shakingView);
	}
	
	
	private void setupZoomSpotlight()
	{
		// These sizes and positions are converted with the same DisplayUtils scaling as the
		// CategoryConfig points.
		Point localSize = new Point(273,277);
		// Fixed box for the spotlight during a zoom; setupRewardSpotlight uses a larger box at a
		// different position.
		int height=DisplayUtils.toScaledHeight(localSize.y);
		int width=DisplayUtils.toScaledWidth(localSize.x);
		Point p = new Point(431,252);
		int x=(int)DisplayUtils.scaleWidth(p.x);
		int y=(int)DisplayUtils.scaleHeight(p.y);
		ImageView spotlightView = this.container.findViewById(R.id.game_music_spotlight);
		this.spotlight=spotlightView;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
		params.setMargins(x, y, 0, 0);
		// The spotlight bitmap is loaded once and shared by both spotlight setups, so whichever
		// runs first loads it.
		if (this.spotlightDrawable == null) 
		{
			BitmapDrawable spotlightBitmap = DisplayUtils.loadScaledBitmap(this.getResources(), R.drawable.music_spotlight_small);
			this.spotlightDrawable = spotlightBitmap;
			DisplayUtils.setBackgroundDrawable(spotlightView, spotlightBitmap);
		}
		spotlightView.setLayoutParams(params);
		spotlightView.setAlpha(1f);
	}
	
	private void setupRewardSpotlight()
	{
		// Writes to this.spotlight, which setupZoomAndDoors assigns on the first showNextZoom, so
		// this relies on that call having happened.
		Point localSize = new Point(394,303);
		int height=DisplayUtils.toScaledHeight(localSize.y);
		int width=DisplayUtils.toScaledWidth(localSize.x);
		Point p = new Point(371,226);
		int x=(int)DisplayUtils.scaleWidth(p.x);
		int y=(int)DisplayUtils.scaleHeight(p.y);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
		params.setMargins(x, y, 0, 0);
		if (this.spotlightDrawable == null) 
		{
			BitmapDrawable spotlightCache = DisplayUtils.loadScaledBitmap(this.getResources(), R.drawable.music_spotlight_small);
			this.spotlightDrawable = spotlightCache;
			DisplayUtils.setBackgroundDrawable(this.spotlight, spotlightCache);
		}
		this.spotlight.setLayoutParams(params);
		this.spotlight.setAlpha(1f);
	}
	

	
	
	private void setupZoomAndDoors()
	{
		// Once zoomInAnimation exists, the views and animations here have already been built;
		// startEntryAnimation builds zoomInAnimation on the first tap, and any later call returns
		// at once.
		if (this.zoomInAnimation != null) return;
		
		if (this.zoomImage == null)
		{
			this.zoomImage = this.container.findViewById(R.id.game_zoom_animation);
			// Posted, so zoomReady is cleared only after the messages already queued on this
			// thread have run.
			new Handler().post(new Runnable()
			{
				@Override
				public void run() 
				{
					zoomReady.set(false);
				}
				
			});
		}

		
		if (this.zoomDrawable == null)
		{
			int backId = this.levelConfig.getFrontBackground();
			this.zoomDrawable = DisplayUtils.loadScaledBitmap(getResources(), backId);
		}
		
		this.rewardLayout = this.container.findViewById(R.id.game_music_reward);
		
		// Reward layout and zoom image start transparent; startEntryAnimation makes one of them
		// opaque depending on rewardMode.
		this.rewardLayout.setAlpha(0f);
		this.zoomImage.setAlpha(0f);
		float scale = this.levelConfig.getScale();

		
		// getZoomInDuration() is used here as the animation duration in milliseconds.
		int transitionTime = this.levelConfig.getZoomInDuration();
		
		FrameLayout.LayoutParams params;

		int leftDoorHeight;
		int leftDoorWidth;
		float leftX;
		float leftY;
        int rightDoorHeight;
        int rightDoorWidth;
        float rightX;
        float rightY;

		
		// Doors start at the left door's end point and the right door's start point, sized by the
		// config and transparent until a tap shows them.
		Point frameSize = this.levelConfig.getLeftDoorSize();
		leftDoorHeight=DisplayUtils.toScaledHeight(frameSize.y);
		leftDoorWidth=DisplayUtils.toScaledWidth(frameSize.x);
		Point frameOrigin = this.levelConfig.getLeftDoorEnd();
		leftX=DisplayUtils.scaleWidth(frameOrigin.x);
		leftY=DisplayUtils.scaleHeight(frameOrigin.y);
		this.leftDoor = this.container.findViewById(R.id.game_left_door);
        BitmapDrawable leftDoorBitmap = DisplayUtils.loadScaledBitmap(this.getResources(), this.levelConfig.getLeftDoorImage());
        params = new FrameLayout.LayoutParams(leftDoorWidth, leftDoorHeight, Gravity.TOP | Gravity.LEFT);
        DisplayUtils.setBackgroundDrawable(this.leftDoor, leftDoorBitmap);
		this.leftDoor.setLayoutParams(params);
		this.leftDoor.setX(leftX);
		this.leftDoor.setY(leftY);
		this.leftDoor.setAlpha(0f);
		
		frameSize = this.levelConfig.getRightDoorSize();
		rightDoorHeight=DisplayUtils.toScaledHeight(frameSize.y);
        rightDoorWidth=DisplayUtils.toScaledWidth(frameSize.x);
        frameOrigin = this.levelConfig.getRightDoorStart();
        rightX=DisplayUtils.scaleWidth(frameOrigin.x);
        rightY=DisplayUtils.scaleHeight(frameOrigin.y);
        this.rightDoor = this.container.findViewById(R.id.game_right_door);
        
        params = new FrameLayout.LayoutParams(rightDoorWidth, rightDoorHeight, Gravity.TOP | Gravity.LEFT);
        BitmapDrawable rightDoorBitmap = DisplayUtils.loadScaledBitmap(this.getResources(), this.levelConfig.getRightDoorImage());
        DisplayUtils.setBackgroundDrawable(this.rightDoor, rightDoorBitmap);
        this.rightDoor.setLayoutParams(params);
        this.rightDoor.setX(rightX);
        this.rightDoor.setY(rightY);
        this.rightDoor.setAlpha(0f);
		
		this.spotlight = this.container.findViewById(R.id.game_music_spotlight);
		this.coverDoor =  this.container.findViewById(R.id.game_on_top_cover_door);

        int coverResId = R.drawable.iphone5_music_stagebackground_cutout;
        BitmapDrawable coverBitmap = DisplayUtils.loadScaledBitmap(this.getResources(), coverResId);
        // The full-screen cover starts transparent; each entry animation fades it out, and
        // startZoomOut sets it opaque again before running.
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT);
        DisplayUtils.setBackgroundDrawable(this.coverDoor, coverBitmap);
        this.coverDoor.setAlpha(0f);
        this.coverDoor.setLayoutParams(params);

		// Every animated view grows from 1 to the config scale around the pivot set in
		// startEntryAnimation.
		PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", 1f, scale);
		PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, scale);
		// Three keyframes are spread evenly over the duration, so the view stays transparent for
		// the first half and fades in over the second; with a 600 ms duration it is invisible
		// until 300 ms. The fade-out mirrors this.
		PropertyValuesHolder pvhFadeIn = PropertyValuesHolder.ofFloat("alpha", 0f, 0f, 1f);
		PropertyValuesHolder pvhFadeOut = PropertyValuesHolder.ofFloat("alpha", 1f, 1f, 0f);
		
		this.enterAnimation = new AnimatorSet();

		// A single value animates from the view's current translation to this target; the fixed
		// offsets are scaled to the screen and then multiplied by the zoom scale.
		PropertyValuesHolder pvhTranslateX = PropertyValuesHolder.ofFloat("translationX", DisplayUtils.scaleWidth(184f) * scale);
		PropertyValuesHolder pvhTranslateY = PropertyValuesHolder.ofFloat("translationY", DisplayUtils.scaleHeight(128f) * scale);
		PropertyValuesHolder pvhTranslateRX = PropertyValuesHolder.ofFloat("translationX", DisplayUtils.scaleWidth(679f) * scale);
		PropertyValuesHolder pvhTranslateRY = PropertyValuesHolder.ofFloat("translationY", DisplayUtils.scaleHeight(127f) *  scale);

		
		// Same layout as zoomInAnimation, except rewardLayout grows instead of zoomImage, and no
		// interpolator is set here.
		this.enterAnimation.play(ObjectAnimator.ofPropertyValuesHolder(this.background, pvhScaleX, pvhScaleY))
		   					.with(ObjectAnimator.ofPropertyValuesHolder(this.coverDoor, pvhScaleX, pvhScaleY, pvhFadeOut))
		   					.with(ObjectAnimator.ofPropertyValuesHolder(this.spotlight, pvhScaleX, pvhScaleY, pvhFadeIn))
		   					.with(ObjectAnimator.ofPropertyValuesHolder(this.rewardLayout, pvhScaleX, pvhScaleY))
		   					
		   					.with(ObjectAnimator.ofPropertyValuesHolder(this.leftDoor, pvhScaleX, pvhScaleY,pvhTranslateX, pvhTranslateY))
		   					.with(ObjectAnimator.ofPropertyValuesHolder(this.rightDoor, pvhScaleX, pvhScaleY,pvhTranslateRX, pvhTranslateRY))
		   					
		   					.with(ObjectAnimator.ofPropertyValuesHolder(this.backButton, pvhScaleX, pvhScaleY));
		// Without an interpolator of its own, the set uses the animators' default easing, unlike
		// the decelerating zoom-in.
		this.enterAnimation.setDuration(transitionTime);
        this.enterAnimation.addListener(new AnimatorListenerAdapter(){

			@Override
            public void onAnimationEnd(Animator animation) 
            {
				super.onAnimationEnd(animation);
				if (!isFinishing())
				{
					// Hardware layers are switched on only for the length of the animation and
					// dropped at its end.
					DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE, backButton,background,coverDoor,spotlight,leftDoor,rightDoor);
					if (rewardMode)
					{
						// Reward mode ends by baking rewardLayout's scale and starting the reward;
						// when not in reward mode the listener only resets the layers.
						DisplayUtils.bakeViewScale(rewardLayout);
						 startRewardFlow();
					}
				}
			}


			@Override
            public void onAnimationStart(Animator animation) 
            {
				super.onAnimationStart(animation);
				if (!isFinishing()) DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_HARDWARE, backButton,background,coverDoor,spotlight,leftDoor,rightDoor);
            }
        });
        // Door sound is loaded once with the doors; playDoorSound plays it on each entry
        // animation.
        this.doorSoundId = this.soundPool.load(this, R.raw.opendoors, 1);
	}

	
	private void goToMenu() {
		// Opens the menu by this action string, slides it in and finishes this activity so it is
		// not left on the back stack.
		Intent menuIntent = new Intent("com.calnedor.peekaboo.MenuView");
		this.startActivity(menuIntent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		this.finish();	
	}
	
	
	/**
	 * This is built once and played by startEntryAnimation when not in reward mode. When it ends,
	 * the zoom scale is baked into zoomImage, the model's animation is switched on, and the zoom loop
	 * starts unless the tracker reports paused.
	 */
	private void setupZoomInAnimation()
	{
		// Built only once; later taps replay the same set.
		if (this.zoomInAnimation != null) return;
		
		int transitionTime = this.levelConfig.getZoomInDuration();
		
		float scale = this.levelConfig.getScale();
		
		

        // Door targets come from the left door's start point and the right door's end point,
        // multiplied by the zoom scale.
        Point frameOrigin = this.levelConfig.getLeftDoorStart();
        float leftX=DisplayUtils.scaleWidth(frameOrigin.x);
        float leftY=DisplayUtils.scaleHeight(frameOrigin.y);
        
        frameOrigin = this.levelConfig.getRightDoorEnd();
        float rightX=DisplayUtils.scaleWidth(frameOrigin.x);
        float rightY=DisplayUtils.scaleHeight(frameOrigin.y);

		PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", 1f, scale);
		PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, scale);
		PropertyValuesHolder pvhFadeIn = PropertyValuesHolder.ofFloat("alpha", 0f, 0f, 1f);
		PropertyValuesHolder pvhFadeOut = PropertyValuesHolder.ofFloat("alpha", 1f, 1f, 0f);
		
		this.zoomInAnimation = new AnimatorSet();

		PropertyValuesHolder pvhTranslateX = PropertyValuesHolder.ofFloat("translationX", leftX * scale);
		PropertyValuesHolder pvhTranslateY = PropertyValuesHolder.ofFloat("translationY", leftY * scale);

		PropertyValuesHolder pvhTranslateRX = PropertyValuesHolder.ofFloat("translationX", rightX * scale);
		PropertyValuesHolder pvhTranslateRY = PropertyValuesHolder.ofFloat("translationY", rightY * scale);
		
		this.zoomInAnimation.play(ObjectAnimator.ofPropertyValuesHolder(this.background, pvhScaleX, pvhScaleY))
		   					.with(ObjectAnimator.ofPropertyValuesHolder(this.coverDoor, pvhScaleX, pvhScaleY, pvhFadeOut))
		   					.with(ObjectAnimator.ofPropertyValuesHolder(this.spotlight, pvhScaleX, pvhScaleY, pvhFadeIn))
		   					
		   					.with(ObjectAnimator.ofPropertyValuesHolder(this.zoomImage, pvhScaleX, pvhScaleY))
		   					.with(ObjectAnimator.ofPropertyValuesHolder(this.leftDoor, pvhScaleX, pvhScaleY,pvhTranslateX, pvhTranslateY))
		   					.with(ObjectAnimator.ofPropertyValuesHolder(this.rightDoor, pvhScaleX, pvhScaleY,pvhTranslateRX, pvhTranslateRY))
		   					
		   					.with(ObjectAnimator.ofPropertyValuesHolder(this.backButton, pvhScaleX, pvhScaleY));
		this.zoomInAnimation.setDuration(transitionTime);
		// Decelerating, so the zoom moves fastest at its start and settles at full scale.
		this.zoomInAnimation.setInterpolator(new DecelerateInterpolator());
        this.zoomInAnimation.addListener(new AnimatorListenerAdapter(){

			@Override
            public void onAnimationEnd(Animator animation) 
            {
				super.onAnimationEnd(animation);
				if (!isFinishing()) 
				{
					DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE, backButton,background,coverDoor,spotlight,leftDoor,rightDoor);
					synchronized(modelLock)
					{
						if (zoomImage != null)
						{
							DisplayUtils.bakeViewScale(zoomImage);
							zoomImage.getCurrentModelInUse().setRunning(true);
						}
					}
					// The zoom loop starts only if the tracker is not paused; otherwise onReady
					// sends UNPAUSE to the zoom loop later.
					if (!tracker.isPaused()) controlZoomLoop(GameThread.ThreadState.START);
				}
			}


			@Override
            public void onAnimationStart(Animator animation) 
            {
				super.onAnimationStart(animation);
				if (!isFinishing()) DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_HARDWARE, backButton,background,coverDoor,spotlight,leftDoor,rightDoor);
            }
        });
	}
	
	public void startZoomOut()
	{
		// The pivot is set on every call because zoomImage is replaced for each round.
		DisplayUtils.setPivotFromPoint(pivot,this.zoomImage);
		
		// Built on the first zoom-out and reused after that.
		if (this.zoomOutAnimation == null)
		{
			
			
			int transitionTime = this.levelConfig.getZoomInDuration();
			
			float scale = this.levelConfig.getScale();
			
			

	        Point frameOrigin = this.levelConfig.getRightDoorStart();
	        float rightX=DisplayUtils.scaleWidth(frameOrigin.x);
	        float rightY=DisplayUtils.scaleHeight(frameOrigin.y);
	        
	        frameOrigin = this.levelConfig.getLeftDoorEnd();
	        float leftX=DisplayUtils.scaleWidth(frameOrigin.x);
	        float leftY=DisplayUtils.scaleHeight(frameOrigin.y);
	        
					this.zoomOutAnimation = new AnimatorSet();
			
					PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", scale, 1f);
					PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", scale, 1f);
					// zoomImage had its zoom scale baked when zoom-in ended, so it counter-scales
					// from 1 to 1/scale instead of scale to 1; with scale 2 it shrinks to 0.5 of
					// its baked size.
					PropertyValuesHolder zoomScaleX = PropertyValuesHolder.ofFloat("scaleX", 1f, 1f / scale);
					PropertyValuesHolder zoomScaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, 1f / scale);
					// Keyframes 1, 1, 0: the spotlight stays opaque for the first half of the
					// zoom-out and fades over the second.
					PropertyValuesHolder pvhFadeOut = PropertyValuesHolder.ofFloat("alpha", 1f, 1f, 0f);
					
					// The left door gets its translation from getLeftDoorEnd and the right door
					// from getRightDoorStart.
					PropertyValuesHolder pvhTranslateX = PropertyValuesHolder.ofFloat("translationX", leftX);
					PropertyValuesHolder pvhTranslateY = PropertyValuesHolder.ofFloat("translationY", leftY);
					
					PropertyValuesHolder pvhTranslateRX = PropertyValuesHolder.ofFloat("translationX", rightX);
					PropertyValuesHolder pvhTranslateRY = PropertyValuesHolder.ofFloat("translationY", rightY);
					
					this.zoomOutAnimation.play(ObjectAnimator.ofPropertyValuesHolder(this.background, pvhScaleX, pvhScaleY))
										.with(ObjectAnimator.ofPropertyValuesHolder(this.spotlight, pvhScaleX, pvhScaleY, pvhFadeOut))				   			.with(ObjectAnimator.ofPropertyValuesHolder(this.zoomImage, zoomScaleX, zoomScaleY))
										
										.with(ObjectAnimator.ofPropertyValuesHolder(this.leftDoor, pvhScaleX, pvhScaleY, pvhTranslateX, pvhTranslateY))
										
										.with(ObjectAnimator.ofPropertyValuesHolder(this.rightDoor, pvhScaleX, pvhScaleY,pvhTranslateRX, pvhTranslateRY))
										.with(ObjectAnimator.ofPropertyValuesHolder(this.coverDoor, pvhScaleX, pvhScaleY))
										.with(ObjectAnimator.ofPropertyValuesHolder(this.backButton, pvhScaleX, pvhScaleY));
					this.zoomOutAnimation.setDuration(transitionTime);
					this.zoomOutAnimation.setInterpolator(new DecelerateInterpolator());
		        
					this.zoomOutAnimation.addListener(new AnimatorListenerAdapter(){

						@Override
			            public void onAnimationEnd(Animator animation) 
			            {
							super.onAnimationEnd(animation);
							if (!isFinishing())
							{
								// Restores the normal backdrop and hides the door, zoom and cover
								// views so only the shaking figure is visible again.
								DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE, backButton,background,coverDoor,spotlight,leftDoor,rightDoor);
								DisplayUtils.setBackgroundDrawable(background, backgroundDrawable);
								leftDoor.setAlpha(0f);
								rightDoor.setAlpha(0f);
								shakingView.setAlpha(1f);
								zoomImage.setAlpha(0f);
								coverDoor.setAlpha(0f);
								
								// This is posted so it runs after the animation callback returns.
								// If the shuffled cycle is exhausted, the zoom thread is fully
								// released and the reward is created. rewardMode then makes the
								// next tap play enterAnimation instead of zoomInAnimation.
								mainHandler.post(new Runnable(){

									@Override
									public void run() 
									{
										// Bakes the 1/scale shrink into zoomImage, so it is back
										// to its original size before being replaced or released.
										DisplayUtils.bakeViewScale(zoomImage);
										setPhase(Phase.SHAKING);
										controlZoomLoop(GameThread.ThreadState.PAUSE);
										if (shuffledCycle.isLast())
										{
											controlZoomLoop(GameThread.ThreadState.STOP_AND_FULL_RELEASE);
											controlReward(RewardScene.MediaAction.CREATE);																					
											rewardMode = true;
										}
										else
										{
											showNextZoom();
										}
										// UNPAUSE does nothing while the tracker is paused;
										// otherwise it wakes the shake loop again.
										controlLoop(GameThread.ThreadState.UNPAUSE);
									}
								});


								
							}
						}

						@Override
			            public void onAnimationStart(Animator animation) 
			            {

							super.onAnimationStart(animation);
							if (!isFinishing()) DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_HARDWARE, backButton,background,coverDoor,spotlight,leftDoor,rightDoor);
			            }
			        }
					);
					this.zoomOutAnimation.setInterpolator(new DecelerateInterpolator(0.5f));
		}
		// The cover is made opaque before the zoom-out because the zoom-in faded it out.
		this.coverDoor.setAlpha(1f);
        this.zoomOutAnimation.start();
	}
	
	private void startEntryAnimation()
	{
		// Registers the current zoom image with the zoom thread; showNextZoom removes the previous
		// one when it swaps images. In reward mode the phase is REWARD, so nothing is added.
		if (this.getPhase() == Phase.ZOOM && this.zoomThread != null) 
		{
			zoomThread.addObject(zoomImage);
		}
		
		// First tap only: the pivots of the views that are never replaced are set once, then
		// zoomInAnimation is built with them.
		if (this.zoomInAnimation == null)
		{
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.zoomImage.getLayoutParams();
			this.zoomImage.setLayoutParams(params);

			DisplayUtils.setPivotFromPoint(pivot,this.leftDoor);
			DisplayUtils.setPivotFromPoint(pivot,this.rightDoor);
			DisplayUtils.setPivotFromPoint(pivot,this.background);
			DisplayUtils.setPivotFromPoint(pivot,this.coverDoor);
			DisplayUtils.setPivotFromPoint(pivot,this.rewardLayout);
			DisplayUtils.setPivotFromPoint(pivot,this.backButton);
			
			setupZoomInAnimation();
		}
		
		// zoomImage is set again each time because showNextZoom replaces it; the spotlight's pivot
		// follows the size its setup just gave it.
		DisplayUtils.setPivotFromPoint(pivot,this.zoomImage);

		DisplayUtils.setPivotFromPoint(pivot,this.spotlight);

		// Switches the backdrop to the zoom backdrop; the zoom-out end restores
		// backgroundDrawable.
		DisplayUtils.setBackgroundDrawable(this.background, this.zoomDrawable);
    	
    	if (!rewardMode) this.zoomImage.setAlpha(1f);
    	else this.rewardLayout.setAlpha(1f);
    	this.rightDoor.setAlpha(1f);
    	this.leftDoor.setAlpha(1f);
		this.shakingView.setAlpha(0f);
        playDoorSound();
        // Pausing the shake loop makes onPauseChanged stop the figure's animation and its sound.
        controlLoop(GameThread.ThreadState.PAUSE);
        if (this.rewardMode) this.enterAnimation.start();
        else this.zoomInAnimation.start();
	}
	

	private void playDoorSound()
	{
		this.soundPool.play(this.doorSoundId, 1f, 1f, 1, 0, 1f);
	}
	
	// -------------------------- INTERACTIONS ----------------------------------
	
	private void startRewardFlow()
	{
		// The shake thread is soft-released before the reward starts, and START plays the reward
		// only if the tracker is not paused.
		this.controlLoop(GameThread.ThreadState.STOP_AND_SOFT_RELEASE);
		this.controlReward(RewardScene.MediaAction.START);
		
	}
	
	/**
	 * interactive stays false until onLoaded sets it again, which blocks a second tap while a
	 * transition runs.
	 */
	private void handleTap()
	{
		// Both flags are cleared at once: interactive for the rest of the transition, and
		// zoomReady until the new zoom image's animation ends.
		this.interactive.set(false);
		this.zoomReady.set(false);
		if (rewardMode)
		{
			// The phase is set before the entry animation so startEntryAnimation and the lifecycle
			// callbacks already route to the new controller.
			this.setPhase(Phase.REWARD);
			setupRewardSpotlight();
		}
		else
		{
			this.setPhase(Phase.ZOOM);
			setupZoomSpotlight();
		}
		this.startEntryAnimation();
	}

	private void dismissZoom()
	{
		// Cleared before the zoom-out so further touches during the animation don't start it
		// again.
		this.zoomReady.set(false);
		startZoomOut();
	}
	
	
	// -------------------------- ZOOM -----------------------------

	private synchronized void showNextZoom()
	{
		// Holds the activity monitor and modelLock, so zoom-thread commands and the zoom-in
		// listener cannot see zoomImage half-replaced.
		synchronized(modelLock)
		{
			if (!isFinishing())
			{
				if (this.firstShake)
				{
					this.setupZoomAndDoors();
					this.firstShake=false;
				}
				else
				{
					// Later rounds detach the previous image from the zoom thread before it is
					// replaced; startEntryAnimation adds the new one on the next tap.
					zoomThread.removeObject(zoomImage);
				}
				// Takes the next index from the shuffled cycle; the zoom-out runnable checks
				// isLast first and stops calling this at the end.
				int currentIndex = shuffledCycle.next();
				DisplayUtils.applyLocale(this);
				// The factory gets the current zoomImage and the zoom scale, and its result
				// becomes the new zoomImage; onEnded compares sources against this field, so it
				// must be updated before the image starts.
				GameImageView iv = GameImageFactory.createAnimal(currentIndex, zoomImage, levelConfig.getScale());
				this.zoomImage = iv;
				iv.addListener(this);
				iv.startWithCallback(this);
			}
		}
	}


	// -------------------------- SOUND -----------------------------
	
	private synchronized void controlSound(SoundCommand command)
	{
		switch (command)
		{
		// Stopping the previous stream first keeps at most one shake sound playing.
		case PLAY:
			if (this.streamId != -1) this.soundPool.stop(streamId);
			this.streamId = this.soundPool.play(soundId, 1f,1f,1,0,1f);
			break;
		case PAUSE:
			if (this.streamId != -1) this.soundPool.pause(streamId);
			break;
		case STOP:
			if (this.streamId != -1) 
			{
				this.soundPool.stop(streamId);
				// Reset to -1 so later PAUSE and STOP calls do nothing until the next PLAY.
				this.streamId=-1;
			}
			break;
		default:
			return;
		}
	}
	
	private void playSoundOnFrameChange()
	{
		AnimationModel model = this.shakingView.getCurrentModelInUse();
		int currentIndex = model.getCurrentFrame();
		// Plays only when a running model wraps to frame 0 from another frame; for updates at
		// frames 3, 4, 0, 0, 1 the sound starts once, at the first 0.
		if (model.isRunning() && currentIndex == 0 && currentIndex != lastIndex)
		{
			controlSound(SoundCommand.PLAY);
		}
		lastIndex = currentIndex;
	}
	
	private Category readCategoryExtra()
	{
		// Reads the category name from the launching intent's extras, keyed by
		// Category.getPreferenceKey(), and converts it to the enum by name.
		Category category=Category.valueOf(this.getIntent().getExtras().getString(Category.getPreferenceKey()));
		if (category == null) category = Category.FARM;
		
		return category;
	}
	
	private Phase getPhase()
	{
		synchronized(this.phaseLock)
		{
			return this.phase;
		}
	}
	
	private void setPhase(Phase newPhase)
	{
		synchronized(this.phaseLock)
		{
			this.phase = newPhase;
		}
	}
	
	
	// -------------------------- LISTENERS -----------------------------
	
	@Override
	public void onBackPressed() 
	{
		
	}

	


	// -------------------------- ANDROID RELATED -----------------------------
	
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		DisplayUtils.killProcessIfAllowed();
		this.idleTimer = new IdleTimer();
		this.setContentView(R.layout.game_category_view_music);
		// The tracker reports lifecycle state back through onReady and isPaused, which the control
		// methods check.
		tracker = new ActivityStateTracker(this);
		startHideBarsTimer();
		
		this.container = this.findViewById(R.id.container);
		this.phase = Phase.SHAKING;
		this.phaseLock=new Object();
		this.streamId=-1;
		// The shake loop and the door sound both play through this SoundPool.
		this.soundPool = DisplayUtils.createSoundPool(4);

    	Category category = this.readCategoryExtra();
    	CategoryConfig config = category.createDeck();
    	this.lastIndex = -1;
    	
    	this.firstShake=true;
    	this.modelLock=new Object();
    	// Order matters: soundPool and shakeThread must exist before setupShakingView, which loads
    	// the shake sound and registers the view with the thread.
    	this.shakeThread=new GameThread(this,400);
    	this.zoomThread = new GameThread(this);
    	this.interactive=new AtomicBoolean(false);
    	this.zoomReady=new AtomicBoolean(false);
    	
    	this.levelConfig = config; 
    	Point position = config.getFigurePosition();
    	// Scaled once here; every zoom, door and spotlight animation uses this point as its pivot.
    	this.pivot=DisplayUtils.scalePoint(position);
		this.shuffledCycle = new CategoryViewForest.ShuffledCycle(config.getFrameOrder());
    	
		this.setupBackground(config);
    	this.setupShakingView(config);
    	this.addBackButton();
    	this.rewardMode = false;
    	this.mainHandler = new Handler();
    	// Posted so the first zoom image is built after onCreate returns; this first showNextZoom
    	// call also builds the doors, spotlight and zoom views.
    	mainHandler.post(new Runnable()
    	{
			@Override
			public void run() 
			{
				showNextZoom();
			}
    	});
	}


	
	
	
	
	/**
	 * The idle timer starts when the user leaves. onReady restarts the app once it has expired.
	 */
	@Override
	protected void onUserLeaveHint() 
	{
		super.onUserLeaveHint();
		if (!this.isFinishing()) this.idleTimer.start();
		else this.idleTimer.reset();
	}
	
	@Override
	protected void onDestroy() 
	{
		// Releases the zoom thread, the reward scene and then the shake thread, and only after
		// that recycles bitmaps and releases soundPool, so no controller keeps drawing or playing
		// from released resources.
		super.onDestroy();
		cancelTimer();
		DisplayUtils.setLayerTypeForViews(View.LAYER_TYPE_NONE, backButton,background,coverDoor,spotlight,leftDoor,rightDoor);
		
    	if (this.zoomThread != null)
    	{
    		this.controlZoomLoop(GameThread.ThreadState.STOP_AND_FULL_RELEASE);
    	}
    	
    	if (this.rewardController != null)
    	{
    		this.controlReward(RewardScene.MediaAction.STOP_AND_FULL_RELEASE);
    	}
    	this.controlLoop(GameThread.ThreadState.STOP_AND_FULL_RELEASE);
    	DisplayUtils.clearTint(this.backButton);
    	if (this.coverDoor != null)
    	{
    		DisplayUtils.recycleView(coverDoor); 
    		this.coverDoor=null;
    	}
    	if (this.spotlight != null)
    	{
    		DisplayUtils.recycleView(spotlight); 
    		this.spotlight=null;
    	}

		if (this.backgroundDrawable != null)
		{
			DisplayUtils.setBackgroundDrawable(this.background, null);
			this.backgroundDrawable.getBitmap().recycle();
			this.backgroundDrawable=null;
			this.background=null;
			if (this.zoomDrawable != null)
			{
				this.zoomDrawable.getBitmap().recycle();
				this.zoomDrawable=null;
			}
			
		}
		if (this.leftDoor != null)
    	{
    		DisplayUtils.recycleView(this.leftDoor); 
    		this.leftDoor=null;
    	}
		
		if (this.rightDoor != null)
    	{
    		DisplayUtils.recycleView(this.rightDoor); 
    		this.rightDoor=null;
    	}

		this.soundPool.release();
		this.soundPool=null;

		
	}

	/**
	 * When finishing, every loop is soft-released. Otherwise only the controller of the current
	 * phase is paused, and onReady resumes the same one.
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		// The tracker is told first so isPaused checks made during the pause see the paused state.
		this.tracker.notifyEvent(ActivityStateTracker.LifecycleEvent.pause);
		if (this.isFinishing())
		{
			if (this.zoomThread != null)
			{
				this.controlZoomLoop(GameThread.ThreadState.STOP_AND_SOFT_RELEASE);
				// The zoom image is soft-released alongside the soft release of its thread.
				if (this.zoomImage != null) this.zoomImage.softRelease();
			}
			if (this.rewardController != null)
			{
				this.controlReward(RewardScene.MediaAction.STOP_AND_SOFT_RELEASE);
			}
			this.controlLoop(GameThread.ThreadState.STOP_AND_SOFT_RELEASE);
			
		}
		else
		{
			// Only the controller of the current phase is paused.
			Phase phase = this.getPhase();
			if (phase == Phase.REWARD)
			{
				this.controlReward(RewardScene.MediaAction.PAUSE);
			}
			else if (phase == Phase.ZOOM)
			{
				this.controlZoomLoop(GameThread.ThreadState.PAUSE);
			}
			else
			{
				controlLoop(GameThread.ThreadState.PAUSE);
			}
		}
			
	}


	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Only informs the tracker; resuming playback waits for onReady.
		this.tracker.notifyEvent(ActivityStateTracker.LifecycleEvent.onresume_running);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		// Both focus gain and loss go to the tracker, which uses them to decide when to call
		// onReady.
		ActivityStateTracker.LifecycleEvent event = ActivityStateTracker.LifecycleEvent.onWindowFocusChangedFocused;
		if (!hasFocus) event = ActivityStateTracker.LifecycleEvent.onWindowFocusChangedNotFocused;
		tracker.notifyEvent(event);
	}
	
	

	// -------------------------- EVENT LISTENER METHODS -----------------------------
	
	@Override
	public void onShutdown(GameThread source)
	{
		// The shake sound stops whenever the shake thread shuts down, whether by soft or full
		// release.
		if (source == this.shakeThread) this.controlSound(SoundCommand.STOP);
	}
	
	@Override
	public void onPauseChanged(GameThread source) 
	{
		if (source == shakeThread)
		{
			try
			{
				// The shake thread may call this off the main thread, so the view's animation is
				// stopped in place on the main thread and posted there otherwise.
				if (Looper.getMainLooper().equals(Looper.myLooper()))
				{
					this.shakingView.stopAnimation();
				}
				else
				{
					this.mainHandler.post(new Runnable(){

						@Override
						public void run() 
						{
							shakingView.stopAnimation();
						}});
				}
				// Resetting lastIndex makes the first frame 0 after resuming play the sound again.
				this.lastIndex = -1;
				controlSound(SoundCommand.STOP);
			}
			catch (Exception e)
			{
				Log.e("shakesound", "could not call stop", e);
			}
		}
	}

	@Override
	public void onLoopEnded(GameCallbacks source) 
	{
		
	}


	@Override
	public void onResumed(GameCallbacks source) 
	{
		
	}
	

	@Override
	public void onDrawn(GameCallbacks source) 
	{	
	}

	@Override
	public void onEnded(GameCallbacks source, int currentFrame, GameImageView.ChangeKind changeKind) 
	{
		// Only the end of the current zoom image's animation sets zoomReady, which lets a tap
		// dismiss the zoom.
		if (changeKind == GameImageView.ChangeKind.ANIMATION && source == this.zoomImage)
		{
			this.zoomReady.set(true);
		}
	}

	@Override
	public void onTick(GameCallbacks source) 
	{
		
	}


	@Override
	public void onPaused(GameCallbacks source) 
	{
		
	}

	@Override
	public void onStopped(GameCallbacks source) 
	{
		
	}


	@Override
	public void onFrameUpdated(GameThread source) 
	{
		// Only the shake thread drives the frame-synced sound; zoom-thread frames are ignored.
		if (source == shakeThread)
		{
			this.playSoundOnFrameChange();	
		}
	}



	@Override
	public void onFrameDrawn(GameThread source) 
	{
	}

	@Override
	public void onLoaded(boolean ready) 
	{
		// Sets interactive whatever the ready value is, so the next tap on the figure or back
		// button is accepted.
		this.interactive.set(true);
	}


	@Override
	public void onRewardFinished(RewardScene source, boolean done) 
	{
		// Events from any scene other than rewardController are ignored, and only a done result
		// leaves for the menu.
		if (source == rewardController)
		{
			if (done) goToMenu();
		}
	}
	

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		// Every touch event, not just a press, is checked; since handleTap clears interactive at
		// once, the rest of that gesture falls to the non-interactive branch.
		if (this.interactive.get())
		{
			if (DisplayUtils.isTouchInside(ev, this.shakingView))
			{
				this.handleTap();
				return true;	
			}
			
			if (DisplayUtils.isTouchInside(ev, this.backButton))
			{
				DisplayUtils.applyDarkTint(this.backButton);
				this.goToMenu();
				return true;	
			}
		}
		else
		{
			// The reward check comes first, so once the reward exists a touch on the background
			// resumes it instead of reaching the zoom-out branch.
			if (this.rewardStarted.get() && DisplayUtils.isTouchInside(ev, this.background))
			{
				this.rewardController.resumeIfPaused();
				return true;
			}
			
			if (this.zoomReady.get() && 
					(DisplayUtils.isTouchInside(ev, this.zoomImage) || 
					DisplayUtils.isTouchInside(ev, this.background)))
			{
				this.dismissZoom();
				return true;
			}
		}
		
		// Touches outside these areas go through normal dispatch.
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public void onReady() 
	{
		// If the idle timer expired while the user was away, the app restarts instead of resuming
		// this screen.
		if (this.idleTimer.isExpired()) DisplayUtils.restartApp(this);
		else {
			Phase phase = this.getPhase();
			if (phase == Phase.REWARD)
			{
				this.controlReward(RewardScene.MediaAction.UNPAUSE);
			}
			else if (phase == Phase.ZOOM)
			{
				this.controlZoomLoop(GameThread.ThreadState.UNPAUSE);
			}
			else
			{
				// The shake loop gets START rather than UNPAUSE, which is skipped while the
				// tracker reports paused; START starts the thread on first use and wakes it
				// afterwards.
				this.controlLoop(GameThread.ThreadState.START);
			}
			DisplayUtils.applyLocale(this);
			// The idle timer is reset on every resume, so it counts only the time since the user
			// last left.
			this.idleTimer.reset();
			DisplayUtils.hideSystemUi(getWindow());
			lockOrientation();
		}
	}
}
