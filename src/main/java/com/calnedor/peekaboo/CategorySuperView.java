/*
 * Full-screen activity that shows a BackgroundView and loads the deck of the category named in its
 * launching intent. A Timer re-hides the system UI every five seconds by posting to a handler, and
 * onDestroy cancels it. Lifecycle and focus changes go to an ActivityStateTracker; its onReady
 * callback either restarts at SplashView when the idle timer has expired, or reapplies locale,
 * hidden system UI and orientation. Back leads to the menu activity, and touches are dropped
 * whenever touchEnabled is false.
 */
package com.calnedor.peekaboo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;

import app.animation.Category;
import app.animation.IdleTimer;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class CategorySuperView extends Activity implements ActivityStateTracker.LifecycleListener {

	private MediaPlayer mediaPlayer;
	private ActivityStateTracker activityTracker;
	private Handler handler;
	private Runnable hideRunnable;
	private IdleTimer idleTimer;
	private Timer hideTimer;
	private AtomicBoolean touchEnabled;
	private boolean exitRequested;


	/**
	 * Requires the launching intent to carry extras holding the category name under the preference
	 * key.
	 */
	private Category getCurrentCategory() {
		Category currentCategory = Category.valueOf(getIntent().getExtras().getString(Category.getPreferenceKey()));

		if (currentCategory == null) {
			currentCategory = Category.FARM;
		}

		return currentCategory;
	}

	private void openMenu() {
		final Intent menuAction = new Intent("com.calnedor.peekaboo.MenuView");
		startActivity(menuAction);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		finish();
	}

	private void cancelHideTimer() {
		if (hideTimer != null) {
			hideTimer.cancel();
			hideTimer = null;
			hideRunnable = null;
		}
	}

	@TargetApi(9)
	private void lockOrientation() {
		setRequestedOrientation(DisplayUtils.screenOrientation);
	}

	@TargetApi(19)
	private void scheduleImmersiveMode() {
		// The handler is created on the thread that calls onCreate, so hideRunnable runs on that
		// thread.
		if (handler == null) {
			handler = new Handler();
		}

		hideRunnable = new Runnable() {
			@Override
			public void run() {
				DisplayUtils.hideSystemUi(getWindow());
			}
		};

		hideTimer = new Timer();

		TimerTask hideTask = new TimerTask() {
			public void run() {
				// The TimerTask runs on the Timer's own thread, so the window is touched only
				// through the handler; removing first keeps at most one hide pending. The first
				// run comes after 5 s, then every 5 s.
				handler.removeCallbacks(CategorySuperView.this.hideRunnable);
				handler.postDelayed(CategorySuperView.this.hideRunnable, 0);
			}
		};

		hideTimer.scheduleAtFixedRate(hideTask, 5000, 5000);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// touchEnabled is null before onCreate, and touches then pass through as usual; returning
		// false drops the event before any view sees it.
		if (touchEnabled != null) {
			if (touchEnabled.get()) {
				return super.dispatchTouchEvent(ev);
			} else {
				return false;
			}
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// openMenu starts the menu activity with a slide transition and finishes this one.
		openMenu();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		idleTimer = new IdleTimer();
		
		setContentView(new BackgroundView(this));
		
		this.activityTracker = new ActivityStateTracker(this);
		this.touchEnabled = new AtomicBoolean(true);

		scheduleImmersiveMode();

		getCurrentCategory().createDeck().load();
	}	

	@Override
	protected void onDestroy() {
		super.onDestroy();

		cancelHideTimer();

		// Errors while releasing the player are ignored so destruction continues.
		if (mediaPlayer != null) {
			try {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		this.activityTracker.notifyEvent(ActivityStateTracker.LifecycleEvent.pause);

		isFinishing();
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.activityTracker.notifyEvent(ActivityStateTracker.LifecycleEvent.onresume_running);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		// A deliberate exit resets the idle timer. Any other departure is marked so a later return
		// can be told apart.
		if (isFinishing() || exitRequested) {
			idleTimer.reset();
		} else {
			idleTimer.start();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		final ActivityStateTracker.LifecycleEvent event;

		if (hasFocus) {
			event = ActivityStateTracker.LifecycleEvent.onWindowFocusChangedFocused;
		} else {
			event = ActivityStateTracker.LifecycleEvent.onWindowFocusChangedNotFocused;
		}

		this.activityTracker.notifyEvent(event);
	}

	@Override
	public void onReady() {
		// Restart from the splash screen when the idle timer has expired.
		if (idleTimer.isExpired()) {
			final Intent launchIntent = new Intent(getApplicationContext(), SplashView.class);
			// CLEAR_TOP with NEW_TASK relaunches the splash screen, and finish() removes this
			// activity.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(launchIntent);
			finish();
		} else {

			DisplayUtils.applyLocale(this);

			// Reset so the next departure starts a fresh idle period; exitRequested is cleared for
			// the same reason.
			idleTimer.reset();

			exitRequested = false;

			DisplayUtils.hideSystemUi(getWindow());
			
			lockOrientation();
		}
	}

}
