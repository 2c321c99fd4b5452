/*
 * Startup screen that fixes the screen orientation and measures the usable area before the splash
 * screen. It picks normal or reverse landscape from the current rotation and stores it in
 * DisplayUtils.screenOrientation for the other screens. After the first layout pass it passes the
 * container's size to DisplayUtils.setScreenSize, then starts SplashView without animation and
 * finishes.
 */
package com.calnedor.peekaboo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.calnedor.peekaboo.ActivityStateTracker.LifecycleEvent;
import com.calnedor.peekaboo.ActivityStateTracker.LifecycleListener;

public class PreSplashView extends Activity implements LifecycleListener {

	private View containerView;
	private ActivityStateTracker tracker;
	
	private void applyOrientation () {
		int orientation;
		Display display = 
				((WindowManager) getSystemService(
						Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		// Choosing reverse landscape when the device is already rotated that way avoids flipping
		// the screen at launch.
		if (DisplayUtils.isReversedRotation(display.getRotation())) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		}
		else  {
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			
		}
		DisplayUtils.screenOrientation = orientation;
		setRequestedOrientation(orientation);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.applyOrientation();
		this.setContentView(R.layout.pre_splash_view);
		tracker = new ActivityStateTracker (this);
		this.containerView = this.findViewById(R.id.container_pre_splash);
		
		DisplayUtils.updateWideScreenFlag(this.getWindowManager());
		
		// Width and height are read only after layout, so setScreenSize gets measured values and
		// not zeros.
		this.containerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				DisplayUtils.setScreenSize (PreSplashView.this, 
						PreSplashView.this.containerView.getWidth(), 
						PreSplashView.this.containerView.getHeight());
				Intent intent = new Intent (PreSplashView.this, SplashView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        PreSplashView.this.startActivity(intent);
		        PreSplashView.this.overridePendingTransition(0, 0);
		        PreSplashView.this.finish();
		        
		        // Removing the listener keeps later layout passes from starting SplashView again.
		        if (PreSplashView.this.containerView.getViewTreeObserver().isAlive()) {
		        	PreSplashView.this.containerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		        }
				
			}
			
		});
		
	}
	
	@Override
    public void onPause() {
        super.onPause();
        this.tracker.notifyEvent(LifecycleEvent.pause);
    }
	@Override
	public void onResume() {
		super.onResume();

        this.tracker.notifyEvent(LifecycleEvent.onresume_running);
	}

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        
        LifecycleEvent event = hasFocus?
        		LifecycleEvent.onWindowFocusChangedFocused
        		:LifecycleEvent.onWindowFocusChangedNotFocused;
        this.tracker.notifyEvent(event);
    }
	
	/**
	 * PreSplashView only hides the system UI here. SplashView is started from the layout listener.
	 */
	@Override
	public void onReady() {
		DisplayUtils.hideSystemUi (this.getWindow());
		
	}
}
