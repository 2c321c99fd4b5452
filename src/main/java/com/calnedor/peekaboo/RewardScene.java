/*
 * Builds everything at create: an invisible full-size ImageView added to the host, a one-stream
 * SoundPool with the variant's sound loaded, and an alpha animator. play starts sound and animator
 * together, and pause and resume move both in step. The animator's natural end is the only way to
 * reach finished and the callbacks; stop clears the animator field before cancelling so a cancel
 * never counts. destroy also frees the pool and removes the picture, after which the playback
 * methods do nothing.
 */
package com.calnedor.peekaboo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import app.animation.PictureListener;
import app.animation.ToggleListener;

/**
 * Reward played after the last item of a category and in the quiz. The variant's picture fades in
 * over the host layer with the variant's sound, stays for the rest of DURATION ms and then each
 * callback gets onRewardFinished(scene, true). Pictures and sounds are placeholders named
 * reward_scene plus the variant.
 */
public class RewardScene {

	/** Commands the screens pass to their own reward control method. */
	public enum MediaAction {
		CREATE, CREATE_AND_START, START, PAUSE, UNPAUSE, STOP_AND_SOFT_RELEASE, STOP_AND_FULL_RELEASE
	}

	private static final int DURATION = 4000;

	/**
	 * Indexed by variant, valid 0 to 8; any other variant throws ArrayIndexOutOfBoundsException in
	 * create, before anything is added to the host.
	 */
	private static final int[] PICTURES = { R.drawable.reward_scene0, R.drawable.reward_scene1,
			R.drawable.reward_scene2, R.drawable.reward_scene3, R.drawable.reward_scene4,
			R.drawable.reward_scene5, R.drawable.reward_scene6, R.drawable.reward_scene7,
			R.drawable.reward_scene8 };

	private static final int[] SOUNDS = { R.raw.reward_scene0, R.raw.reward_scene1,
			R.raw.reward_scene2, R.raw.reward_scene3, R.raw.reward_scene4, R.raw.reward_scene5,
			R.raw.reward_scene6, R.raw.reward_scene7, R.raw.reward_scene8 };

	private final List<PictureListener> callbacks = new ArrayList<PictureListener>();
	private FrameLayout host;
	private ImageView picture;
	private ObjectAnimator animator;
	private SoundPool soundPool;
	private int soundId;
	/**
	 * The stream returned by the last play; pause, resume and stop act on it.
	 */
	private int streamId;
	/**
	 * Set only by EndListener and never reset, so play does nothing on a scene that has ended.
	 */
	private boolean finished;

	/** Variant = CategoryConfig.getSceneVariant(), or 5 to 7 for the quiz rewards. */
	public static RewardScene create(int variant, FrameLayout host) {
		RewardScene scene = new RewardScene();
		scene.host = host;
		scene.picture = new ImageView(host.getContext());
		scene.picture.setScaleType(ImageView.ScaleType.FIT_XY);
		scene.picture.setImageResource(PICTURES[variant]);
		// Alpha 0 keeps the picture laid out over the host but invisible until the animator runs.
		scene.picture.setAlpha(0f);
		host.addView(scene.picture, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		scene.soundPool = DisplayUtils.createSoundPool(1);
		// SoundPool loads asynchronously; a play issued before loading finishes returns stream 0
		// and stays silent.
		scene.soundId = scene.soundPool.load(host.getContext(), SOUNDS[variant], 1);
		// The alpha holds at 1 for the last two thirds of the run.
		scene.animator = ObjectAnimator.ofFloat(scene.picture, "alpha", 0f, 1f, 1f, 1f);
		// With four evenly spaced values over 4000 ms, the fade-in takes the first 1333 ms.
		scene.animator.setDuration(DURATION);
		scene.animator.addListener(scene.new EndListener());
		return scene;
	}

	/** As create; the listener hears onLoaded(true) once the scene is ready to play. */
	public static RewardScene createWithListener(int variant, FrameLayout host, final ToggleListener listener) {
		RewardScene scene = create(variant, host);
		// Posted to the main looper, so the listener hears it only after createWithListener has
		// returned, never during the call.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onLoaded(true);
			}
		});
		return scene;
	}

	public void addCallback(PictureListener callback) {
		callbacks.add(callback);
	}

	/** Starts the reward, or continues it when paused. */
	public void play() {
		if (animator == null || finished) {
			return;
		}
		// The first call starts both; later calls go to resume, which does nothing unless the
		// animator is paused.
		if (!animator.isStarted()) {
			streamId = soundPool.play(soundId, 1, 1, 1, 0, 1);
			animator.start();
		} else {
			resume();
		}
	}

	public void pause() {
		// The guards make a pause before play, or a second pause, do nothing.
		if (animator != null && animator.isStarted() && !animator.isPaused()) {
			animator.pause();
			soundPool.pause(streamId);
		}
	}

	public void resume() {
		// isPaused is true only after pause on a started animator, so this does nothing in every
		// other state.
		if (animator != null && animator.isPaused()) {
			animator.resume();
			soundPool.resume(streamId);
		}
	}

	/** A tap during the reward: continues it when it is paused, otherwise nothing. */
	public void resumeIfPaused() {
		resume();
	}

	/** True once the reward has played through. */
	public boolean isFinished() {
		return finished;
	}

	/** Soft release: stops the reward without reporting it done. */
	public void stop() {
		if (animator != null) {
			// The field is cleared before cancel because cancel delivers onAnimationEnd at once,
			// and EndListener tells a cancel from an end by comparing against this field.
			ObjectAnimator running = animator;
			animator = null;
			running.cancel();
			soundPool.stop(streamId);
		}
	}

	/** Full release: stops, frees the sound and takes the picture out of the host. */
	public void destroy() {
		stop();
		// stop has cleared the animator and these null checks make destroy safe to call twice.
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		if (picture != null) {
			host.removeView(picture);
			picture.setImageDrawable(null);
			picture = null;
		}
		// Dropping the callbacks means nothing will hear from this scene again.
		callbacks.clear();
	}

	private class EndListener extends AnimatorListenerAdapter {
		@Override
		public void onAnimationEnd(Animator animation) {
			// A cancel by stop() has already cleared animator and reports nothing.
			if (animation != animator) {
				return;
			}
			// Set before the callbacks run, so isFinished is already true inside them.
			finished = true;
			// Iterating a copy lets a callback call destroy or addCallback without a
			// ConcurrentModificationException.
			for (PictureListener callback : new ArrayList<PictureListener>(callbacks)) {
				callback.onRewardFinished(RewardScene.this, true);
			}
		}
	}
}
