/*
 * Draws a sky bitmap with a cutout bitmap over it on a SurfaceView, both scaled once in the
 * constructor. The surface callbacks own a GameLoop thread built with this view and its holder:
 * surfaceCreated starts a new one, and surfaceDestroyed stops it and joins it. A synchronized list
 * of GameCallbacks, here one cloud added by addCloud, is stepped by updateObjects with an elapsed
 * time.
 */
package com.calnedor.peekaboo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.animation.GameCallbacks;
import app.animation.GameLoop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BackgroundView extends SurfaceView implements SurfaceHolder.Callback {
   private Rect surfaceRect = null;
   private GameLoop thread;
   private List<GameCallbacks> objects;
   private Bitmap cutoutBitmap;
   private Bitmap skyBitmap;
   private Bitmap cloudBitmap;
   private Paint paint;

   public BackgroundView(Context context) {
      super(context);
      this.getHolder().addCallback(this);
      this.objects = Collections.synchronizedList(new ArrayList<>());
      this.paint = new Paint();
      this.paint.setAntiAlias(true);
      this.paint.setFilterBitmap(true);
      this.paint.setDither(true);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inDither = true;
      options.inJustDecodeBounds = false;
      options.inSampleSize = 1;
      options.mCancel = false;
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      // Cloud height is 15% of the shorter side, rounded to the nearest pixel: a side of 640 gives
      // 96.0 + 0.5, which the cast turns into 96.
      int cloudHeight = (int) (DisplayUtils.shorterSide * 0.15D + 0.5D);
      int cloudWidth = DisplayUtils.scaledWidthFromResource(this.getResources(), cloudHeight, R.drawable.cloud0);

      Bitmap decoded = BitmapFactory.decodeResource(this.getResources(), R.drawable.cloud0);
      this.cloudBitmap = Bitmap.createScaledBitmap(decoded, cloudWidth, cloudHeight, true);
      decoded.recycle();

      decoded = BitmapFactory.decodeResource(this.getResources(), R.drawable.iphone5_barn_background_sky);
      // Sky and cutout are both stretched to longerSide by shorterSide, so they line up when both
      // are drawn at the origin.
      this.skyBitmap = Bitmap.createScaledBitmap(decoded, DisplayUtils.longerSide, DisplayUtils.shorterSide, true);
      decoded.recycle();

      decoded = BitmapFactory.decodeResource(this.getResources(), R.drawable.iphone5_barn_background0_cutout);
      this.cutoutBitmap = Bitmap.createScaledBitmap(decoded, DisplayUtils.longerSide, DisplayUtils.shorterSide, true);
      decoded.recycle();

      this.addCloud();

      // A Thread starts only once, so surfaceCreated makes a new loop each time.
      this.thread = new GameLoop(this.getHolder(), this);
      this.setFocusable(true);
   }

   private void addCloud() {
      final AnimationModel model = new AnimationModel();
      model.setSpeedAndAngle(-3.0F, 0.0D);
      // Half the longer side, rounded: 1136 gives 568.5, which the cast turns into 568.
      final int startX = (int) (DisplayUtils.longerSide / 2.0D + 0.5D);
      final int startY = (int) (DisplayUtils.shorterSide * 0.15D + 0.5D);
      GameCallbacks cloud = new GameCallbacks() {
         int x = startX;
         int y = startY;
         int interval = 60;
         int frame = 1;
         float offset;
         int tick = 0;
         boolean started = false;
         private boolean done = false;

         @Override
         public void onUpdate(long time) {
            // Steps once time reaches interval times frame, and at most once per call. With frame
            // 1, a time of 59 skips and 60 steps, making frame 2, so the next step needs 120. A
            // large time after a gap still moves only one step per call.
            if (time - this.interval * this.frame >= 0L) {
               this.started = true;
               ++this.frame;
               // back to the start position once x reaches 0
               if (0 - this.x >= 0) {
                  this.offset = 0.0F;
                  this.x = startX;
               } else {
                  // The float sum is truncated to int, while offset keeps the float distance moved
                  // since the last reset.
                  this.x = (int) (this.x + model.getSpeed());
                  this.offset += model.getSpeed();
               }
            }

         }

         @Override
         public void onLoopEnded() {
         }

         @Override
         public void onDrawFrame() {
         }

         @Override
         public void onAnimationEnded() {
         }

         @Override
         public void onResumed() {
         }

         @Override
         public void onSoftRelease() {
         }

         @Override
         public void onFullRelease() {
         }

         @Override
         public void onPaused() {
         }
      };
      this.objects.add(cloud);
   }

   /**
    * The cutout is drawn last, so it covers the sky where the two overlap. A null canvas, which
    * SurfaceHolder.lockCanvas can return, draws nothing. The two draws are timed and logged in
    * milliseconds.
    */
   public void drawBackground(Canvas canvas) {
      if (canvas != null) {
         long time = System.currentTimeMillis();
         canvas.drawBitmap(this.skyBitmap, 0.0F, 0.0F, this.paint);
         canvas.drawBitmap(this.cutoutBitmap, 0.0F, 0.0F, this.paint);

         long timeTaken = System.currentTimeMillis() - time;
         Log.d("timetaken", "total time bitmap " + timeTaken);
      }
   }

   public void updateObjects(long elapsedTime) {
      Iterator<GameCallbacks> iterator = this.objects.iterator();

      while (iterator.hasNext()) {
         GameCallbacks gameCallbacks = iterator.next();
         gameCallbacks.onUpdate(elapsedTime);
      }

   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // Consumes every touch so the view keeps receiving the rest of the gesture, though it acts
      // on none of it.
      return true;
   }

   @Override
   public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
   }

   @Override
   public void surfaceCreated(SurfaceHolder surfaceHolder) {
      this.surfaceRect = new Rect(0, 0, this.getWidth(), this.getHeight());
      this.thread = new GameLoop(this.getHolder(), this);
      // Running is set before start, so the new loop begins in the running state.
      this.thread.setRunning(true);
      this.thread.start();
   }

   @Override
   public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
      Log.d("apa", "Surface is being destroyed");
      boolean retry = true;
      // Clears running first so the loop can leave its cycle, then joins. An interrupt only
      // repeats the join, so this returns only after the loop thread has ended.
      this.thread.setRunning(false);

      while (retry) {
         try {
            this.thread.join();
            retry = false;
         } catch (InterruptedException e) {
         }
      }

      Log.d("apa", "Thread was shut down cleanly");
   }
}
