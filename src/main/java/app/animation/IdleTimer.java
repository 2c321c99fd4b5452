/*
 * Reports expiry once 2000 ms have passed since start(). A startTime of 0 means the timer is not
 * started, so reset() disarms it.
 */
package app.animation;

import android.util.Log;

public class IdleTimer {

    private long startTime = 0;

    public boolean isExpired(){
        return startTime > 0 && (System.currentTimeMillis() - startTime) >= 2000;
    }

    public void reset() {
        this.startTime = 0;
        Log.d("state", "resetKillAppTimer");
    }

    public void start() {
        Log.d("state", "killAppAfterCertainIdleTime");
        this.startTime = System.currentTimeMillis();
    }

}
