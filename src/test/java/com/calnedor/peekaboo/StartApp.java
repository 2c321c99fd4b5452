/*
 * Walks the app screen by screen with no input. Each pass resolves the current intent to an
 * activity of this package, builds it, gives it focus and lets 5 s of looper time pass. It then
 * draws the window into a PNG and follows whatever that activity started next. The walk ends when
 * no activity was started, when the intent resolves to nothing, or after 10 screens.
 * registerRawMedia is shared with SplashHarness, so every screen's sounds open under Robolectric.
 */
package com.calnedor.peekaboo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * Host example, not a test: starts the manifest's launcher activity under Robolectric as Android
 * would and hands each activity it starts on in turn, giving it window focus, and saves a PNG of
 * each screen under target/screens/. It taps nothing and checks nothing.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
public class StartApp {

    /** Media info for every raw resource, as MediaPlayer.create(context, R.raw.x) opens it. */
    public static void registerRawMedia(Context context) throws IllegalAccessException {
        // Each R.raw field is a resource id. It is registered under the numeric android.resource
        // URI with media info of 1000 ms duration and 0 preparation delay.
        for (Field field : R.raw.class.getFields()) {
            String uri = "android.resource://" + context.getPackageName() + "/" + field.getInt(null);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        registerRawMedia(context);
        File dir = new File("target/screens");
        dir.mkdirs();
        // setPackage limits resolution to this app's manifest, so another installed launcher
        // activity cannot answer.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // The cap of 10 ends the walk if screens keep starting one another.
        for (int screen = 0; intent != null && screen < 10; screen++) {
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("No activity of this app answers " + intent);
                break;
            }
            // activityInfo.name is the fully qualified class name. asSubclass throws
            // ClassCastException if it names something that is not an Activity.
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controller.windowFocusChanged(true);
            // Five seconds of looper time lets timers and fade-ins finish before the screen is
            // drawn.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            Activity activity = controller.get();

            View root = activity.getWindow().getDecorView();
            // Math.max keeps the size at least 1 by 1, since createBitmap rejects a zero width or
            // height. A decor view that was never laid out gives a 1×1 image.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The index prefix keeps the files in visiting order, for example 0-PreSplashView.png.
            File png = new File(dir, screen + "-" + type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png);

            // The next intent is taken before pause and stop, which could start other activities
            // of their own.
            intent = shadowOf(activity).getNextStartedActivity();
            controller.pause().stop();
            // Only activities that finished themselves are destroyed; the others stay stopped as
            // if left in the back stack.
            if (activity.isFinishing()) {
                controller.destroy();
            }
        }
    }
}
