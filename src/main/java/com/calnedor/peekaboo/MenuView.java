/*
 * A landscape category menu: a grid of image buttons, one per Category, plus a purchase dialog
 * that unlocks every category. Buttons for categories missing from AppPrefs.getUnlockedProducts
 * get a lock icon and a darker touch listener, and tapping them opens the dialog. Other buttons
 * launch the category's activity or the quiz. All touches pass through touchLayout and its
 * TouchDispatcher, which decides which views may be touched. onReady, the LifecycleListener
 * callback, sets up music, locale, orientation and billing. BillingHelper reports purchases back
 * through PurchaseListener, whose work is posted to uiHandler.
 */
package com.calnedor.peekaboo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnedor.peekaboo.ActivityStateTracker.LifecycleEvent;
import com.calnedor.peekaboo.ActivityStateTracker.LifecycleListener;
import com.calnedor.peekaboo.BillingHelper.BillingListener;
import com.calnedor.peekaboo.GlobalTouchController.TouchDispatcher;

import app.animation.Category;
import app.animation.IdleTimer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class MenuView extends Activity implements LifecycleListener {
	/**
	 * Holds the menu only through a WeakReference, so a billing callback arriving after the
	 * activity is collected just logs instead of touching its views.
	 */
	private static class PurchaseListener extends BillingListener {

		
		private WeakReference< MenuView > viewRef;
		public PurchaseListener (MenuView v) {
			super();
			this.viewRef = new WeakReference< MenuView > (v);
		}
		
		@Override
		public void onPurchased () {
			MenuView v = viewRef.get();
			if (v != null) {
				Log.d("pu","will enable purchased");
				v.enablePurchased();
			}
			else {
				Log.d("pu","can't do purchase wholepiece is null");
			}
		}
		
		@Override
		public void onRevoked () {
			MenuView v = viewRef.get();
			Log.d("purchase","in revoke in m");
			if (v != null) {
				Log.d("purchase","doing revoke in m");
				v.disablePurchased();
			}
		}
		
	}
	
	private ActivityStateTracker tracker;
	
	private ImageButton purchaseYesButton, purchaseNoButton;
	private LinearLayout purchaseBox;
	private ImageView purchaseHeader;
	private Timer timer;
	private Handler uiHandler;
	private Runnable immersiveRunnable;
	private Handler handler;

	private TouchDispatcher touchDispatcher;
	private AtomicBoolean inputEnabled, clickAllowed;
	private SoundPool soundPool;
	private int soundId;
	private FrameLayout purchaseDialog;
	private List< ImageButton> buttons;
	private List< FrameLayout> buttonLayouts;
	private List< BitmapDrawable> buttonDrawables;
	private GlobalTouchController touchLayout;
	
	private MediaPlayer musicPlayer;
	private float volume;
	private int selectionVolumePercent;
	private IdleTimer idleTimer;
	private boolean purchasing;
	
	private Map< Category, ImageView > lockIcons;
	
	private  BitmapDrawable lockDrawable;
	
	/**
	 * Marked for Gingerbread, which added the reverse landscape value that PreSplashView may
	 * choose.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void lockOrientation () {
		// DisplayUtils.screenOrientation is the landscape variant chosen in PreSplashView.applyOrientation,
		// so every screen keeps the same rotation.
		this.setRequestedOrientation(DisplayUtils.screenOrientation);
	}
	
	private void startBackgroundMusic () {
		// The null check keeps a second player from starting when onReady runs again. onPause
		// nulls the field, so the next onReady creates a fresh looping player.
		if (musicPlayer == null) {
			musicPlayer = MediaPlayer.create(this, R.raw.scrollworld_background_music1);
			
			musicPlayer.setVolume(volume, volume);
			musicPlayer.setLooping(true);
			musicPlayer.start();
		}
	}
	
	/**
	 * Lays out three equal buttons per row, sized from the shorter screen side. The width keeps
	 * the FARM icon's aspect ratio, and ySpace assumes two rows. Example: with a shorter side of
	 * 720 and a longer side of 1280 (not wide), height is 252. If width comes out at 300, xSpace
	 * is 380, leftMargin 103, xGutter 87, ySpace 216 and yGutter 65. Row one then sits at top 65
	 * and row two at 65+252+87=404.
	 */
	private void buildCategoryButtons () {
		ViewGroup container = (FrameLayout) this.findViewById(R.id.container);
		buttons = new ArrayList< ImageButton >();
		buttonLayouts = new ArrayList< FrameLayout > ();
		buttonDrawables = new ArrayList< BitmapDrawable > ();
		lockIcons = new HashMap<> ();
		int columns = 3;
		
		int width;
		int height;
		if (DisplayUtils.isWideScreen()) {
			height = (int)(DisplayUtils.shorterSide * 0.4);
		}
		else {
			height = (int)(DisplayUtils.shorterSide * 0.35);
		}
		width = DisplayUtils.scaledWidthFromResource(this.getResources(), height, Category.FARM.iconRes);
		int xSpace = DisplayUtils.longerSide - (width * columns);
		int ySpace = DisplayUtils.shorterSide  - (height * 2);
		// Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
		int leftMargin = (int) (0.5 + (xSpace * 0.27));
		int xGutter = (int) (0.5 + (xSpace * 0.23));
		int yGutter = (int) (0.5 + ((ySpace - xGutter * 1) / 2.0));
		int top = yGutter;
		int left = leftMargin;
		int count = 0;
		int xTotal;
		
		xTotal = xGutter + width;
		for (Category category : Category.values()) {
			
			// three buttons per row
			if (count > 0 && count % columns == 0)
			{
				// The vertical gap between rows reuses xGutter, so rows are spaced like columns.
				top += height + xGutter;
				left = leftMargin;
			}
			
			FrameLayout frame = new FrameLayout(this);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams (
					width, 
					height ,
					Gravity.TOP | Gravity.START);
			layoutParams.setMargins(left, top, 0, 0);
			frame.setLayoutParams(layoutParams);
			BitmapDrawable iconDrawable = DisplayUtils.loadScaledBitmap(getResources(), category.iconRes);
			final ImageButton btn = new ImageButton(this);
			DisplayUtils.setBackgroundDrawable(
					btn, iconDrawable);
			btn.setAdjustViewBounds(true);
			btn.setTag(category);
			btn.setLayoutParams (
					new FrameLayout.LayoutParams (
							width, height , 
							Gravity.TOP | Gravity.START));
			
			left += xTotal;
			++count;
			
			
			
			// buttons, buttonLayouts and buttonDrawables are appended together, so index i refers
			// to the same category in each. updateButtons relies on this pairing.
			this.buttonLayouts.add(frame);
			this.buttons.add(btn);
			buttonDrawables.add(iconDrawable);
			frame.addView(btn);
			container.addView(frame);
			// touchDispatcher must already exist here, which is why onCreate creates it before
			// buildCategoryButtons.
			this.touchDispatcher.addView(btn, true);
		}
		// Picks each button's lock icon and touch listener from the current unlock set.
		this.updateButtons(this.buttons);
	}
	
	private PressHighlightTouchListener createButtonTouchListener (
			final ImageButton button) {
		// The listener reads the category from the button tag at tap time, so it always sees the
		// current unlock set.
		return new PressHighlightTouchListener () {
			
			@Override
			public void onTapAction (View view) {
				
				if (button.getTag() == null || 
						!(button.getTag() instanceof Category)) {
					return;
				}
				DisplayUtils.playSound(soundPool, soundId);
				Set< Category> unlockedProducts = 
						AppPrefs.getUnlockedProducts(MenuView.this);
				Category cat = (Category) button.getTag();
				if (cat.showsAnswer) {
					// getAndSet(false) lets only the first tap navigate. Later taps see false and
					// do nothing while the activity finishes.
					if (clickAllowed.getAndSet(false)) {
						openQuizView ();
					}
					return;
				}
				
				if (unlockedProducts.contains(cat)) {
					if (clickAllowed.getAndSet(false)) {
						launchCategory (cat);
					}
				}
				else {
					// A locked category only opens the dialog and leaves clickAllowed untouched,
					// so the user can still pick another category afterwards.
					showPurchaseDialog();
				}
			}
		};
	}
	
	/**
	 * May be called from any billing thread. Posting to uiHandler, created on the main thread in
	 * onCreate, keeps view changes on the UI thread.
	 */
	private void enablePurchased () {
		this.uiHandler.post(new Runnable () {
			public void run () {
				MenuView.this.purchasing = false;
				// The guard stops repeated purchase callbacks from overwriting the stored purchase
				// date.
				if (!AppPrefs.isPurchased(MenuView.this)) {
					AppPrefs.setPurchased(MenuView.this, true, new Date());
					AppPrefs.unlockAllProducts(MenuView.this);
				}
				MenuView.this.updateButtons(MenuView.this.buttons);
				refreshLocks ();
			}
		});
		
	}
	
	protected void disablePurchased () {
		this.uiHandler.post(new Runnable () {
			public void run () {
				MenuView.this.purchasing = false;
				AppPrefs.setPurchased(MenuView.this, false, new Date());
				// The unlock set is not changed here. Buttons are redrawn from whatever AppPrefs
				// now reports.
				MenuView.this.updateButtons(MenuView.this.buttons);
				refreshLocks ();
			}
		});
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void startImmersiveTimer () {
		if (handler == null) {
			handler = new Handler();
		}
		
		immersiveRunnable = new Runnable () {
			@Override
			public void run() {
				DisplayUtils.hideSystemUi(getWindow());
			}
		};
		timer = new Timer();
		TimerTask task = new TimerTask () {

			@Override
			public void run() {
				// Removing the pending runnable first keeps at most one hide queued, even if the
				// UI thread lags behind the 5000 ms ticks.
				handler.removeCallbacks (immersiveRunnable);
				handler.postDelayed(immersiveRunnable, 0);
			}
			
		};
		timer.scheduleAtFixedRate(task, 5000, 5000);
	}
	
	/**
	 * Cancelling the Timer stops further ticks. A runnable already posted to handler can still run
	 * once.
	 */
	private void stopImmersiveTimer () {
		if (timer != null) {
			timer.cancel();
			this.timer = null;
			this.immersiveRunnable = null;
		}
	}
	
	/**
	 * Inflated once and reused. Every size is a share of dialogHeight. Example: with a shorter
	 * side of 720, dialogHeight is 576, header 144, price row 69, spacer 11, yes/no buttons 224
	 * tall, and the no button's right margin 115. Widths follow each drawable's aspect ratio.
	 */
	private void createPurchaseDialog () {
		if (this.purchaseDialog == null) {
			ViewGroup container = (FrameLayout) this.findViewById(R.id.container);
			this.purchaseDialog = (FrameLayout) LayoutInflater.from(
					this).inflate(R.layout.purchase_view, container, false);
			
			int sizeMultiple = (int)(0.8 * DisplayUtils.shorterSide);
			int dialogWidth = DisplayUtils.scaledWidthFromResource(
					getResources(), sizeMultiple, R.drawable.popup_new_background_897x577);
			int dialogHeight = sizeMultiple;
			int headerHeight = (int)( 0.25 * dialogHeight);
			int headerWidth = DisplayUtils.scaledWidthFromResource(
					this.getResources(), headerHeight, 
					R.drawable.unlock_headline_839x154);
			int priceHeight = (int)( 0.12 * dialogHeight);
			int spacer = (int) (0.02 * dialogHeight);
			int yesNoHeight = (int)(0.39 * dialogHeight);
			int yesNoWidth = 
					DisplayUtils.scaledWidthFromResource(
					this.getResources(), yesNoHeight, 
					R.drawable.unlock_no_175x224);
			
			
			
			purchaseBox =
					purchaseDialog.findViewById(R.id.purchase_main_box);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					dialogWidth, 
					dialogHeight, 
					Gravity.CENTER);
			
			purchaseBox.setLayoutParams(layoutParams);
			BitmapDrawable mainBox = DisplayUtils.loadScaledBitmap(this.getResources(), 
					R.drawable.popup_new_background_897x577);
			DisplayUtils.setBackgroundDrawable(purchaseBox, mainBox);
			
			
			purchaseHeader = purchaseDialog.findViewById(R.id.purchase_text_header);
			LinearLayout.LayoutParams headerLayout = new LinearLayout.LayoutParams(
					headerWidth, 
					headerHeight
					);
			headerLayout.gravity = Gravity.CENTER_HORIZONTAL;
			// The header gets top and bottom margins of 9.5% and 3% of the dialog height, 54 and
			// 17 px in the 720 example.
			headerLayout.setMargins(0, (int)(0.095*dialogHeight), 0, (int)(0.03*dialogHeight));
			purchaseHeader.setLayoutParams(headerLayout);
			
			
			DisplayUtils.setBackgroundDrawable(purchaseHeader, 
					DisplayUtils.loadScaledBitmap(this.getResources(), R.drawable.unlock_headline_839x154));
			
			TextView priceText =
					purchaseDialog.findViewById(R.id.purchase_price_text);
			// Text size is given in raw pixels at 70% of the row height, so it scales with the
			// screen and not with the density setting.
			priceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, priceHeight * 0.7f);
			priceText.setTypeface(DisplayUtils.getTypeface());
			LinearLayout.LayoutParams priceLayout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					priceHeight);
			priceLayout.gravity = Gravity.CENTER_HORIZONTAL;
			priceText.setLayoutParams(priceLayout);
			
			View buttonParent = 		
					this.purchaseDialog.findViewById(R.id.purchase_button_parent);
			LinearLayout.LayoutParams buttonParentLayout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonParentLayout.gravity = Gravity.CENTER_HORIZONTAL;
			buttonParentLayout.setMargins(0, spacer, 0, 0);
			
			buttonParent.setLayoutParams(buttonParentLayout) ;
			
			purchaseNoButton =
					this.purchaseDialog.findViewById(R.id.purchase_no_button);
			DisplayUtils.setBackgroundDrawable(purchaseNoButton, 
					DisplayUtils.loadScaledBitmap(this.getResources(), R.drawable.unlock_no_175x224));
			ViewGroup.MarginLayoutParams noButtonLayout = new LinearLayout.LayoutParams(
					yesNoWidth, 
					yesNoHeight
					); 
			int rightMargin = (int)(dialogHeight * 0.2);
			noButtonLayout.setMargins(0, 0, rightMargin, 0);
			purchaseNoButton.setLayoutParams(noButtonLayout);
			purchaseYesButton =
					this.purchaseDialog.findViewById(R.id.purchase_yes_button);
			DisplayUtils.setBackgroundDrawable(purchaseYesButton, 
					DisplayUtils.loadScaledBitmap(this.getResources(), R.drawable.unlock_yes_175x224));
			LinearLayout.LayoutParams yesButtonLayout = new LinearLayout.LayoutParams(
					yesNoWidth, 
					yesNoHeight
					); 
			purchaseYesButton.setLayoutParams (yesButtonLayout);
			// Both dialog buttons are registered with the dispatcher the same way, so
			// setPurchaseButtonsEnabled can switch their touchability.
			container.addView(purchaseDialog);
			
			this.touchDispatcher.addView(purchaseNoButton, false);
			this.touchDispatcher.addView(purchaseYesButton, false);
		}
		
	}

	/**
	 * Only the category buttons are switched, through the dispatcher and not through
	 * View.setEnabled.
	 */
	private void setButtonsEnabled (boolean enabled) {
		for (View button : this.buttons) {
			this.touchDispatcher.setTouchable(button, enabled);
		}
		
	}
	
	private void setPurchaseButtonsEnabled (boolean enabled) {
		this.touchDispatcher.setTouchable(this.purchaseNoButton, enabled);
		this.touchDispatcher.setTouchable(this.purchaseYesButton, enabled);
		
	}
	
	private void showPurchaseDialog () {
		
		// Without an initialized BillingHelper the tap is ignored silently, and no dialog or price
		// appears.
		if (! BillingHelper.isInitialized()){
			Log.d("purchase","showPurchaseDialog: Not initiated. Will return");
			return;
		}
		Log.d("purchase","will show purchase dialog");
		
		createPurchaseDialog ();
		String price = BillingHelper.getPrice();
		// A null or empty price leaves the text view's existing content in place.
		if (price != null && price.length() > 0) {
			TextView priceText =
					this.purchaseDialog.findViewById(R.id.purchase_price_text);
			priceText.setText(price);
		}
		// Swaps touchability so that only the dialog buttons react while it is visible.
		// onBuyNoClick reverses this.
		setPurchaseButtonsEnabled(true);
		this.setButtonsEnabled(false);
		this.purchaseDialog.setVisibility(View.VISIBLE);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called first, before any views or listeners are set up.
		DisplayUtils.killProcessIfAllowed();
		
		idleTimer = new IdleTimer ();
		this.setContentView(R.layout.menu_view);
		this.tracker = new ActivityStateTracker (this);
		this.selectionVolumePercent = this.getResources().getInteger(R.integer.selection_bg_volume);
		// Converts the resource's integer percentage to MediaPlayer's 0 to 1 range, so 40 becomes
		// 0.4f.
		this.volume = this.selectionVolumePercent / 100.0f;
		this.inputEnabled = new AtomicBoolean (true);
		this.clickAllowed = new AtomicBoolean (true);

		this.touchLayout = this.findViewById(R.id.container);
		this.touchDispatcher = new TouchDispatcher ();
		
		DisplayUtils.setBackgroundDrawable(this.touchLayout, 
				DisplayUtils.loadScaledBitmap(this.getResources(), R.drawable.iphone5_menu_background));
		
		this.startImmersiveTimer();
		this.buildCategoryButtons();
		// Created after the buttons exist, but it is read only when a button is tapped.
		soundPool = DisplayUtils.createSoundPool(1);
		
		soundId = soundPool.load(this, R.raw.buttonclick, 1);
		
		uiHandler = new Handler ();
		this.purchasing = false;
		// Set last, so the dispatcher already knows every category button before touches arrive.
		this.touchLayout.setTouchController(this.touchDispatcher);
	}
	
	/**
	 * The target activity is chosen by the action string in cat.activityName. The category name
	 * travels under Category.getPreferenceKey(). finish() removes the menu from the back stack.
	 */
	private void launchCategory(Category cat) {
		Intent intent = new Intent (cat.activityName);
		Bundle bundle = new Bundle ();
		bundle.putString(Category.getPreferenceKey (), cat.toString());
		intent.putExtras(bundle);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        this.finish();
		
	}
	/**
	 * Sends every touch to touchLayout, so its TouchDispatcher decides routing for the whole
	 * window.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return this.touchLayout.dispatchTouchEvent(ev);
	}
	
	/**
	 * Only re-tints buttons: locked categories get the same shade highlightButton uses when
	 * released, and the rest get 0. Lock icons and listeners are left as they are, which
	 * updateButtons handles.
	 */
	private void refreshLocks () {
		Set< Category> unlockedProducts = 
				AppPrefs.getUnlockedProducts(this);
		int size = this.buttons.size();
		for (int i = 0; i < size; ++i) {
			Category cat = (Category) this.buttons.get(i).getTag();
			// Categories with showsAnswer are never shown as locked, whatever the unlock set says.
			if (!cat.showsAnswer && !unlockedProducts.contains(cat)) {
				 PressHighlightTouchListener.tintViewIfNotNull(buttons.get(i),
						 0x42000000);
			}
			else {
				 PressHighlightTouchListener.tintViewIfNotNull(buttons.get(i),
						 0);
			}
		}
	}
	
	/**
	 * Uses this.buttonLayouts with the same index, so the list passed in must be this.buttons or
	 * match it in order.
	 */
	private void updateButtons (List< ImageButton > buttons) {
		Set< Category> unlockedProducts = 
				AppPrefs.getUnlockedProducts(this);
		int size = buttons.size();
		for (int i = 0; i < size; ++i) {
			Category cat = (Category) buttons.get(i).getTag();
			if (!cat.showsAnswer && !unlockedProducts.contains(cat)) {
				this.showLock(this.buttonLayouts.get(i), cat);
				this.highlightButton(buttons.get(i));
			}
			else {
				this.hideLock (cat);
				this.resetButtonTouch(buttons.get(i));
			}
		}
		
	}

	private void resetButtonTouch(ImageButton imageButton) {
		imageButton.setOnTouchListener(this.createButtonTouchListener(imageButton));
		
	}

	/**
	 * Locked buttons keep the normal tap behaviour but use darker released and pressed colours.
	 */
	private void highlightButton(ImageButton imageButton) {
		PressHighlightTouchListener listener =
				this.createButtonTouchListener(imageButton);
		listener.setReleasedColor(0x42000000);
		listener.setPressedColor(0x99000000);
		imageButton.setOnTouchListener(listener);
	}

	private void hideLock(Category cat) {
		if (lockIcons.containsKey(cat)) {
			 lockIcons.get( cat ).setVisibility(View.GONE);
		}
		
	}

	/**
	 * Each category's icon is created at most once and then only toggled. All icons share one
	 * lockDrawable bitmap. With a shorter side of 720 the icon is 108 px tall, sits bottom-right,
	 * and has margins of 7 and 18 px.
	 */
	private void showLock(FrameLayout frameLayout, Category cat) {
		if (!lockIcons.containsKey(cat)) {
			int height = (int)(0.15 * DisplayUtils.shorterSide);
			int width = DisplayUtils.scaledWidthFromResource(
					this.getResources(), height, 
					R.drawable.lock_orange_89x111);
			int marginRight = (int)(0.01 * DisplayUtils.shorterSide);
			int marginBottom = (int)(0.025 * DisplayUtils.shorterSide);
			ImageView theIcon = new ImageView(this);
			
			if (lockDrawable == null) {
				lockDrawable = 
					DisplayUtils.loadScaledBitmap(this.getResources(), 
							R.drawable.lock_orange_89x111);
			}
			DisplayUtils.setBackgroundDrawable(
					theIcon, 
					lockDrawable);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					width, height, 
					Gravity.BOTTOM | Gravity.END);
			layoutParams.setMargins(0, 0, marginRight, marginBottom);
			theIcon.setLayoutParams(layoutParams);
			frameLayout.addView (theIcon);
			lockIcons.put(cat, theIcon);
		}
		lockIcons.get(cat).setVisibility(View.VISIBLE);
		
	}

	protected void openQuizView () {
		Intent intent = new Intent ("com.calnedor.peekaboo.QuizView");
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        this.finish();
		
	}

	/**
	 * Restores the state showPurchaseDialog changed, and re-tints in case the unlock state changed
	 * meanwhile.
	 */
	public void onBuyNoClick (View view) {
		this.refreshLocks();
		this.purchaseDialog.setVisibility(View.GONE);
		this.setButtonsEnabled(true);
		this.setPurchaseButtonsEnabled(false);
	}
	
	/**
	 * purchasing stays true while the billing flow is open, so onUserLeaveHint resets the idle
	 * timer instead of starting it. An exception clears the flag again.
	 */
	public void onBuyAccessToAllCategoriesClick (View view) {
		// Blocks input around the billing call. Both button groups are switched back afterwards,
		// whether or not billing was available.
		this.inputEnabled.set(false);
		this.setButtonsEnabled(false);
		this.setPurchaseButtonsEnabled(false);
		
		
		if (BillingHelper.isInitialized()) {
			try {
				this.purchasing = true;
				BillingHelper.purchase(this);
			}
			catch (Exception e) {
				this.purchasing = false;
				e.printStackTrace();
			}
			// The dialog is hidden only when billing was initialized. Otherwise it stays open.
			this.purchaseDialog.setVisibility(View.GONE);
		}
		this.setButtonsEnabled(true);
		this.setPurchaseButtonsEnabled(false);
		this.inputEnabled.set(true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Billing is shut down before views and bitmaps are released.
		BillingHelper.dispose();
		this.stopImmersiveTimer();
		soundPool.release();
		if (this.buttonDrawables != null) {
			// The category bitmaps are recycled here, so the buttons must not be drawn after this
			// point.
			for (BitmapDrawable drawable : this.buttonDrawables) {
				drawable.getBitmap().recycle();
			}
			this.buttonDrawables.clear();
			this.buttonDrawables = null;
		}
		
		if (this.touchLayout != null) {
			DisplayUtils.recycleView (this.touchLayout);
			this.touchLayout = null;
		}
		
		if (this.purchaseBox != null) {
			DisplayUtils.recycleView (this.purchaseBox);
			this.purchaseBox = null;
		}
		if (this.purchaseHeader != null) {
			DisplayUtils.recycleView(purchaseHeader);
			purchaseHeader = null;
		}
		if (this.purchaseNoButton != null) {
			DisplayUtils.recycleView (this.purchaseNoButton);
			this.purchaseNoButton = null;
		}
		if (this.purchaseYesButton != null) {
			DisplayUtils.recycleView (this.purchaseYesButton);
			this.purchaseYesButton = null;
		}
		
		this.buttons.clear();
		this.buttons = null;
		
		this.buttonLayouts.clear();
		this.buttonLayouts = null;
		
		if (this.lockIcons != null) {
			// Backgrounds are detached from every lock icon before the shared lock bitmap is
			// recycled, because all icons point at that one bitmap.
			for (ImageView view : this.lockIcons.values()) {
				DisplayUtils.setBackgroundDrawable(view, null);
			}
			this.lockIcons.clear();
			this.lockIcons = null;
			if (lockDrawable != null) {
				Bitmap lockBitmap = lockDrawable.getBitmap();
				if (lockBitmap != null && !lockBitmap.isRecycled()) {
					lockBitmap.recycle();
				}
				lockDrawable = null;
			}
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.tracker.notifyEvent(LifecycleEvent.pause);
		// A finishing menu fades its music out over 1100 ms and a paused one over 200 ms. Nulling
		// the field lets startBackgroundMusic build a new player on return.
		if (this.isFinishing()) {
			DisplayUtils.fadeOutAndRelease(1100, musicPlayer, selectionVolumePercent);
		}
		else {
			DisplayUtils.fadeOutAndRelease(200, musicPlayer, selectionVolumePercent);
		}
		musicPlayer = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.tracker.notifyEvent(LifecycleEvent.onresume_running);
	}

	
	/**
	 * Empty on purpose: back presses are ignored on the menu.
	 */
	@Override
	public void onBackPressed() {
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving during a purchase, or while the menu finishes itself, does not count as idling.
		// Otherwise the idle timer starts, and onReady checks it on return.
		if (this.isFinishing()  || this.purchasing) {
			this.idleTimer.reset();
		}
		else {
			this.idleTimer.start();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LifecycleEvent event = hasFocus? 
        		LifecycleEvent.onWindowFocusChangedFocused
        		: LifecycleEvent.onWindowFocusChangedNotFocused;
        this.tracker.notifyEvent (event);
	}

	/**
	 * Runs once the tracker reports the activity ready. purchasing is cleared because any billing
	 * flow has returned by now, and a new PurchaseListener is handed to BillingHelper on each
	 * call.
	 */
	@Override
	public void onReady() {
		

		// If the idle timer has expired, the app is restarted instead of setting the menu
		// up again.
		if (this.idleTimer.isExpired()) {
			DisplayUtils.restartApp(this);
		}
		else {
			DisplayUtils.applyLocale(this);
			this.idleTimer.reset();
			this.purchasing = false;
			DisplayUtils.hideSystemUi (this.getWindow());
			lockOrientation();
			refreshLocks();
			this.startBackgroundMusic();
			PurchaseListener listener = new PurchaseListener (this);

			BillingHelper.initialize(this.getApplicationContext(), 
					listener);
			
		}
	}
}
