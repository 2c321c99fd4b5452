/*
 * Builds the music reward scene: a background, a spotlight, and a reward layer kept transparent
 * until the reward plays. showZoomItem stores the variant and creates a RewardScene in that layer.
 * startZoom then, unless the tracker reports paused, makes the layer visible, moves rewardState to
 * REWARD and plays the reward. rewardState, guarded by stateLock, decides whether onPause pauses
 * the player and whether onReady unpauses it. The player's finish is reported as the scene end,
 * and onDestroyView destroys the player and recycles the background bitmap.
 */
package com.calnedor.peekaboo;

import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.animation.PictureListener;
import app.animation.ToggleListener;

/**
 * Music scene that plays a reward in its own layer under a spotlight.
 */
public class MusicRewardFragment extends SceneFragment implements ActivityStateTracker.LifecycleListener, ToggleListener, PictureListener {
	
	/**
	 * Progress of the music scene.
	 */
	private static enum RewardState {
		SHAKING,
		ZOOM,
		REWARD
	}



	private ActivityStateTracker lifecycleHelper;
	/** Root of the scene and the layer the reward is shown in */
	private FrameLayout container, rewardLayer;	
	/** Current state of the reward */
	private RewardState rewardState;
	/** Guards rewardState */
	private Object stateLock;
	/** Id handed to the reward player on creation */
	private int rewardVariant;
	/** Background and spotlight images */
	private BitmapDrawable backgroundDrawable, spotlightDrawable;
	private RewardScene rewardPlayer;
	private ImageView backgroundImage, spotlight;
	
	private FrameLayout setupBackground() {		
		backgroundImage = container.findViewById(R.id.game_background);		
		backgroundDrawable = DisplayUtils.loadScaledBitmap(getResources(), R.drawable.iphone_quiz_background_reward0);     
		DisplayUtils.setBackgroundDrawable(backgroundImage, backgroundDrawable);
		final int longerWidth = DisplayUtils.longerSide;
		final int shorterHeight = DisplayUtils.shorterSide;
		final Point scaleTranslation = new Point(0, 0);
		int leftMargin = (int) DisplayUtils.scaleWidth(scaleTranslation.x);
		int topMargin = (int)DisplayUtils.scaleHeight(scaleTranslation.y);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(longerWidth, shorterHeight, Gravity.TOP|Gravity.START);
		layoutParams.setMargins(leftMargin, topMargin, 0, 0);		
		rewardLayer = container.findViewById(R.id.game_music_reward);
		// Stays transparent until START or UNPAUSE sets the alpha back to 1.
		rewardLayer.setAlpha(0.0f);		
		return container;
	}
	
	private RewardState getRewardState() {
		synchronized(stateLock) {
			return rewardState;
		}
	}
	
	/**
	 * Placed at scaled (95, -73), so the top extends above the container, and sized 947 by 692
	 * scaled. The drawable is loaded once per view.
	 */
	private void setupSpotlight() {
		Point leftTop = new Point((int) DisplayUtils.scaleWidth(95), (int)DisplayUtils.scaleHeight(-73));
		Point dimensions = new Point(DisplayUtils.toScaledWidth(947), DisplayUtils.toScaledHeight(692));
		ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(dimensions.x, dimensions.y, Gravity.TOP|Gravity.START);
		params.setMargins(leftTop.x, leftTop.y, 0, 0);		
		spotlight = container.findViewById(R.id.game_music_spotlight);
		// The drawable is loaded and attached only when none is held; onDestroyView nulls it, so
		// each new view loads it again.
		if (spotlightDrawable == null) {
			spotlightDrawable = DisplayUtils.loadScaledBitmap(getResources(), R.drawable.music_spotlight_small);
			DisplayUtils.setBackgroundDrawable(spotlight, spotlightDrawable);
		}
		spotlight.setLayoutParams(params);
	}
	
	/**
	 * Synchronized on the fragment. The release commands act whenever a player exists, even when
	 * getActivity() is null. All other commands need getActivity(). START does nothing while the tracker reports
	 * paused but still returns true. Returns false when nothing was handled.
	 */
	private synchronized boolean sendPlayerCommand(final RewardScene.MediaAction command) {
		// A full release destroys and nulls the player, so a later CREATE builds a new one; a soft
		// release only stops it and keeps the reference.
		if (rewardPlayer != null && command == RewardScene.MediaAction.STOP_AND_FULL_RELEASE) {
			rewardPlayer.destroy();
			rewardPlayer = null;
			return true;
		}
		else if (rewardPlayer != null && command == RewardScene.MediaAction.STOP_AND_SOFT_RELEASE) {
			rewardPlayer.stop();
			return true;
		}
		else if (getActivity() != null) {
			if (command == RewardScene.MediaAction.CREATE) {
				if (rewardPlayer == null) {
					// CREATE does nothing when a player exists, so the variant given at creation
					// stays in use until the player is released.
					rewardPlayer = RewardScene.create(rewardVariant, rewardLayer);
					rewardPlayer.addCallback(this);
				}
				return true;
			}
			else if (command == RewardScene.MediaAction.START) {
				if (!lifecycleHelper.isPaused()) {
					if (rewardPlayer != null) {
						// The layer is revealed and the state set to REWARD before play(), so a
						// pause during playback finds REWARD and pauses the player.
						rewardLayer.setAlpha(1.0f);
						setRewardState(RewardState.REWARD);
						rewardPlayer.play();
					}
				}
				return true;
			}
			else {
				switch (command) {	
				case PAUSE:
					if (rewardPlayer != null) {
						rewardPlayer.pause();
					}
					return true;
				case UNPAUSE:
						// A player reporting finished gets resume(); any other player is shown and
						// played the same way as START.
						if (rewardPlayer != null && rewardPlayer.isFinished()) {
							rewardPlayer.resume();
						} else if (rewardPlayer != null) {
							rewardLayer.setAlpha(1.0f);
							setRewardState(RewardState.REWARD);
							rewardPlayer.play();
						}
					return true;
				default:
					break;
				}
			}					
		}
		return false;
	}		
	private void setRewardState(RewardState state) {
		synchronized(stateLock) {
			rewardState = state;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle restore) {
		super.onCreate(restore);
		View view = inflater.inflate(R.layout.game_category_view_music, container, false);
		this.lifecycleHelper = new ActivityStateTracker(this);
		this.container = view.findViewById(R.id.container);
		stateLock = new Object();
		// A new view starts in SHAKING, so onPause and onReady leave the player alone until START
		// succeeds.
		setRewardState(RewardState.SHAKING);
		setupBackground();
		setupSpotlight();	
		return view;
	}
	
	
	@Override
	public void onDestroyView() {		
		super.onDestroyView();
		if (rewardPlayer != null) {
			// The player is destroyed and nulled before the bitmaps are released.
			sendPlayerCommand(RewardScene.MediaAction.STOP_AND_FULL_RELEASE);
		}
		if (spotlight != null) {
			DisplayUtils.recycleForeground(spotlight);
			spotlight = null;
			spotlightDrawable = null;
		}
		if (backgroundDrawable != null) {
			DisplayUtils.setBackgroundDrawable(backgroundImage, null);
			backgroundDrawable.getBitmap().recycle();
			backgroundDrawable = null;
			backgroundImage = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		lifecycleHelper.notifyEvent(ActivityStateTracker.LifecycleEvent.pause);
		// When the activity is finishing, the player is stopped but kept; otherwise it is paused
		// only once the reward is playing.
		if (getActivity().isFinishing()) {
			if (rewardPlayer == null) {
				return;
			}
			sendPlayerCommand(RewardScene.MediaAction.STOP_AND_SOFT_RELEASE);
		} else {
			if (getRewardState() != RewardState.REWARD) {
				return;
			}
			sendPlayerCommand(RewardScene.MediaAction.PAUSE);
		}
		
		
	}
	
	@Override
	public void startZoom() {
		// Plays the player created by showZoomItem; with no player, nothing plays, but START still
		// returns true.
		sendPlayerCommand(RewardScene.MediaAction.START);
	}
	
	/**
	 * The music scene has no zoom out; its end is reported from onRewardFinished.
	 */
	@Override
	public void startZoomOutAnimation() {
		
	}

	@Override
	public void onResume() {
		super.onResume();
		lifecycleHelper.notifyEvent(ActivityStateTracker.LifecycleEvent.onresume_running);
	}

	@Override
	public void showZoomItem(int rewardVariant) {
		// CREATE builds a player only when none exists, so a later selection keeps the existing
		// player while rewardVariant changes.
		this.rewardVariant = rewardVariant;
		sendPlayerCommand(RewardScene.MediaAction.CREATE);
		
	}

	@Override
	public void onZoomViewTapped() {
		rewardPlayer.resumeIfPaused();			
	}

	@Override
	public void onLoaded(boolean ready) {
	}
	
	@Override
	public void onRewardFinished(RewardScene scene, boolean finished) {
		// Reported whatever the finished flag is.
		notifySceneEnd();
	}
	
	@Override
	public void onReady() {
		RewardState state = getRewardState();
		// Only a reward that has started playing is unpaused after the tracker reports ready.
		if (state == RewardState.REWARD) { 
			sendPlayerCommand(RewardScene.MediaAction.UNPAUSE);
		}
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
	    Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
	    if (animation == null && nextAnim != 0) {
	        animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
	    }
	    if (animation != null) {
	    	// Hardware layers are used during the transition and dropped at its end; no
	    	// transition-end notice is sent from here.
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
					}
				}
			});
	    }
	    return animation;

	}	
	

}
