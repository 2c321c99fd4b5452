/*
 * Plays a frame-by-frame animation on an ImageView. create() picks a frame configuration by type
 * and wraps it in an AnimationPlayer. resume() loads the frame bitmaps once and starts a
 * FrameTicker thread, which wakes about every 33 ms, decides on that thread which frame is due,
 * and posts it to the main looper, where it becomes the view's background. When a run ends on its
 * own, the result travels through the player's onFinished to the caller's weakly held callback.
 * stop() interrupts the ticker and keeps the bitmaps for a later resume(); finish() also releases
 * sound, background and bitmaps, after which the player does nothing.
 */
package animation;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.calnedor.peekaboo.DisplayUtils;
import com.calnedor.peekaboo.R;

import java.lang.ref.WeakReference;

/**
 * Base type returned by create(); callers drive an animation through finish(), resume() and stop()
 * and hear back through onFinished.
 */
public abstract class ViewUtils implements AnimationCallback {
	/**
	 * Serves as both the caller-facing handle and the ticker's callback; it passes itself to each
	 * FrameTicker it starts.
	 */
	private static class AnimationPlayer extends ViewUtils {
		/**
		 * Settings for one run, handed to the ticker; the frameIndices entries are positions in
		 * drawables, not resource ids.
		 */
		private static class FrameData {

			private BitmapDrawable[] drawables;
			private boolean loops;
			private boolean holdLastFrame;
			private int[] frameIndices;
			private int frameDuration;

			public FrameData(int[] frameIndices, BitmapDrawable[] drawables, int frameDuration, boolean loops, boolean holdLastFrame) {
				super();
				this.frameIndices = frameIndices;
				this.drawables = drawables;
				this.frameDuration = frameDuration;
				this.loops = loops;
				this.holdLastFrame = holdLastFrame;
			}

			public int[] getFrameIndices() {
				return frameIndices;
			}

			public int getFrameDuration() {
				return frameDuration;
			}

			public BitmapDrawable[] getDrawables() {
				return drawables;
			}

			public boolean isLooping() {
				return loops;
			}

			public boolean holdsLastFrame() {
				return holdLastFrame;
			}
		}

		/**
		 * Worker thread that owns the timing. Only applyPendingFrame runs on the main thread, and
		 * the two sides meet through pendingFrame under this object's lock.
		 */
		private static class FrameTicker extends Thread {
			private class ApplyFrameRunnable implements Runnable {
				@Override
				public void run() {
					FrameTicker.this.applyPendingFrame(0);
				}
			}

			private Handler handler;
			private ApplyFrameRunnable applyFrameRunnable;
			private ImageView imageView;
			private FrameData data;
			private final int frameRate = 30;
			/**
			 * Integer division gives a 33 ms tick, so frame changes land on multiples of 33 ms
			 * rather than exactly on frame boundaries.
			 */
			private final int frameIntervalMs = 1000 / frameRate;
			private final int noValue = -1;
			private int frameIndex = 0;
			/**
			 * Absolute wall-clock time of the next tick; advancing it by a fixed step keeps the
			 * schedule from drifting when a sleep overruns.
			 */
			private long nextFrameTime;
			/**
			 * Drawable index waiting to be shown on the main thread, or noValue when nothing
			 * waits; it is cleared once applied, so a repeated post does not redraw.
			 */
			private int pendingFrame = noValue;
			/**
			 * Milliseconds counted in tick steps since the start of the current pass; reset to 0
			 * each time a looping animation wraps.
			 */
			private long frameElapsed = 0;

			private AnimationCallback callback;
			/**
			 * True until a looping animation first wraps. It shifts the threshold formula so the
			 * first frame shows at once, while on later passes the last frame keeps its full
			 * duration.
			 */
			private boolean firstPass = true;

			public FrameTicker(ImageView imageView, AnimationCallback callback, FrameData data) {
				super();
				this.imageView = imageView;
				this.callback = callback;
				this.data = data;
			}

			private void postFrame() {
				handler.post(applyFrameRunnable);
			}

			/**
			 * Moves at most one frame per tick, queueing it once elapsed time reaches its
			 * threshold. With the long config (360 ms per frame), on the first pass frame 0 is due
			 * at 0 ms and frame 1 at 360 ms; after frame 5 the index wraps to 0, elapsed resets
			 * and firstPass turns false, so the next frame 0 waits until elapsed reaches 360 ms.
			 */
			private synchronized void advanceFrame(int numFrames) {
				int thresh;
				if (firstPass) {
					thresh = data.getFrameDuration() * frameIndex;
				} else {
					thresh = data.getFrameDuration() * (frameIndex + 1);
				}

				if (frameElapsed >= thresh) {
					// Advance to the next frame in our animation sequence
					pendingFrame = data.getFrameIndices()[frameIndex];

					if (data.isLooping()) {
						frameIndex = ++frameIndex % numFrames;

						if (frameIndex == 0) {
							frameElapsed = 0;
							firstPass = false;
						}
					} else {
						// Non-looping runs let the index reach numFrames, which run() reads as the
						// end of the sequence.
						frameIndex++;
					}
				}
			}

			/**
			 * Posts to the main looper only on success, so interrupted runs never call back.
			 */
			protected void notifyFinished(boolean result) {
				if (result) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onFinished(result);
						}
					});
				}
			}

			/**
			 * Runs on the main thread; when no frame is pending it leaves the view unchanged.
			 */
			protected synchronized void applyPendingFrame(Integer... params) {
				if (pendingFrame != noValue) {
					// Apply the next frame!
					final BitmapDrawable drawable = data.getDrawables()[pendingFrame];
					DisplayUtils.setBackgroundDrawable(imageView, drawable);
					pendingFrame = noValue;
				}
			}

			@Override
			public void run() {
				super.run();

				Looper.prepare();

				// Frames and the finish notice must reach the view on the UI thread, so the
				// handler is bound to the main looper.
				handler = new Handler(Looper.getMainLooper());

				int numFrames = data.getFrameIndices().length;

				boolean success = false;

				boolean holdingLastFrame = false;

				{
					boolean running = true;
					nextFrameTime = System.currentTimeMillis();

					applyFrameRunnable = new ApplyFrameRunnable();
					success = true;

					while (running) {
						try {
							// Apply the next frame to the imageView
							// if necessary.
							if (!holdingLastFrame) {
								advanceFrame(numFrames);
								// Posts every tick even when no frame changed; applyPendingFrame
								// then does nothing.
								postFrame();

								// Sleep until we need to display the next frame.
								nextFrameTime += frameIntervalMs;
								frameElapsed += frameIntervalMs;
								long sleepTime = nextFrameTime - System.currentTimeMillis();

								// Catches an interrupt that arrived outside a sleep; success is
								// cleared so no finish callback is sent.
								if (isInterrupted()) {
									running = false;
									success = false;
									continue;
								}

								// Once a non-looping run has shown every frame, it either ends or
								// holds the last frame (holdingLastFrame).
								if (data.isLooping() || frameIndex < numFrames) {
									if (sleepTime >= 0) {
										Thread.sleep(sleepTime);
									} else {
										// A negative sleep means this tick is late. Skipping the
										// sleep lets later ticks catch up, since nextFrameTime
										// stays on the fixed schedule.
										Log.d("animation", "We're running behind sleeptime < 0 = " + sleepTime);
									}
								} else {
									// With the short config (400 ms per frame), frame 2 is queued
									// at 825 ms, the index becomes 3 and the thread switches to
									// holding.
									if (data.holdsLastFrame()) {
										if (sleepTime >= 0) {
											Thread.sleep(sleepTime);
										}
										holdingLastFrame = true;
									} else {
										running = false;
									}
								}
							} else {
								// Keep the last frame on screen until its duration has passed.
								int thresh;
								// Here frameIndex equals numFrames, and a non-looping run keeps
								// firstPass true, so the run ends at frameDuration times the frame
								// count, e.g. 3 × 400 = 1200 ms for the short config, giving the
								// last frame its full time.
								if (firstPass) {
									thresh = data.getFrameDuration() * frameIndex;
								} else {
									thresh = data.getFrameDuration() * (frameIndex + 1);
								}

								// Sleep until we need to display the next frame.
								nextFrameTime += frameIntervalMs;
								frameElapsed += frameIntervalMs;
								long sleepTime = nextFrameTime - System.currentTimeMillis();

								if (sleepTime >= 0) {
									Thread.sleep(sleepTime);
								}

								if (frameElapsed >= thresh) {
									running = false;
								}
							}
						} catch (InterruptedException e) {
							// An interrupt during sleep comes from stopTicker; the run ends
							// without a finish callback.
							e.printStackTrace();
							success = false;
							running = false;
						}
					}
				}

				notifyFinished(success);
			}
		}

		/**
		 * Held weakly so a running animation does not keep the caller alive; a collected callback
		 * receives nothing.
		 */
		private WeakReference<AnimationCallback> callbackRef;
		private ImageView imageView;
		private FrameTicker ticker;
		private MediaPlayer mediaPlayer;
		private final int[] frameIndices;
		private final int frameDuration;
		private final int[] frameResIds;
		private BitmapDrawable[] drawables;
		private boolean loops;
		private boolean holdLastFrame;
		private final int soundResId;
		/**
		 * Set only by finish(); it blocks startTicker and any later forwarding in onFinished.
		 */
		private boolean finished;
		/**
		 * Keeps loadDrawables from decoding again on repeated resume(); cleared by release().
		 */
		private boolean drawablesLoaded;

		public AnimationPlayer(ImageView imageView, AnimationCallback callback, AnimationConfig config) {
			this.imageView = imageView;
			this.callbackRef = new WeakReference<AnimationCallback>(callback);
			this.finished = false;
			
			this.frameIndices = config.getFrameIndices();
			this.frameDuration = config.getFrameDuration();
			this.soundResId = config.getSoundRes();
			this.frameResIds = config.getFrameResources(imageView.getResources());
			this.loops = config.isLooping();
			this.holdLastFrame = config.holdsLastFrame();
		}

		private synchronized void stopTicker() {
			if (ticker != null) {
				ticker.interrupt();
				ticker = null;
			}
		}

		@Override
		public void onFinished(boolean result) {
			// After finish() has set finished, late results are ignored. The caller hears only of
			// successful runs.
			if (!finished) {
				ticker = null;

				final AnimationCallback callback = this.getCallbackRef().get();

				stopTicker();

				if (result && callback != null) {
					callback.onFinished(result);
				}
			}
		}

		@Override
		public void finish() {
			finished = true;
			// The ticker is interrupted before release() recycles the bitmaps it draws from.
			stopTicker();
			release();
		}

		@Override
		public void resume() {
			if (imageView != null) {
				// Any running ticker is interrupted first, so each resume() restarts the sequence
				// from frame 0 on a fresh thread.
				stopTicker();
				loadDrawables(imageView);
				startTicker();
			}
		}

		@Override
		public void stop() {
			// Only interrupts; bitmaps and view stay, so resume() can play again.
			stopTicker();
		}
		
		protected void release() {
			if (ticker != null) {
				ticker = null;
			}

			if (mediaPlayer != null) {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}

			if (imageView != null) {
				DisplayUtils.setBackgroundDrawable(imageView, null);
			}

			if (drawables != null) {
				for (int i = 0; i < drawables.length; i++) {
					BitmapDrawable drawable = drawables[i];
					if (drawable != null) {
						// The background was cleared above before these bitmaps are recycled;
						// after this the player holds no frames.
						drawable.getBitmap().recycle();
						drawables[i] = null;
					}
				}
				drawables = null;
			}
			
			drawablesLoaded = false;
			// With imageView null, resume() and startTicker() do nothing from here on.
			imageView = null;
		}

		protected synchronized BitmapDrawable[] loadDrawables(View view) {
			if (!drawablesLoaded) {
				drawablesLoaded = true;
				Resources res = view.getResources();
				// One drawable per resource id, in the same order, so frameIndices values index
				// this array.
				BitmapDrawable[] drawableArr = new BitmapDrawable[frameResIds.length];
				int i = 0;
				for (int resId : frameResIds) {
					drawableArr[i++] = DisplayUtils.loadScaledBitmap(res, resId);
				}
				this.drawables = drawableArr;
			}
			
			return drawables;
		}

		protected void startTicker() {
			// Does nothing after release() or finish().
			if (imageView != null && !finished) {
				FrameData data = new FrameData(frameIndices, drawables, frameDuration, loops, holdLastFrame);
				ticker = new FrameTicker(imageView, this, data);
				// -1 means no sound. With a sound, the ticker is started from the player's
				// prepared callback instead of directly; both configs here return -1.
				if (soundResId != -1) {
					mediaPlayer = MediaPlayer.create(imageView.getContext(), soundResId);
					mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							ticker.start();
						}
					});
					mediaPlayer.start();
				} else {
					ticker.start();
				}
			}
		}

		protected WeakReference<AnimationCallback> getCallbackRef() {
			return callbackRef;
		}

	}

	private static class LongAnimationConfig implements AnimationConfig {
		/**
		 * Six frames over 2160 ms gives 360 ms per frame; it loops, so it runs until stopped.
		 */
		private final int[] frameIndices = new int[] { 0, 1, 2, 3, 4, 5 };
		private final int totalDuration = 2160;
		private final int frameDuration = totalDuration / frameIndices.length;

		@Override
		public int[] getFrameResources(Resources res) {
			return new int[] { R.drawable.start_animation1_0_hi, R.drawable.start_animation1_1_hi, R.drawable.start_animation1_2_hi, R.drawable.start_animation1_3_hi,
			        R.drawable.start_animation1_4_hi, R.drawable.start_animation1_5_hi };
		}

		@Override
		public int getFrameDuration() {
			return frameDuration;
		}

		@Override
		public boolean holdsLastFrame() {
			return true;
		}

		@Override
		public int[] getFrameIndices() {
			return frameIndices;
		}

		@Override
		public int getSoundRes() {
			return -1;
		}

		@Override
		public boolean isLooping() {
			return true;
		}
	}

	private static class ShortAnimationConfig implements AnimationConfig {
		/**
		 * Three frames over 1200 ms gives 400 ms per frame; it plays once, holds the last frame,
		 * then reports success.
		 */
		private final int[] frameIndices = new int[] { 0, 1, 2 };
		private final int totalDuration = 1200;
		private final int frameDuration = totalDuration / frameIndices.length;

		@Override
		public int[] getFrameResources(Resources res) {
			return new int[] { R.drawable.start_animation0_0_hi, R.drawable.start_animation0_1_hi, R.drawable.start_animation0_2_hi };
		}

		@Override
		public int getFrameDuration() {
			return frameDuration;
		}

		@Override
		public boolean holdsLastFrame() {
			return true;
		}

		@Override
		public int[] getFrameIndices() {
			return frameIndices;
		}

		@Override
		public int getSoundRes() {
			return -1;
		}

		@Override
		public boolean isLooping() {
			return false;
		}
	}

	/**
	 * Type 0 and any unknown type give the short animation; type 1 gives the long one.
	 */
	public static ViewUtils create(int type, ImageView imageView, AnimationCallback callback) {
		switch (type) {
		case 0:
			return new AnimationPlayer(imageView, callback, new ShortAnimationConfig());
		case 1:
			return new AnimationPlayer(imageView, callback, new LongAnimationConfig());
		default:
			return new AnimationPlayer(imageView, callback, new ShortAnimationConfig());
		}
	}

	public abstract void finish();

	public abstract void resume();

	public abstract void stop();

	private interface AnimationConfig {
		int[] getFrameResources(Resources res);

		int getFrameDuration();

		boolean holdsLastFrame();

		int[] getFrameIndices();

		int getSoundRes();

		boolean isLooping();
	}
}
