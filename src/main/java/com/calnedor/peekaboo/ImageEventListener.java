/*
 * Callbacks for events of an animated image. Each method gets the GameCallbacks object the event
 * is about, and onEnded also gets an index and a ChangeKind.
 */
package com.calnedor.peekaboo;

import app.animation.GameCallbacks;

public interface ImageEventListener {
   void onEnded(GameCallbacks gameCallbacks, int index, GameImageView.ChangeKind kind);

   void onLoopEnded(GameCallbacks gameCallbacks);

   void onStopped(GameCallbacks gameCallbacks);

   void onResumed(GameCallbacks gameCallbacks);

   void onTick(GameCallbacks gameCallbacks);

   void onDrawn(GameCallbacks gameCallbacks);

   void onPaused(GameCallbacks gameCallbacks);
}
