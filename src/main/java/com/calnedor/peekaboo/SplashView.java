/*
 * Builds the start screen and runs it until the user opens the menu or leaves the app. It shows a
 * background, a title, an animated play button, a settings button and, when their helpers allow
 * it, a rate button and a promotion icon, then fades the controls in after a delay. Every touch
 * passes through the root layout's touchDispatcher. Each control is registered there as not
 * touchable and is switched on and off as the intro ends and as the settings panel or promotion
 * overlay opens and closes. Lifecycle events go to stateTracker, which calls back onReady; onReady
 * starts the music and intro animation, and onPause releases the music again. The settings panel
 * is built on first use, and picking a language there reapplies the locale and reloads texts and
 * images.
 */
package com.calnedor.peekaboo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import animation.AnimationCallback;
import animation.ViewUtils;
import app.animation.Category;
import app.animation.IdleTimer;
import app.animation.Language;
import app.animation.TouchHoldListener;

/**
 * Implements LifecycleListener so that stateTracker, built with this activity, can call onReady.
 * Implements AnimationCallback so that both splash animators report to onFinished.
 */
public class SplashView extends Activity implements ActivityStateTracker.LifecycleListener, AnimationCallback {

	// WIDGETS
	// Container for everything
	private GlobalTouchController rootLayout;
	
	private ImageView titleImage;
	
	/**
	 * Built lazily by getSettingsLayout on the first settings tap. Until then this field and the
	 * panel widgets (languageLabel, quizLabel, categoriesLabel, categoryCheckBoxes,
	 * languageButtons, settingsCloseButton) are null.
	 */
	private FrameLayout settingsLayout;
	private TextView languageLabel;
	private List<CheckBox> categoryCheckBoxes;
	/**
	 * The radio buttons are added straight to a FrameLayout, not to a RadioGroup, so the language
	 * click handler unchecks this one by hand before checking the new one.
	 */
	private RadioButton selectedLanguageButton;
	private List<RadioButton> languageButtons;
	private TextView categoriesLabel;
	private TextView quizLabel;
	private ImageButton settingsButton;
	private ImageButton settingsCloseButton;
	private ImageButton playButton;
	private ImageButton rateButton;
	private ImageView playButtonBackground;
	/**
	 * Stays null when PromotionHelper.shouldShowPromotion returns false, so every use of it checks
	 * for null first.
	 */
	private ImageView promotionImage;
	private ImageView splashAnimationView;
	
	// UI helpers
	private PromotionHelper.Promotion promotion;
	/**
	 * Counts the intro runs completed since the last onReady. The outro is resumed only when the
	 * count first reaches exactly 1.
	 */
	private int animationPlayCount;
	/**
	 * The promotion overlay is rebuilt on every tap of the promotion icon, and any earlier overlay
	 * is recycled first.
	 */
	private FrameLayoutWithRecycleMethod promotionLayout;
	/**
	 * Running y position in pixels while the settings panel is built. Each create method adds its
	 * top margin and its height, so the order of the calls fixes how the panel's rows stack.
	 */
	private int topOffset;
	private int leftMargin;
	/**
	 * Created on the thread that calls startWakeTimer (the main thread, from onCreate), so the
	 * Timer's background thread can post UI work through it.
	 */
	private Handler uiHandler;

	// RESOURCES
	private BitmapDrawable titleDrawable;
	/**
	 * A looping two-frame animation set as the play button's background. It is started only from a
	 * post in setupPlayButton.
	 */
	private AnimationDrawable playAnimation;

	// MEDIA
	private MediaPlayer backgroundMusic;
	private MediaPlayer clickSound;
	/**
	 * Created in initSplashAnimation and set to null again by releaseIntroAnimators.
	 */
	private ViewUtils introAnimator;
	private ViewUtils outroAnimator;

	// VOLUME
	private int splashVolumeSetting;
	/**
	 * The resource value is a percentage; for example, 40 becomes 0.4 for both channels of
	 * MediaPlayer.setVolume.
	 */
	private float musicVolume;

	// TIMERS
	private Timer wakeTimer;
	private Runnable immersiveRunnable;

	private ActivityStateTracker stateTracker;

	private IdleTimer idleTimer;
	private GlobalTouchController.TouchDispatcher touchDispatcher;
	/**
	 * Set to true when the rate button or a promotion link opens an external page, and reset to
	 * false in onReady.
	 */
	private AtomicBoolean actionTaken;

	/**
	 * Stops the animation, recycles the bitmap of each BitmapDrawable frame and clears each
	 * frame's callback and the drawable's own callback. A null argument is ignored. The rate
	 * animation adds the same two drawables to several frames, so a bitmap can come up more than
	 * once; the isRecycled check handles that case.
	 */
	private static void recycleFrames(AnimationDrawable animationDrawable ) {
		if(animationDrawable != null) {
			animationDrawable.stop();
			for (int frameIndex = 0; frameIndex < animationDrawable.getNumberOfFrames(); frameIndex++) {
				// Step through and recycle the current frame
				Drawable frameDrawable = animationDrawable.getFrame(frameIndex);
				
				if(frameDrawable instanceof BitmapDrawable) {
					
					BitmapDrawable bitmapDrawable = (BitmapDrawable)frameDrawable;
					Bitmap frameBitmap = bitmapDrawable.getBitmap();				
					if (frameBitmap != null && !frameBitmap.isRecycled()) {
						frameBitmap.recycle();
					}
					bitmapDrawable.getBitmap().recycle();
				}
				
				frameDrawable.setCallback(null);
			}
			animationDrawable.setCallback(null);
		}
	}


	// ------------------------------------------------------------------------
	// ANDROID FRAMEWORK
	// ------------------------------------------------------------------------

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		
		// Every touch goes through the root layout, whose touch controller is touchDispatcher (set at
		// the end of onCreate). Views registered with touchDispatcher are switched on and off with
		// setTouchable throughout this class.
		return rootLayout.dispatchTouchEvent(event);
	}
	
	/**
	 * super.onBackPressed finishes the activity, and exitApp then kills the process through
	 * DisplayUtils.
	 */
	@Override
	public void onBackPressed() {

		super.onBackPressed();
		exitApp();
	}


	/**
	 * The order matters. setContentView must come before any findViewById. The saved locale is
	 * applied before any text or title image is loaded, so resources resolve in the chosen
	 * language. touchDispatcher must exist before setupPlayButton and createSettingsButton
	 * register their views. rateButton is looked up in setupRateAnimation, which has to run before
	 * setupRateButton and startIntroAnimation use it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_view);
		// Also creates uiHandler on this (main) thread.
		startWakeTimer();
		rootLayout = findViewById(R.id.container);
		applySavedLocale();
		BitmapDrawable backgroundDrawable = DisplayUtils.loadScaledBitmap(getResources(), R.drawable.iphone5_start_background);
		DisplayUtils.setBackgroundDrawable(rootLayout, backgroundDrawable);
		idleTimer = new IdleTimer();
		stateTracker = new ActivityStateTracker(this);
		splashVolumeSetting = getResources().getInteger(R.integer.splash_bg_volume);
		musicVolume = splashVolumeSetting / 100f;
		touchDispatcher = new GlobalTouchController.TouchDispatcher();
		DisplayUtils.initResourceUri(this);
		AppPrefs.resetPreferences(this, false);
		AppPrefs.incrementNrOfTimesStarted(this);
		loadFont();
		createTitleImage();
		setupPlayButton();
		settingsButton = createSettingsButton();
		// The promotion icon is added to rootLayout before the settings button, so the settings
		// button draws above it.
		showPromotion(View.VISIBLE);
		rootLayout.addView(settingsButton);
		setupRateAnimation();
		setupRateButton();
		
		// Reads playButton, playButtonBackground, rateButton and settingsButton, so all four must
		// already be set up.
		startIntroAnimation();
		actionTaken = new AtomicBoolean(false);
		// The controller is attached only after all of onCreate's views have been registered with
		// it.
		rootLayout.setTouchController(touchDispatcher);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		releaseWakeTimer();
		releaseIntroAnimators();
		
		// Each view is recycled through DisplayUtils and its field cleared, so later code that
		// checks these fields for null skips them.
		if(rootLayout != null) {
			DisplayUtils.recycleView(rootLayout);
			
			rootLayout = null;
		}
		
		if(settingsLayout != null) {
			DisplayUtils.recycleView(settingsLayout);
			settingsLayout = null;
		}
		
		if(settingsCloseButton != null) {
			DisplayUtils.recycleView(settingsCloseButton);
			
			settingsCloseButton = null;
		}
		
		if(settingsButton != null) {
			DisplayUtils.recycleView(settingsButton);
			
			settingsButton = null;
		}
		
		if(titleImage != null) {
			DisplayUtils.recycleView(titleImage);
			titleImage = null;
			titleDrawable = null;
		}
		
		if(rateButton != null) {
			// The background is detached from the button before its frames are recycled, so the
			// view does not keep drawing the recycled bitmaps.
			Drawable animationObject = rateButton.getBackground();
			DisplayUtils.setBackgroundDrawable(rateButton, null);
			if(animationObject!=null && animationObject instanceof AnimationDrawable) {

				recycleFrames((AnimationDrawable)animationObject);
			}
		}
		
		if(playButton != null) {
			Drawable animationObject = playButton.getBackground();
			DisplayUtils.setBackgroundDrawable(playButton, null);
			if(animationObject!=null && animationObject instanceof AnimationDrawable) {

				recycleFrames((AnimationDrawable)animationObject);
			}
		}
		
		if(playButtonBackground != null) {
			DisplayUtils.recycleView(playButtonBackground);
			
			playButtonBackground = null;
		}

		if(promotionImage != null) {
			
			DisplayUtils.recycleView(promotionImage);
			promotionImage = null;
			
		}
		
		if(promotionLayout != null) {
			promotionLayout.recycleImages();
			promotionLayout = null;
		}
		if(languageButtons != null) {
			for (RadioButton radioButton : languageButtons) {
				radioButton.setButtonDrawable(null);
			}
			languageButtons.clear();
			languageButtons = null;
		}
		
		// Any exception from stopping or releasing the players is printed, so onDestroy still
		// completes.
		try {
			releaseClickSound();
			stopPlayAnimation();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The field is not cleared after release, so this must not run twice on the same player.
	 */
	private void releaseClickSound() {
		if (clickSound != null) {
			clickSound.stop();
			clickSound.reset();
			clickSound.release();
		}
	}

	/**
	 * Cancelling stops all future runs of the timer task. The null checks make a second call do
	 * nothing.
	 */
	private void releaseWakeTimer() {
		if (wakeTimer != null) {
			wakeTimer.cancel();
			wakeTimer = null;
			immersiveRunnable = null;
		}
	}

	private void stopPlayAnimation() {
		if(playAnimation != null)
			playAnimation.stop();
	}

	/**
	 * When finishing, the music fades with 1100 rather than 200, and the splash animators are left
	 * running. Otherwise both animators are stopped. In both cases backgroundMusic is cleared,
	 * which is what makes onReady rebuild the music and restart the intro.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		stateTracker.notifyEvent(ActivityStateTracker.LifecycleEvent.pause);
		if (isFinishing())
			DisplayUtils.fadeOutAndRelease(1100, backgroundMusic, splashVolumeSetting);
		else
		{
			introAnimator.stop();
			outroAnimator.stop();
			DisplayUtils.fadeOutAndRelease(200, backgroundMusic, splashVolumeSetting);
		}

		backgroundMusic = null;
	}

	/**
	 * Resume and focus events are both sent to stateTracker, which decides when to call onReady.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		stateTracker.notifyEvent(ActivityStateTracker.LifecycleEvent.onresume_running);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		ActivityStateTracker.LifecycleEvent theEvent;
		if (hasFocus)
			theEvent = ActivityStateTracker.LifecycleEvent.onWindowFocusChangedFocused;
		else
			theEvent = ActivityStateTracker.LifecycleEvent.onWindowFocusChangedNotFocused;
		stateTracker.notifyEvent(theEvent);
	}


	// ------------------------------------------------------------------------
	// INTERFACES
	// ------------------------------------------------------------------------
	//* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	// Lifecycle Listener
	//* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

	@Override
	public void onReady() {
		// A ready event 2 s or more after the previous one restarts the app; an earlier one runs the
		// setup below again, which brings back what onPause released.
		if (idleTimer.isExpired()) {
			DisplayUtils.restartApp(this);
		} else {
			actionTaken.set(false);
			// The locale, the orientation lock and the hidden system UI are applied again on every
			// ready event, not only at creation.
			DisplayUtils.applyLocale(this);
			idleTimer.start();
			DisplayUtils.hideSystemUi(getWindow());
			updateOrientation();
			
			// The music is released in onPause, so it is recreated together with the intro animation
			if (backgroundMusic == null) {
				// initSplashAnimation creates the view layout and the animators only while they
				// are null, so after a pause the existing animators are reused and resumed.
				initSplashAnimation();

				backgroundMusic = MediaPlayer.create(this,
						R.raw.spirit_30_secs_version_short1);

				backgroundMusic.setVolume(musicVolume, musicVolume);
				backgroundMusic.setLooping(true);

				backgroundMusic.start();
				// Reset so onFinished starts the outro after the first completed intro.
				animationPlayCount = 0;
				introAnimator.resume();
			}
		}
	}
	
	//* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	// AnimationCallback
	//* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

	@Override
	public void onFinished(boolean intro) {
		// Completions of the outro (intro false) are ignored. For example, the first intro
		// completion raises the count to 1 and resumes the outro; later intro completions raise it
		// to 2, 3 and so on and do nothing, until onReady resets it to 0.
		if(isFinishing())
			return;
		
		if(intro) {
			animationPlayCount++;
			if(animationPlayCount == 1)
				outroAnimator.resume();
		}
	}
	
	/**
	 * The icon's tag must be a String holding the URL to open. A tag of any other type, or null,
	 * makes the tap do nothing.
	 */
	public void promotionIconClicked(View promotionIcon) {
		if (promotionIcon.getTag() instanceof String) {
			actionTaken.set(true);

			String URL = (String) promotionIcon.getTag();
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(URL));
			startActivity(i);
		}
	}


	// ------------------------------------------------------------------------
	// METHODS
	// ------------------------------------------------------------------------

	//* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	// Application Logic
	//* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	private void exitApp() {
		DisplayUtils.killProcess();
	}
	
	/**
	 * The rate button gets its tap handler and the rate layout is shown only when a helper was
	 * created and it says to show the rate prompt. The button is registered as not touchable, and
	 * the fade-in end switches it on.
	 */
	private void setupRateButton() {
		RateHelper rateHelper = null;
		// If loading fails, rateHelper stays null and the rate layout is not shown.
		try {
			rateHelper = RateHelper.create(this);
			
		} catch (RateLoader.LoadException e) {
			
			e.printStackTrace();
		}
		
		if(rateHelper != null && rateHelper.shouldShowRate()) {

			// Counts how many times the rate prompt has been shown, which the rate helper can use
			// in later decisions.
			AppPrefs.incrementNrOfReviewShowed(this);
			final View rateLayout = findViewById(R.id.splash_rate_layout);
			final String rateUrl = rateHelper.getRateUrl();
			rateButton.setOnTouchListener(new PressHighlightTouchListener() {
				
				@Override
				public void onTapAction(View buttonView) {
					actionTaken.set(true);
					// The prompt hides at once and is marked as reviewed before the store page
					// opens.
					rateLayout.setVisibility(View.GONE);
					AppPrefs.setHasReviewed(SplashView.this, true);
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rateUrl)));
				}
			});
			
			rateLayout.setVisibility(View.VISIBLE);
			touchDispatcher.addView(rateButton, false);// Not enabled by default
		}
	}

	/**
	 * Undoes the promotion icon's tap: the main-screen controls become touchable again with their
	 * tint cleared, the overlay is hidden, and its close button is switched off. The icon buttons
	 * are switched off by the close handler before this is called.
	 */
	private void hidePromotion(View closeButton) {
		touchDispatcher.setTouchable(this.playButton, true);
		
		if(promotionImage != null) {
			 
			touchDispatcher.setTouchable(promotionImage, true);
			DisplayUtils.clearTint(promotionImage);
		}
		if(settingsButton != null) {
			touchDispatcher.setTouchable(settingsButton, true);
			DisplayUtils.clearTint(settingsButton);
		}
		
		if(rateButton != null) {
			touchDispatcher.setTouchable(rateButton, true);
			DisplayUtils.clearTint(rateButton);
		}
		promotionLayout.setVisibility(View.GONE);
		touchDispatcher.setTouchable(closeButton, false);
	}

		// INITIALIZATION

		private void applyLocale(Language language) {
			// The locale is set in DisplayUtils, as the JVM default and in the base context's
			// resource configuration, so later getString and drawable lookups use it. The voice
			// volume is read after the update so that any locale-specific value is used.
			Locale locale = new Locale(language.code);
			DisplayUtils.setLocale(locale);
			Locale.setDefault(locale);
			Configuration theConfig = new Configuration();
			theConfig.locale = locale;
			getBaseContext().getResources().updateConfiguration(theConfig, getBaseContext().getResources().getDisplayMetrics());
			DisplayUtils.voiceVolume =  (getResources().getInteger( R.integer.voice_volume )/100f);
		}
		private void applySavedLocale() {
			applyLocale(AppPrefs.getLanguage(this));
		}

		// UI

		protected void refreshCategoryChecks() {

			// For each box, enabled means its category is in the unlocked set and isPurchased is
			// true, and checked means the category is in the purchased-products set. For example,
			// a category that is unlocked while isPurchased is false shows as disabled and gets no
			// listener. Only enabled boxes get a listener, which stores the new checked state;
			// each call replaces the earlier listener.
			Set<Category> purchasedCategories = AppPrefs.getPurchasedProducts(this);
			Set<Category> purchasedProducts = AppPrefs.getUnlockedProducts(this);
			boolean allPurchased = AppPrefs.isPurchased(this);
			
			for (final CheckBox categoryCheckBox : categoryCheckBoxes) {
				final Category category = (Category) categoryCheckBox.getTag();
				boolean purchased = (purchasedProducts.contains(category) && allPurchased );
				boolean purchased2 = (purchasedCategories.contains(category) );
	
				categoryCheckBox.setEnabled(purchased);
				categoryCheckBox.setChecked(purchased2);
				if (purchased) {
					
					categoryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView,
								boolean isChecked) {
							AppPrefs.setProductPurchased(SplashView.this, category, isChecked);
						}
					});
				} 
			}
		}

		private void createTitleImage() {
			// The title is as tall as the shorter screen side, and its width is scaled from the
			// drawable's aspect ratio. Its top margin is 1% of that side; for example, a side of
			// 1080 gives 10.8, truncated to 10 px.
			int shortSide = DisplayUtils.shorterSide;
			int titleNaturalWidth = DisplayUtils.scaledWidthFromResource(getResources(), shortSide, R.drawable.iphone_start_text);
			double titleOffsetTop = shortSide * 0.01d;
			titleImage = findViewById(R.id.splash_bg_title_text);
			titleDrawable = DisplayUtils.loadScaledBitmap(getResources(), R.drawable.iphone_start_text);
			DisplayUtils.setBackgroundDrawable(titleImage, titleDrawable);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(titleNaturalWidth, shortSide, Gravity.CENTER);
			layoutParams.setMargins(0, (int)titleOffsetTop, 0, 0);
			titleImage.setLayoutParams(layoutParams);
		}

		private void loadFont() {
			// The typeface is stored in DisplayUtils and read back by every settings label and
			// checkbox.
			DisplayUtils.setTypeface(Typeface.createFromAsset(getAssets(), "mtbold.ttf"));
		}

		private void setupRateAnimation() {
			AnimationDrawable oldAnimation = null;
			// Only the first call looks up the button and sizes the rate layout: the height is 37%
			// of the shorter side (1080 gives 399) and the width comes from the first frame's
			// aspect ratio. Later calls, made after a language change, only swap the animation.
			if(rateButton == null){ 
				rateButton = findViewById(R.id.splash_rate_button);
				final View rateLayout = findViewById(R.id.splash_rate_layout);
				
				final int minDimension = DisplayUtils.shorterSide;
				final int height = (int) (minDimension * 0.37);
				int width = DisplayUtils.scaledWidthFromResource(getResources(), height, R.drawable.rate_us_0);
				FrameLayout.LayoutParams rateLayoutParams = new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM | Gravity.START);
				
				rateLayout.setLayoutParams(rateLayoutParams);
				
			}  else {
				oldAnimation = (AnimationDrawable)rateButton.getBackground();
			}
			
			AnimationDrawable animationDrawable = createRateAnimation();
			DisplayUtils.setBackgroundDrawable(rateButton, animationDrawable);
			
			// The old frames are recycled only after the new drawable is in place, so the button
			// never draws a recycled bitmap. Only a replaced animation is started here; on the
			// first call the new one is not started.
			recycleFrames(oldAnimation);
			
			if(oldAnimation != null)
				animationDrawable.start();
		}
		

		private void setupPlayButton() {
			Resources resources = getResources();
			// Sizes are fractions of the shorter side. For 1080: button and background are 518 px
			// squares, the button is moved down 82 px and right 12 px, and the background down 75
			// px. The local leftMargin hides the field of the same name.
			final int kShortSide = DisplayUtils.shorterSide;
			
			final int kBackgroundVerticalOffset = (int) (kShortSide * 0.07);
			int kPlayButtonWidth = (int) (kShortSide * 0.48);
			
			int playButtonVerticalOffset = (int) (kShortSide * 0.076);

			playAnimation = createPlayAnimation();
			
			playButton = findViewById(R.id.splash_play_button);
			DisplayUtils.setBackgroundDrawable(playButton, playAnimation);
			
			FrameLayout.LayoutParams playLayoutParams = new FrameLayout.LayoutParams(kPlayButtonWidth, kPlayButtonWidth, Gravity.CENTER);
			int leftMargin = (int) (kShortSide * 0.012);
			playLayoutParams.setMargins(leftMargin, playButtonVerticalOffset, 0, 0);
			playButton.setLayoutParams(playLayoutParams);
			
			playButtonBackground = findViewById(R.id.splash_play_button_bg);			
			FrameLayout.LayoutParams bgLayoutParams = new FrameLayout.LayoutParams(kPlayButtonWidth, kPlayButtonWidth, Gravity.CENTER);
			bgLayoutParams.setMargins(0, kBackgroundVerticalOffset, 0, 0);
			playButtonBackground.setLayoutParams(bgLayoutParams);
			
			int bgImageId = R.drawable.playicon_0_256x256;
			BitmapDrawable bgDrawable = DisplayUtils.loadScaledBitmap(resources, bgImageId);

			DisplayUtils.setBackgroundDrawable(playButtonBackground, bgDrawable);
		
			clickSound = MediaPlayer.create(this, R.raw.buttonclick);
			PressHighlightTouchListener listener = new PressHighlightTouchListener() {

				private void launchMenu() {
					// Opens the menu through an implicit action string, then finishes this
					// activity so it is not kept. Finishing makes onPause take the long music
					// fade.
					Intent intent = new Intent("com.calnedor.peekaboo.MenuView");
					startActivity(intent);
					finish();
				}

				@Override
				public void onTapAction(View buttonView) {
					touchDispatcher.swapEnabled(false);
					clickSound.start();

					launchMenu();
				}
				
			};
			// The button is registered as not touchable, and the fade-in end switches it on.
			playButton.setOnTouchListener(listener);
			touchDispatcher.addView(playButton, false);
			
			// AnimationDrawable.start does not run before the view is attached to a window, so the
			// start is posted until after layout. It is skipped if the activity is already
			// finishing.
			playButton.post(new Runnable() {
				public void run() {
					if(!isFinishing())
						playAnimation.start();
				}
			});
		}

		private void startIntroAnimation() {
			// Alpha is set to 0 first so the controls are hidden during the start delay. Each
			// animator's values 0, 0, 1 keep alpha at 0 for the first half of its progress and
			// then raise it. With a delay of 2900 and a duration of 1000, the controls are fully
			// shown after about 3900 ms. The background only rises to 0.65.
			playButton.setAlpha(0f);
			playButtonBackground.setAlpha(0f);
			rateButton.setAlpha(0f);
			settingsButton.setAlpha(0f);
			AnimatorSet fadeIn = new AnimatorSet();
			fadeIn.play(ObjectAnimator.ofFloat(playButton, "alpha", 0f, 0f, 1f))
					.with(ObjectAnimator.ofFloat(playButtonBackground, "alpha", 0f, 0f, 0.65f))
					.with(ObjectAnimator.ofFloat(rateButton, "alpha", 0f, 0f, 1f))
					.with(ObjectAnimator.ofFloat(settingsButton, "alpha", 0f, 0f, 1f));
			if(promotionImage != null) {
				promotionImage.setAlpha(0f);
				// Added with play() alone, so it starts with the set like the others and also
				// takes the set's delay and duration.
				fadeIn.play(ObjectAnimator.ofFloat(promotionImage, "alpha", 0f, 0f, 1f));
			}
			fadeIn.setStartDelay(2900);
			fadeIn.setDuration(1000);
			// The buttons only respond to touches once they are faded in
			fadeIn.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					touchDispatcher.setTouchable(rateButton, true);
					if(promotionImage != null)
						touchDispatcher.setTouchable(promotionImage, true);
					touchDispatcher.setTouchable(playButton, true);
					touchDispatcher.setTouchable(settingsButton, true);
				}
			});
			fadeIn.start();
		}
		
		@TargetApi(Build.VERSION_CODES.KITKAT)
		private void startWakeTimer() {
			if (uiHandler == null)
				uiHandler = new Handler();
			
			immersiveRunnable = new Runnable () {

				@Override
				public void run() {
					
					DisplayUtils.hideSystemUi(getWindow());
				}
				
			};
			wakeTimer = new Timer();
			TimerTask timerTask = new TimerTask() {
				
				@Override
				public void run() {
					uiHandler.removeCallbacks(immersiveRunnable);
					uiHandler.postDelayed(immersiveRunnable, 0);	
				}
			};
			wakeTimer.scheduleAtFixedRate(timerTask, 5000, 5000);
		}
		
		
		
		/**
		 * Runs after a language change, once applyLocale has updated the resources.
		 */
		private void refreshTexts() {
			refreshLabels();
			updateTitleImage();
		}
		
		private void updateTitleImage() {
			// The title is reloaded because its resource can depend on the locale. The old bitmap
			// is recycled only after the new drawable has been set.
			BitmapDrawable oldTitle = titleDrawable;
			titleDrawable = DisplayUtils.loadScaledBitmap(getResources(), R.drawable.iphone_start_text);
			DisplayUtils.setBackgroundDrawable(titleImage, titleDrawable);
			if(oldTitle != null) {
				Bitmap oldBitmap = oldTitle.getBitmap();
				if(oldBitmap != null && !oldBitmap.isRecycled()) {
					oldBitmap.recycle();
				}
			}
			
			// The rate animation is rebuilt for the same reason. The promotion is recreated
			// INVISIBLE because this runs while the settings panel is open; the close button makes
			// it visible again.
			setupRateAnimation();
			showPromotion(View.INVISIBLE);
		}

		/**
		 * Needs the settings panel to be built; it is reached only through a language button,
		 * which exists only inside that panel.
		 */
		private void refreshLabels() {
			languageLabel.setText(R.string.language);
			quizLabel.setText(R.string.quiz);
			categoriesLabel.setText(R.string.categories);
			CheckBox checkBox = settingsLayout.findViewById(R.id.farmCheck);
			checkBox.setText(R.string.the_farm);
			checkBox = settingsLayout.findViewById(R.id.forestCheck);
			checkBox.setText(R.string.the_forest);
			checkBox = settingsLayout.findViewById(R.id.savannahCheck);
			checkBox.setText(R.string.the_savannah);
			checkBox = settingsLayout.findViewById(R.id.garageCheck);
			checkBox.setText(R.string.the_garage);
			checkBox = settingsLayout.findViewById(R.id.musicSceneCheck);
			checkBox.setText(R.string.the_music_scene);
		}
		

		/**
		 * Finishes and drops both animators and resets the count, so a later initSplashAnimation
		 * starts them from scratch.
		 */
		private void releaseIntroAnimators() {
			if(introAnimator != null) {
				introAnimator.finish();
				introAnimator = null;
			}
			if(outroAnimator != null) {
				outroAnimator.finish();
				outroAnimator = null;
			}
			animationPlayCount = 0;
		}

		
		/**
		 * Created once. The height is the full shorter side and the width comes from the first
		 * frame's aspect. Both animators draw into this view and report to onFinished.
		 */
		private void initSplashAnimation() {
			if(splashAnimationView == null) {
				splashAnimationView = findViewById(R.id.splash_animation_view);
				int height = DisplayUtils.shorterSide;
				int width = DisplayUtils.scaledWidthFromResource(getResources(), height, R.drawable.start_animation0_0_hi);
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
				splashAnimationView.setLayoutParams(layoutParams);
			}

			if (introAnimator == null) {
				introAnimator = ViewUtils.create(0, splashAnimationView, this);
			}

			if (outroAnimator == null) {
				outroAnimator = ViewUtils.create(1, splashAnimationView, this);
			}
		
		}

		private TextView createQuizLabel() {
			// The label is 6% of the shorter side tall, and its text is 90% of that height in
			// pixels. For 1080: a margin of 21 and a height of 64, so topOffset grows by 85.
			int shortSide = DisplayUtils.shorterSide;
			double labelHeight = shortSide * 0.06d;
			int labelHeightInt = (int)labelHeight;
			int topMargin = (int)(shortSide * 0.02d);
			topOffset += topMargin;
			TextView quizLabel = new TextView(this);
			quizLabel.setText(R.string.quiz);
			quizLabel.setTextColor(Color.WHITE);
			quizLabel.setTypeface(DisplayUtils.getTypeface());
			quizLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelHeightInt * 0.9f);
			FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, labelHeightInt, Gravity.TOP | Gravity.START);
			labelParams.setMargins(leftMargin, topOffset, 0, 0);
			quizLabel.setLayoutParams(labelParams);
			topOffset += labelHeightInt;
			return quizLabel;
		}

		private AnimationDrawable createPlayAnimation(){
			Resources resources = getResources();
			// Two frames of 500 each, looping, give a cycle of 1000 ms.
			AnimationDrawable animationDrawable = new AnimationDrawable();
			
			BitmapDrawable frameBitmap0 = DisplayUtils.loadScaledBitmap(resources, R.drawable.playicon_1_256x256_green3);
			BitmapDrawable frameBitmap1 = DisplayUtils.loadScaledBitmap(resources, R.drawable.playicon_2_256x256_green3);
			
			animationDrawable.addFrame(frameBitmap0, 500);
			animationDrawable.addFrame(frameBitmap1, 500);
			
			animationDrawable.setOneShot(false);
			return animationDrawable;
		}
		
		private AnimationDrawable createRateAnimation(){
			Resources resources = getResources();
			// The same two drawables are reused across seven frames of a one-shot sequence lasting
			// 3000 × 3 + 1000 × 3 + 1000 = 13000 ms. The animation stops on the shown image.
			AnimationDrawable animationDrawable = new AnimationDrawable();
			
			BitmapDrawable shownImage = DisplayUtils.loadScaledBitmap(resources, R.drawable.rate_us_0);
			
			BitmapDrawable normalImage = DisplayUtils.loadScaledBitmap(resources, R.drawable.rate_us_1);
			
			animationDrawable.addFrame(shownImage, 3000);
			
			animationDrawable.addFrame(normalImage, 1000);
			animationDrawable.addFrame(shownImage, 3000);
			animationDrawable.addFrame(normalImage, 1000);
			animationDrawable.addFrame(shownImage, 3000);
			animationDrawable.addFrame(normalImage, 1000);
			animationDrawable.addFrame(shownImage, 1000);
			
			animationDrawable.setOneShot(true);
			return animationDrawable;
		}

		private TextView createCategoriesLabel() {

			// Like createQuizLabel but 5% tall; for 1080, a margin of 21 and a height of 54, so
			// topOffset grows by 75.
			int shortSide = DisplayUtils.shorterSide;
			double labelHeight = shortSide * 0.05d;
			int labelHeightInt = (int)labelHeight;
			
			int topMargin = (int) (shortSide * 0.02d);
			topOffset += topMargin;
			TextView categoriesLabel = new TextView(this);
			categoriesLabel.setText(R.string.categories);
			categoriesLabel.setTextColor(Color.WHITE);
			categoriesLabel.setTypeface(DisplayUtils.getTypeface());
			categoriesLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelHeightInt * 0.9f);
			FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, labelHeightInt, Gravity.TOP | Gravity.START);
			labelParams.setMargins(leftMargin, topOffset, 0, 0);
			categoriesLabel.setLayoutParams(labelParams);
			topOffset += labelHeightInt;
			return categoriesLabel;
		}

		private List<CheckBox> createCategoryCheckBoxes(FrameLayout layout) {
			// The boxes come from the inflated settings layout. Each tag holds the Category that
			// refreshCategoryChecks reads. List order is farm, forest, savannah, garage, music
			// scene. At a side of 1080, the text is 43.2 px and the row gap is 32 px.
			List<CheckBox> checkBoxes = new ArrayList<>();
			int shortSide = DisplayUtils.shorterSide;
			int rowSpacing = (int) (shortSide * 0.03d);
			float textSize = shortSide * 0.04f;
			int drawablePadding = (int) (shortSide * 0.02d);

			CheckBox farmCheck = layout.findViewById(R.id.farmCheck);
			farmCheck.setTag(Category.FARM);
			farmCheck.setCompoundDrawablePadding(drawablePadding);
			farmCheck.setText(R.string.the_farm);
			farmCheck.setTypeface(DisplayUtils.getTypeface());
			farmCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			checkBoxes.add(farmCheck);

			CheckBox forestCheck = layout.findViewById(R.id.forestCheck);
			forestCheck.setTag(Category.FOREST);
			forestCheck.setText(R.string.the_forest);
			forestCheck.setCompoundDrawablePadding(drawablePadding);
			forestCheck.setTypeface(DisplayUtils.getTypeface());
			forestCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			checkBoxes.add(forestCheck);

			CheckBox savannahCheck = layout.findViewById(R.id.savannahCheck);
			savannahCheck.setTag(Category.SAVANNA);
			savannahCheck.setText(R.string.the_savannah);
			savannahCheck.setCompoundDrawablePadding(drawablePadding);
			savannahCheck.setTypeface(DisplayUtils.getTypeface());
			savannahCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			checkBoxes.add(savannahCheck);

			// The second row gets some space above it
			CheckBox garageCheck = layout.findViewById(R.id.garageCheck);
			garageCheck.setTag(Category.GARAGE);
			garageCheck.setText(R.string.the_garage);
			garageCheck.setCompoundDrawablePadding(drawablePadding);
			garageCheck.setTypeface(DisplayUtils.getTypeface());
			garageCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			((TableRow.LayoutParams)garageCheck.getLayoutParams()).topMargin = rowSpacing;
			checkBoxes.add(garageCheck);

			CheckBox musicSceneCheck = layout.findViewById(R.id.musicSceneCheck);
			musicSceneCheck.setTag(Category.MUSIC_SCENE);
			musicSceneCheck.setText(R.string.the_music_scene);
			musicSceneCheck.setCompoundDrawablePadding(drawablePadding);
			musicSceneCheck.setTypeface(DisplayUtils.getTypeface());
			musicSceneCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			((TableRow.LayoutParams)musicSceneCheck.getLayoutParams()).topMargin = rowSpacing;
			checkBoxes.add(musicSceneCheck);

			// Taps toggle a box through performClick inside the dispatcher's touch handling. Each
			// box is registered as not touchable until the settings button turns it on.
			for (final CheckBox checkBox : checkBoxes) {
				checkBox.setOnTouchListener(new PressHighlightTouchListener() {

					@Override
					public void onTapAction(View buttonView) {
						checkBox.performClick();
					}
				});
				touchDispatcher.addView(checkBox, false);
			}
			return checkBoxes;
		}

		private List<RadioButton> createLanguageButtons(FrameLayout layout) {
			Resources resources = getResources();
			// The flags are laid out in two rows
			int buttonsPerRow = (int) Math.ceil(Language.values().length / 2d);
			int shortSide = DisplayUtils.shorterSide;
			int spacing = (int) (shortSide * 0.005d);
			topOffset += spacing;
			int rowStart = (int) (shortSide * 0.045d);
			int flagHeight = (int) (shortSide * 0.15d);
			// The flag height is 15% of the shorter side, and the width follows the English flag's
			// aspect ratio. step is the horizontal advance from one flag to the next.
			int flagWidth = DisplayUtils.scaledWidthFromResource(getResources(), flagHeight, R.drawable.flag_1_eng);
			int step = flagWidth + spacing;
			Language currentLanguage = DisplayUtils.getLanguage();
			languageButtons = new ArrayList<>();
			Language[] languages = Language.values();
			int left = rowStart;
			int index = 0;
			for (final Language language : languages) {
				final RadioButton languageButton = new RadioButton(this);
				languageButtons.add(languageButton);
				languageButton.setTag(language);
				languageButton.setButtonDrawable(Language.createFlagDrawable(resources, language, flagWidth, flagHeight));
				// Inserted at index 0, so each flag is drawn beneath the views already in the
				// panel.
				layout.addView(languageButton, 0);
				// At each multiple of buttonsPerRow, except 0, the row moves down by one flag
				// height plus spacing and starts again at rowStart.
				if (index > 0 && index % buttonsPerRow == 0) {
					topOffset += flagHeight + spacing;
					left = rowStart;
				}
				if (language == currentLanguage) {
					languageButton.setChecked(true);
					selectedLanguageButton = languageButton;
				}
				languageButton.setOnTouchListener(new TouchHoldListener() {

					@Override
					public void onClick(View view) {
						// The choice is saved and the locale reapplied only when some flag was
						// already selected. If none matched the current language at build time,
						// the first tap only checks the flag. Tapping the already selected flag
						// saves and reapplies the same language again.
						if (selectedLanguageButton != null) {
							selectedLanguageButton.setChecked(false);
							AppPrefs.setLanguage(SplashView.this, language);
							applyLocale(language);
							refreshTexts();
						}
						languageButton.setChecked(true);
						selectedLanguageButton = languageButton;
					}
				});
				touchDispatcher.addView(languageButton, false);
				FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(flagWidth, flagHeight, Gravity.TOP | Gravity.START);
				buttonParams.setMargins(left, topOffset, 0, 0);
				languageButton.setLayoutParams(buttonParams);
				left += step;
				index++;
			}
			// Adds the last row's height so the labels below start under the flags.
			topOffset += flagHeight;
			return languageButtons;
		}

		private FrameLayout getSettingsLayout() {
			// Built once. The stacking order set through topOffset is: language label, flags, quiz
			// label, categories label, then the checkbox table 3% lower. The panel is inflated
			// without attaching and added to the container last, so it sits above the existing
			// views. It is made GONE until the settings button shows it.
			if(settingsLayout == null) {
				int shortSide = DisplayUtils.shorterSide;
				
				ViewGroup container = (FrameLayout)findViewById(R.id.container);
				settingsLayout = (FrameLayout)LayoutInflater.from(this).inflate(R.layout.settings, container, false);
				settingsLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				
				BitmapDrawable backgroundDrawable = DisplayUtils.loadScaledBitmap(getResources(), R.drawable.iphone5_background_9_00_2);
				DisplayUtils.setBackgroundDrawable(settingsLayout, backgroundDrawable);
				
				settingsLayout.setVisibility(View.GONE);
				topOffset = (int) (shortSide * 0.03d);
				leftMargin = (int) (shortSide * 0.07d);
				
				int labelHeight = (int) (shortSide * 0.06d);
				
				languageLabel = new TextView(this);
				languageLabel.setText(R.string.language);
				languageLabel.setTextColor(Color.WHITE);
				languageLabel.setTypeface(DisplayUtils.getTypeface());
				languageLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelHeight * 0.9f);
				FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, labelHeight, Gravity.TOP | Gravity.START);
				labelParams.setMargins(leftMargin, topOffset, 0, 0);
				languageLabel.setLayoutParams(labelParams);
				topOffset += labelHeight;

				// The return value is not needed here because createLanguageButtons also fills the
				// languageButtons field.
				createLanguageButtons(settingsLayout);
				
				settingsLayout.addView(languageLabel);
				
				quizLabel = createQuizLabel();
				settingsLayout.addView(quizLabel);
				
				categoriesLabel = createCategoriesLabel();
				settingsLayout.addView(categoriesLabel);
				
				categoryCheckBoxes = createCategoryCheckBoxes(settingsLayout);

				topOffset += (int) (shortSide * 0.03d);// Adjust on the Y axis
				TableLayout tableLayout = settingsLayout.findViewById(R.id.settingsCatCheckBoxes);
				FrameLayout.LayoutParams checkLayout = (FrameLayout.LayoutParams)tableLayout.getLayoutParams();
				checkLayout.gravity = Gravity.TOP | Gravity.START;
				checkLayout.topMargin = topOffset;
				checkLayout.leftMargin = leftMargin;
				
				settingsCloseButton = createSettingsCloseButton();
				settingsLayout.addView(settingsCloseButton);
				
				container.addView(settingsLayout);
			}
			return settingsLayout;
		}

		/**
		 * A square 15% of the shorter side (162 px at 1080) in the top-end corner. Its tap
		 * reverses the settings button: it shows the promotion again, switches the main controls
		 * back on, switches the panel's controls off and hides the panel.
		 */
		private ImageButton createSettingsCloseButton() {
			
			int shortSide = DisplayUtils.shorterSide;
			int height = (int) (shortSide * 0.15d);
			
			int topMargin = (int) (shortSide * 0.036d);
			int rightMargin = (int) (shortSide * 0.03d);
			
			final ImageButton closeButton = new ImageButton(this);
			BitmapDrawable buttonBackground = DisplayUtils.loadScaledBitmap(getResources(), R.drawable.settings_close_button_60x60);
			DisplayUtils.setBackgroundDrawable(closeButton, buttonBackground);
			closeButton.setImageResource(0);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(height, height, Gravity.TOP | Gravity.END);
			params.setMargins(0, topMargin, rightMargin, 0);
			closeButton.setLayoutParams(params);
			
			closeButton.setOnTouchListener(new PressHighlightTouchListener(true) {

				@Override
				public void onTapAction(View buttonView) {
					if(promotionImage != null)
					{
						promotionImage.setVisibility(View.VISIBLE);
						touchDispatcher.setTouchable(promotionImage, true);
						DisplayUtils.clearTint(promotionImage);
					}
					touchDispatcher.setTouchable(closeButton, false);
					if(rateButton != null)
					{
						touchDispatcher.setTouchable(rateButton, true);
						DisplayUtils.clearTint(rateButton);
					}
					touchDispatcher.setTouchable(SplashView.this.playButton, true);
					DisplayUtils.clearTint(playButton);
					for (CheckBox categoryCheckBox : categoryCheckBoxes) {
						touchDispatcher.setTouchable(categoryCheckBox, false);
					}
					for (RadioButton languageButton : languageButtons) {
						touchDispatcher.setTouchable(languageButton, false);
					}
					touchDispatcher.setTouchable(settingsButton, true);
					settingsLayout.setVisibility(View.GONE);
				}
			});
			touchDispatcher.addView(closeButton, false);
			
			return closeButton;
		}

		/**
		 * A square 15% of the shorter side in the top-end corner. It is registered as not
		 * touchable until the fade-in ends.
		 */
		private ImageButton createSettingsButton() {
			ImageButton settingsButton = new ImageButton(this);
			
			int shortSide = DisplayUtils.shorterSide;
			int width = (int) (shortSide * .15);
			
			int topMargin = (int) (shortSide * 0.03);
			int rightMargin = (int) (shortSide * 0.03);
			
			ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams
					(width, width, Gravity.TOP | Gravity.END);
			
			params.setMargins(0, topMargin, rightMargin, 0);
			settingsButton.setLayoutParams(params);
			BitmapDrawable settingsDrawable = DisplayUtils.loadScaledBitmap(getResources(), R.drawable.settings_symbol);
			DisplayUtils.setBackgroundDrawable(settingsButton, settingsDrawable);
			settingsButton.setImageResource(0);
			final ImageButton button  = settingsButton;
			settingsButton.setOnTouchListener(new PressHighlightTouchListener(true){

				@Override
				public void onTapAction(View buttonView) {
					// Must come first, because categoryCheckBoxes, languageButtons and
					// settingsCloseButton are created there on the first tap.
					getSettingsLayout();
					if(promotionImage != null)
					{
						promotionImage.setVisibility(View.INVISIBLE);
						touchDispatcher.setTouchable(promotionImage, false);
					}
					if(rateButton != null)
					{
						touchDispatcher.setTouchable(rateButton, false);
					}
					touchDispatcher.setTouchable(playButton, false);
					touchDispatcher.setTouchable(button, false);
					touchDispatcher.setTouchable(settingsCloseButton, true);
					for (CheckBox categoryCheckBox : categoryCheckBoxes) {
						touchDispatcher.setTouchable(categoryCheckBox, true);
					}
					for (RadioButton languageButton : languageButtons) {
						touchDispatcher.setTouchable(languageButton, true);
					}
					refreshCategoryChecks();
					settingsLayout.setVisibility(View.VISIBLE);
				}
			});
			touchDispatcher.addView(settingsButton, false);
			return settingsButton;
		}

		private void setupPromotion(final ImageView newPromotion) {
			// Tapping the icon switches off the main controls and builds a fresh overlay from the
			// current promotion. The overlay's buttons are registered as touchable immediately.
			newPromotion.setOnTouchListener(new PressHighlightTouchListener(true) {

				@Override
				public void onTapAction(View buttonView) {
					if (newPromotion != null)
						touchDispatcher.setTouchable(newPromotion, false);
					if (rateButton != null)
						touchDispatcher.setTouchable(rateButton, false);
					if (settingsButton != null)
						touchDispatcher.setTouchable(settingsButton, false);
					touchDispatcher.setTouchable(playButton, false);
					// Any earlier overlay is recycled and its buttons are removed from the dispatcher
					// before a new one is built, so the dispatcher keeps no views from a discarded
					// layout.
					if (promotionLayout != null) {
						promotionLayout.recycleImages();
						rootLayout.removeView(promotionLayout);
						ImageButton icon = (ImageButton) promotionLayout
								.findViewById(R.id.promotion_promotion_icon_1);
						touchDispatcher.removeView(icon);
						icon = (ImageButton) promotionLayout
								.findViewById(R.id.promotion_promotion_icon_2);
						touchDispatcher.removeView(icon);
						icon = (ImageButton) promotionLayout
								.findViewById(R.id.promotion_promotion_icon_3);
						touchDispatcher.removeView(icon);
						ImageButton oldCloseButton = (ImageButton) promotionLayout
								.findViewById(R.id.promotion_close_button);
						touchDispatcher.removeView(oldCloseButton);
					}
					
					// Built from the promotion last chosen by showPromotion.
					promotionLayout = PromotionHelper.createPromotionView(
							SplashView.this, rootLayout, promotion);

					final ImageButton icon1 = (ImageButton) promotionLayout
							.findViewById(R.id.promotion_promotion_icon_1);
					PressHighlightTouchListener listener = new PressHighlightTouchListener(
							true) {

						@Override
						public void onTapAction(View buttonView) {
							promotionIconClicked(icon1);
						}
					};
					listener.setDelayEnabled(false);
					icon1.setOnTouchListener(listener);
					touchDispatcher.addView(icon1, true);

					final ImageButton icon2 = (ImageButton) promotionLayout
							.findViewById(R.id.promotion_promotion_icon_2);
					listener = new PressHighlightTouchListener(true) {

						@Override
						public void onTapAction(View buttonView) {
							promotionIconClicked(icon2);
						}
					};
					listener.setDelayEnabled(false);
					icon2.setOnTouchListener(listener);
					touchDispatcher.addView(icon2, true);

					final ImageButton icon3 = (ImageButton) promotionLayout
							.findViewById(R.id.promotion_promotion_icon_3);
					listener = new PressHighlightTouchListener(true) {

						@Override
						public void onTapAction(View buttonView) {
							promotionIconClicked(icon3);
						}
					};
					listener.setDelayEnabled(false);
					icon3.setOnTouchListener(listener);
					touchDispatcher.addView(icon3, true);

					final ImageButton closeButton = (ImageButton) promotionLayout
							.findViewById(R.id.promotion_close_button);
					listener = new PressHighlightTouchListener(true) {

						@Override
						public void onTapAction(View buttonView) {
							// The icons are switched off here, and hidePromotion then switches the
							// main controls back on and hides the overlay.
							touchDispatcher.setTouchable(icon1, false);
							touchDispatcher.setTouchable(icon2, false);
							touchDispatcher.setTouchable(icon3, false);
							hidePromotion(closeButton);
						}
					};
					listener.setDelayEnabled(false);
					closeButton.setOnTouchListener(listener);
					touchDispatcher.addView(closeButton, true);

					rootLayout.addView(promotionLayout);
					promotionLayout.setVisibility(View.VISIBLE);
				}
			});
			// Registered as not touchable. The fade-in end, the settings close button and
			// hidePromotion switch it on.
			touchDispatcher.addView(newPromotion, false);
		}

		/**
		 * Locks the activity to the landscape variant matching the current rotation so it does not
		 * turn afterwards. The choice is also stored in DisplayUtils.screenOrientation.
		 */
		private void updateOrientation() {
			int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		
			int orientation;
			if(DisplayUtils.isReversedRotation(rotation))
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			else
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				
			DisplayUtils.screenOrientation = orientation;			
			setRequestedOrientation( orientation );	
		}

		private void showPromotion(int visibility) { 
			// Does nothing when no promotion should be shown, which leaves any current icon in
			// place. Otherwise it picks a new Promotion and replaces the old icon: the old one is
			// removed and recycled before the new one is added and wired. The new icon is added as
			// the last child of rootLayout. visibility is VISIBLE at startup and INVISIBLE when
			// called with the settings panel open.
			if(PromotionHelper.shouldShowPromotion(this)) {
				promotion = PromotionHelper.Promotion.create();
				ImageView newPromotion = PromotionHelper.createAppIconView(this, promotion);
				ImageView oldPromotion = promotionImage;
				if(oldPromotion != null)
				{
					promotionImage = null;
					rootLayout.removeView(oldPromotion);
					DisplayUtils.recycleView(oldPromotion);
				}
				promotionImage = newPromotion;
				newPromotion.setVisibility(visibility);
				rootLayout.addView(promotionImage);
				setupPromotion(promotionImage);
			}
		}
		
}
