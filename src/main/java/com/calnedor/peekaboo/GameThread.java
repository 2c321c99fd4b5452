package com.calnedor.peekaboo;

import android.os.Handler;
import android.os.Looper;

import app.animation.GameCallbacks;
import app.animation.LanguageListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Steps every registered object once per 33 ms. onUpdate runs on this thread, then FrameTask runs
 * on the main looper.
 */
public class GameThread extends Thread {
   private LanguageListener listener;
   private volatile boolean running;
   private List<GameCallbacks> objects;
   private long elapsedTime = 0L;
   /**
    * Serialises fullRelease and shutdown with each other.
    */
   private Object lock = new Object();
   private Handler handler;
   private FrameTask frameTask;
   private boolean paused;
   private boolean pauseRequested;
   private long startDelay;

   public GameThread(LanguageListener listener) {
      this(listener, 0);
   }

   public GameThread(LanguageListener listener, int startDelay) {
      this.listener = listener;
      // A synchronized list, so add and remove from other threads are atomic per call. This thread
      // holds its lock for each pass, so a removed object is not stepped after removeObject returns.
      this.objects = Collections.synchronizedList(new ArrayList<>());
      this.paused = false;
      this.pauseRequested = false;
      this.startDelay = startDelay;
      // Set before start, so a stop that comes before run begins is not skipped.
      this.running = true;
   }

   /**
    * Calls onLoopEnded only when paused was false on entry, so repeated calls end each object's loop
    * once. onSoftRelease runs on every call.
    */
   private void pauseObjects() {
      if (this.objects != null) {
         boolean pausedCopy = this.paused;
         this.paused = true;
         Iterator<GameCallbacks> iterator = this.objects.iterator();

         while (iterator.hasNext()) {
            GameCallbacks gameCallbacks = iterator.next();
            if (!pausedCopy) {
               gameCallbacks.onLoopEnded();
            }

            gameCallbacks.onSoftRelease();
         }
      }

   }

   /**
    * Clears running so the loop and FrameTask stop, then waits for run to return. Calling this
    * from this thread itself would join forever. A caller that holds the listener's monitor, as the
    * screens do, waits on that monitor one step at a time, which lets it go so that a callback under
    * way can finish. An interrupt during the wait returns without waiting.
    */
   private void stopAndJoin() {
      if (this.running) {
         this.running = false;
         this.notifyWaiter();
         try {
            if (Thread.holdsLock(this.listener)) {
               while (this.isAlive()) {
                  this.listener.wait(33L);
               }
            } else {
               this.join();
            }
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Fixed order: onDrawFrame on every object, then the listener's onShutdown, then pauseObjects.
    */
   private void releaseObjects() {
      if (this.objects != null) {
         Iterator<GameCallbacks> iterator = this.objects.iterator();

         while (iterator.hasNext()) {
            GameCallbacks gameCallbacks = iterator.next();
            gameCallbacks.onDrawFrame();
         }
      }

      if (this.listener != null) {
         this.listener.onShutdown(this);
      }

      this.pauseObjects();
   }

   /**
    * onPaused on each object right before the thread waits. updateResumedObjects calls onResumed
    * after it wakes. Both stop early once running is cleared.
    */
   private void updatePausedObjects() {
      if (this.running) {
         synchronized (this.objects) {
            Iterator<GameCallbacks> iterator = this.objects.iterator();

            while (iterator.hasNext()) {
               GameCallbacks object = iterator.next();
               if (!this.running) {
                  break;
               }

               object.onPaused();
            }
         }

         if (this.running) {
            this.listener.onPauseChanged(this);
         }

      }
   }

   private void updateResumedObjects() {
      if (this.running) {
         synchronized (this.objects) {
            Iterator<GameCallbacks> iterator = this.objects.iterator();

            while (iterator.hasNext()) {
               GameCallbacks object = iterator.next();
               if (!this.running) {
                  break;
               }

               object.onResumed();
            }
         }

         if (this.running) {
            this.listener.onPauseChanged(this);
         }

      }
   }

   private void postFrame() {
      this.handler.post(this.frameTask);
   }

   private void updateFrame() {
      if (this.running) {
         synchronized (this.objects) {
            Iterator<GameCallbacks> iterator = this.objects.iterator();

            while (iterator.hasNext()) {
               GameCallbacks object = iterator.next();
               if (!this.running) {
                  break;
               }

               object.onUpdate(this.elapsedTime);
            }
         }

         // listener is set to null by fullRelease, hence the check.
         if (this.running && this.listener != null) {
            this.listener.onFrameUpdated(this);
         }

      }
   }

   public void addObject(GameCallbacks object) {
      this.objects.add(object);
   }

   public void requestPause() {
      this.pauseRequested = true;
   }

   /**
    * After this call objects is null, so addObject and removeObject throw NullPointerException.
    */
   public void fullRelease() {
      synchronized (this.lock) {
         this.stopAndJoin();
         if (this.objects != null) {
            boolean pausedCopy = this.paused;
            Iterator<GameCallbacks> iterator = this.objects.iterator();

            while (iterator.hasNext()) {
               GameCallbacks object = iterator.next();
               // As in pauseObjects: an object whose loop shutdown has ended is not ended again.
               if (!pausedCopy) {
                  this.paused = true;
                  object.onLoopEnded();
               }

               object.onFullRelease();
            }
         }

         this.listener = null;
         this.objects = null;
      }
   }

   /**
    * onFullRelease runs only if the object was actually in the list. An object added twice loses one
    * entry per call.
    */
   public void removeObject(GameCallbacks object) {
      if (this.objects.remove(object)) {
         object.onFullRelease();
      }

   }

   public void shutdown() {
      synchronized (this.lock) {
         this.stopAndJoin();
         this.releaseObjects();
      }
   }

   /**
    * Notifies only while a pause is pending and clears the flag, so a second call does nothing.
    */
   public void notifyWaiter() {
      if (this.pauseRequested) {
         this.pauseRequested = false;
         synchronized (this) {
            this.notify();
         }
      }

   }

   @Override
   public void run() {
      super.run();
      // Drops any pause requested before the thread began running.
      this.notifyWaiter();
      Looper.prepare();
      // Bound to the main looper, so FrameTask runs on the UI thread, not this one.
      this.handler = new Handler(Looper.getMainLooper());
      this.frameTask = new FrameTask();
      stepping:
      {
         beforeInterrupt:
         {
            try {
               // An interrupt during the start delay goes to the second loop.
               Thread.sleep(this.startDelay);
            } catch (InterruptedException e) {
               break beforeInterrupt;
            }

            // one frame step of 33 ms
            while (true) {
               if (!this.running) {
                  break stepping;
               }

               if (this.pauseRequested) {
                  // The objects and the listener are told outside this monitor, so a listener that
                  // takes the screen's lock cannot block notifyWaiter.
                  this.updatePausedObjects();
                  // wait releases this monitor. notifyWaiter must take the same monitor to wake
                  // it.
                  synchronized (this) {
                     try {
                        // A wait may end without a notify; only notifyWaiter, which clears the
                        // flag, ends the pause.
                        while (this.pauseRequested) {
                           this.wait();
                        }
                     } catch (InterruptedException e) {
                        e.printStackTrace();
                        break stepping;
                     }
                  }
                  this.updateResumedObjects();
               }

               this.updateFrame();
               this.postFrame();
               // Advances a fixed 33 per step whatever the real time taken, and not while waiting;
               // 30 steps give 990.
               this.elapsedTime += 33L;
               if (this.isInterrupted()) {
                  break beforeInterrupt;
               }

               try {
                  if (this.running) {
                     Thread.sleep(33L);
                  }
               } catch (InterruptedException e) {
                  this.running = false;
                  break stepping;
               }
            }
         }

         while (true) {
            this.running = false;
            if (!this.running) {
               break stepping;
            }

            if (this.pauseRequested) {
               synchronized (this) {
                  try {
                     this.updatePausedObjects();
                     this.wait();
                     this.updateResumedObjects();
                  } catch (InterruptedException e) {
                     e.printStackTrace();
                     break stepping;
                  }
               }
            }

            this.updateFrame();
            this.postFrame();
            this.elapsedTime += 33L;
            if (this.isInterrupted()) {
               break;
            }

            try {
               if (this.running) {
                  Thread.sleep(33L);
               }
            } catch (InterruptedException e) {
               this.running = false;
               break;
            }
         }
      }

      this.handler.removeCallbacks(null);
   }

   public enum ThreadState {
      CREATE,
      STOP_AND_FULL_RELEASE,
      STOP_AND_SOFT_RELEASE,
      PAUSE,
      START,
      UNPAUSE
   }

   /**
    * Runs on the main thread: onDrawFrame on each object, then onFrameDrawn. Stops early once running is
    * cleared.
    */
   private class FrameTask implements Runnable {
      @Override
      public void run() {
         if (GameThread.this.running) {
            Iterator<GameCallbacks> iterator = GameThread.this.objects.iterator();

            while (iterator.hasNext()) {
               GameCallbacks object = iterator.next();
               if (!GameThread.this.running) {
                  break;
               }

               object.onDrawFrame();
            }

            if (GameThread.this.running && GameThread.this.listener != null) {
               GameThread.this.listener.onFrameDrawn(GameThread.this);
            }

         }
      }
   }
}
