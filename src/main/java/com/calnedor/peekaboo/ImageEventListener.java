package com.calnedor.peekaboo;

/**
 * Per-image callbacks. Each method receives the GameCallbacks of the object concerned.
 */
public interface ImageEventListener {
   void onTap(GameEvents.GameCallbacks gameCallbacks, int index, GameImageView.ChangeKind kind);

   void onCreate2(GameEvents.GameCallbacks gameCallbacks);

   void onRelease(GameEvents.GameCallbacks gameCallbacks);

   void onUpdate(GameEvents.GameCallbacks gameCallbacks);

   void onPause2(GameEvents.GameCallbacks gameCallbacks);

   void onStart(GameEvents.GameCallbacks gameCallbacks);

   void onResume2(GameEvents.GameCallbacks gameCallbacks);
}
