/*
 * Keeps process-wide screen, memory, locale and typeface state in static fields that every screen
 * reads. The scale helpers depend on setScreenSize having run first, because they multiply by the
 * stored sides. The bitmap helpers pair up: load and decode methods allocate, and the recycle
 * methods detach a drawable before freeing its bitmap. Both sound fades share one private stepping
 * routine that runs on the main looper and ends with a stop or a release.
 */
package com.calnedor.peekaboo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.Locale;
import java.util.function.Consumer;

import app.animation.Language;

/**
 * Screen size, scaling against the 1136 x 640 design, bitmaps, sounds and other helpers shared by
 * all screens. PreSplashView sets the screen size and orientation; SplashView sets locale,
 * typeface and voice volume.
 */
public class DisplayUtils {
    /**
     * Scale factor = stored side / design side; scaleWidth pairs 1136 with longerSide and
     * scaleHeight pairs 640 with shorterSide.
     */
    private static final float DESIGN_WIDTH = 1136f;
    private static final float DESIGN_HEIGHT = 640f;
    /**
     * Interval between volume steps; a 1000 ms fade makes 20 volume changes before ending.
     */
    private static final int FADE_STEP_MS = 50;

    /**
     * Stays 0 until setScreenSize; killProcessIfAllowed treats 0 as "never set", and until then
     * scaleHeight returns 0 for every input.
     */
    public static int shorterSide;
    /**
     * Like shorterSide, 0 until setScreenSize, so scaleWidth returns 0 before then.
     */
    public static int longerSide;
    /** The ActivityInfo orientation every screen requests. */
    public static int screenOrientation;
    /** Set from the memory class in setScreenSize. */
    public static boolean largeMemory;
    /** 0..1, from R.integer.voice_volume. */
    public static float voiceVolume = 1f;

    /**
     * False until updateWideScreenFlag runs.
     */
    private static boolean wideScreen;
    private static Locale locale;
    private static Typeface typeface;
    /**
     * Null until initResourceUri runs.
     */
    private static String resourceUri;

    /** Width and height may come in portrait order; the sides are stored by length. */
    public static void setScreenSize(Context context, int width, int height) {
        // Example: (640, 1136) and (1136, 640) both store shorter 640 and longer 1136, so the
        // scale helpers give the same result in either orientation.
        shorterSide = Math.min(width, height);
        longerSide = Math.max(width, height);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is the per-app heap limit in megabytes; 64 or more sets largeMemory.
        largeMemory = am.getMemoryClass() >= 64;
    }

    /** Wide means an aspect of about 16:9 or more. */
    public static void updateWideScreenFlag(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics give the full display size, including the area of the system bars, not just
        // the app window.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        int longer = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shorter = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Example: 2340 x 1080 gives 2.17, so wide; 1920 x 1200 gives 1.6, so not. The shorter > 0
        // test prevents a division by zero when the metrics come back empty.
        wideScreen = shorter > 0 && (float) longer / shorter >= 1.7f;
    }

    public static boolean isWideScreen() {
        return wideScreen;
    }

    /** True for the rotations that show landscape upside down, which need REVERSE_LANDSCAPE. */
    public static boolean isReversedRotation(int rotation) {
        // ROTATION_0 and ROTATION_90 return false.
        return rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
    }

    public static void hideSystemUi(Window window) {
        // Hides the status and navigation bars while the LAYOUT flags keep content laid out as if
        // the bars were gone, so the layout does not jump. IMMERSIVE_STICKY lets a swipe show the
        // bars briefly without clearing these flags.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void killProcess() {
        // Ends the process at once; no further lifecycle callbacks run.
        Process.killProcess(Process.myPid());
    }

    /**
     * Kills the process when the screen size is missing, i.e. the system recreated the process
     * straight into a later screen without PreSplashView.
     */
    public static void killProcessIfAllowed() {
        // shorterSide is 0 only before setScreenSize, or when it was given a zero side.
        if (shorterSide == 0) {
            killProcess();
        }
    }

    /** Starts over from the splash screen. */
    public static void restartApp(Activity activity) {
        final Intent launchIntent = new Intent(activity.getApplicationContext(), SplashView.class);
        // NEW_TASK is needed because the start goes through the application context. CLEAR_TOP
        // drops any activities above an existing splash screen.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(launchIntent);
        // Finishing takes the current screen off the back stack, so back does not return to it.
        activity.finish();
    }

    /** Re-applies the locale stored by setLocale to the activity's resources. */
    public static void applyLocale(Activity activity) {
        // With no stored locale, nothing changes and the resources keep the system locale.
        if (locale != null) {
            // Sets the process default as well, so Locale.getDefault-based formatting follows the
            // chosen language.
            Locale.setDefault(locale);
            Resources resources = activity.getResources();
            Configuration config = resources.getConfiguration();
            config.locale = locale;
            // Writes the changed configuration back into this activity's resources, so later
            // string lookups through them use the new locale.
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    public static void setLocale(Locale newLocale) {
        locale = newLocale;
    }

    public static Language getLanguage() {
        // With no locale set, fromCode receives null.
        return Language.fromCode(locale == null ? null : locale.getLanguage());
    }

    public static void setTypeface(Typeface newTypeface) {
        typeface = newTypeface;
    }

    public static Typeface getTypeface() {
        return typeface;
    }

    public static void initResourceUri(Context context) {
        resourceUri = "android.resource://" + context.getPackageName() + "/";
    }

    public static BitmapDrawable loadScaledBitmap(Resources resources, int resId) {
        // No target size is given, so the bitmap only gets the density scaling that decodeResource
        // applies by default.
        return new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, resId));
    }

    /** The bitmap resource scaled to exactly width x height. */
    public static BitmapDrawable loadScaledDrawable(Resources resources, int width, int height, int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
        // createScaledBitmap may return the source itself when the size already matches;
        // filter=true smooths the resampling.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) {
            // The source is recycled only when a new bitmap was made; otherwise the returned
            // drawable would wrap a recycled bitmap.
            bitmap.recycle();
        }
        return new BitmapDrawable(resources, scaled);
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    private static BitmapFactory.Options decodeBounds(Resources resources, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        return options;
    }

    /** The width that keeps the bitmap's aspect at the given height. */
    public static int scaledWidthFromResource(Resources resources, int height, int resId) {
        BitmapFactory.Options options = decodeBounds(resources, resId);
        // Example: a 400 x 200 bitmap at height 100 gives 100 * 400 / 200 = 200. The result is
        // integer arithmetic, so it is truncated toward zero.
        return height * options.outWidth / options.outHeight;
    }

    /** The height that keeps the bitmap's aspect at the given width. */
    public static int scaledHeightFromResource(Resources resources, int width, int resId) {
        BitmapFactory.Options options = decodeBounds(resources, resId);
        // Example: a 400 x 200 bitmap at width 100 gives 100 * 200 / 400 = 50, truncated like the
        // width case.
        return width * options.outHeight / options.outWidth;
    }

    /** A design x (of 1136) in screen pixels. */
    public static float scaleWidth(float x) {
        // Example: with longerSide 2272, design x 568 becomes 568 * 2272 / 1136 = 1136.
        return x * longerSide / DESIGN_WIDTH;
    }

    /** A design y (of 640) in screen pixels. */
    public static float scaleHeight(float y) {
        // Example: with shorterSide 1080, design y 320 becomes 320 * 1080 / 640 = 540.
        return y * shorterSide / DESIGN_HEIGHT;
    }

    public static int toScaledWidth(int x) {
        // Math.round rounds halves up, so 10.5 becomes 11.
        return Math.round(scaleWidth(x));
    }

    public static int toScaledHeight(int y) {
        return Math.round(scaleHeight(y));
    }

    public static Point scalePoint(Point point) {
        // Returns a new Point; the argument is left unchanged.
        return new Point(toScaledWidth(point.x), toScaledHeight(point.y));
    }

    /** Scaling the view then centres on the screen point; uses the laid-out position. */
    public static void setPivotFromPoint(Point point, View view) {
        // Pivots are in view-local coordinates. Example: point (300, 200) with left 250 and top
        // 150 gives pivot (50, 50). getLeft and getTop ignore translation and are 0 before layout.
        view.setPivotX(point.x - view.getLeft());
        view.setPivotY(point.y - view.getTop());
    }

    /** As setPivotFromPoint, but from the view's current position including translation. */
    public static void setPivotFromViewPoint(Point point, View view) {
        // getX and getY are left/top plus translation, so this suits a view that has been moved by
        // translation.
        view.setPivotX(point.x - view.getX());
        view.setPivotY(point.y - view.getY());
    }

    public static void setLayerTypeForViews(int layerType, View... views) {
        for (View view : views) {
            if (view != null) {
                // A null Paint is passed; null entries in views are skipped.
                view.setLayerType(layerType, null);
            }
        }
    }

    /**
     * Only bitmaps behind a BitmapDrawable are freed; other drawable types are left alone, and an
     * already recycled bitmap is not recycled again.
     */
    private static void recycleDrawable(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /** Detaches the view's background and frees its bitmap. Not recursive. */
    public static void recycleView(View view) {
        if (view != null) {
            Drawable background = view.getBackground();
            // Detaching before recycling means the view never keeps a reference to a recycled
            // bitmap that it could draw.
            view.setBackground(null);
            recycleDrawable(background);
        }
    }

    /** Detaches and frees both the background and the image drawable. */
    public static void recycleForeground(ImageView view) {
        if (view != null) {
            recycleView(view);
            // Read after recycleView, which only touches the background, so the image drawable is
            // still attached here.
            Drawable image = view.getDrawable();
            view.setImageDrawable(null);
            recycleDrawable(image);
        }
    }

    public static void clearTint(View view) {
        PressHighlightTouchListener.tintViewIfNotNull(view, Color.TRANSPARENT);
    }

    public static void applyDarkTint(View view) {
        PressHighlightTouchListener.tintView(view, 0x99000000);
    }

    /** True for a press (ACTION_DOWN) inside the view's visible area. */
    public static boolean isTouchInside(MotionEvent event, View view) {
        // Only ACTION_DOWN counts: moves and ups return false even inside the view, as do a null
        // view and one that is invisible or gone.
        if (view == null || event.getActionMasked() != MotionEvent.ACTION_DOWN
                || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        // getGlobalVisibleRect returns false when no part of the view is visible, which makes the
        // whole result false.
        return view.getGlobalVisibleRect(rect) && rect.contains((int) event.getX(), (int) event.getY());
    }

    /** An unattached back button for the top left corner; the caller adds it. */
    public static ImageButton createBackButton(Activity activity) {
        ImageButton button = new ImageButton(activity);
        button.setBackground(loadScaledBitmap(activity.getResources(), R.drawable.back_button));
        // Size and both margins all come from toScaledHeight, so the button stays square and
        // follows the shorter side; with shorterSide 1080, 100 becomes 169 (168.75 rounded).
        int size = toScaledHeight(100);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(size, size);
        params.leftMargin = toScaledHeight(20);
        params.topMargin = toScaledHeight(20);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Keeps how a view looks after a scale animation but at scale 1: the scale around the pivot is
     * moved into the layout size and margins. A later animation from scale 1 then starts from
     * what is on screen (the music zoom-out scales the zoomed item from 1 to 1/scale).
     */
    public static void bakeViewScale(View view) {
        float scaleX = view.getScaleX();
        float scaleY = view.getScaleY();
        if (scaleX == 1f && scaleY == 1f) {
            return;
        }
        // The cast requires MarginLayoutParams; a view with any other params type throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Example: left 100, width 200, pivotX 100, scaleX 2: visible left edge = 100 + 100 * (1 -
        // 2) = 0 and new width = 400, which matches what the scaled view showed.
        params.leftMargin = Math.round(view.getLeft() + view.getPivotX() * (1f - scaleX));
        params.topMargin = Math.round(view.getTop() + view.getPivotY() * (1f - scaleY));
        params.width = Math.round(view.getWidth() * scaleX);
        params.height = Math.round(view.getHeight() * scaleY);
        view.setLayoutParams(params);
        // The scale is reset only after being folded into the params; leaving it would apply the
        // scale twice.
        view.setScaleX(1f);
        view.setScaleY(1f);
    }

    public static SoundPool createSoundPool(int maxStreams) {
        // Up to maxStreams sounds can play at once; the attributes mark them as game sound
        // effects.
        return new SoundPool.Builder().setMaxStreams(maxStreams)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .build();
    }

    /** Plays once at full volume; returns the stream id. */
    public static int playSound(SoundPool soundPool, int soundId) {
        // Arguments are left and right volume 1, priority 1, loop 0 (play once) and rate 1;
        // SoundPool returns 0 when the play fails, for example while the sound is still loading.
        return soundPool.play(soundId, 1, 1, 1, 0, 1);
    }

    /** Plays once at voiceVolume; returns the stream id. */
    public static int playVoice(SoundPool soundPool, int soundId) {
        // Same call as playSound, with voiceVolume on both channels.
        return soundPool.play(soundId, voiceVolume, voiceVolume, 1, 0, 1);
    }

    /** Fades the stream from the given volume to 0 over durationMs, then stops it. */
    public static void fadeSoundPool(final SoundPool soundPool, final int streamId, final int durationMs, final float fromVolume) {
        // The same volume goes to both channels; the stream is stopped once the fade ends, not
        // released.
        fade(durationMs, fromVolume, volume -> soundPool.setVolume(streamId, volume, volume),
                () -> soundPool.stop(streamId));
    }

    /** Fades the player from volumePercent/100 to 0 over durationMs, then stops and releases it. */
    public static void fadeOutAndRelease(final int durationMs, final MediaPlayer player, final int volumePercent) {
        // A null player is ignored and no fade is scheduled.
        if (player == null) {
            return;
        }
        // Example: volumePercent 80 starts the fade at 0.8.
        fade(durationMs, volumePercent / 100f, volume -> player.setVolume(volume, volume), () -> {
            player.stop();
            player.release();
        });
    }

    /** Steps the volume from fromVolume down to 0 over durationMs on the main thread, then ends. */
    private static void fade(final int durationMs, final float fromVolume, final Consumer<Float> setVolume, final Runnable end) {
        // Posting to the main looper keeps every volume step and the end action on the main
        // thread, whatever thread called.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            // Each fade gets its own Runnable and counter, so several fades can run side by side.
            private int elapsed = 0;

            @Override
            public void run() {
                // Example: durationMs 200 and fromVolume 1 set 1, 0.75, 0.5 and 0.25 at elapsed 0,
                // 50, 100 and 150, then end runs at 200. The volume is never set to 0 itself; the
                // end action stops the sound. A duration of 0 or less ends on the first run.
                if (elapsed >= durationMs) {
                    end.run();
                } else {
                    setVolume.accept(fromVolume * (1f - (float) elapsed / durationMs));
                    // elapsed counts scheduled steps, not real time, so a busy main thread
                    // stretches the fade.
                    elapsed += FADE_STEP_MS;
                    handler.postDelayed(this, FADE_STEP_MS);
                }
            }
        });
    }
}
