/*
 * Installs TryMe as the default crash handler and watches the activity lifecycle. It counts
 * resumed minus paused activities for isAppForeground and keeps a reference to the webActivity
 * instance between its creation and destruction. The static visibility flag is separate: it
 * changes only when paused() or resumed() is called, and each call also writes a log line.
 */
package abix.it11;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks{

    private static boolean imVisible;
    /**
     * Incremented on resume and decremented on pause, so it is above zero only while some activity
     * is resumed.
     */
    private int activityCount = 0;

    public webActivity mainActivity=null;

    @Override
    public void onCreate() {

        // Installed before super.onCreate so later startup failures are logged; TryMe keeps the
        // previous default handler and passes each error on to it.
        Thread.setDefaultUncaughtExceptionHandler(new TryMe());

        registerActivityLifecycleCallbacks(this);
        super.onCreate();
    }


    public static void paused() {
        imVisible = false;
        Config.log("____invisible____");
    }

    public static void resumed() {
        imVisible = true;
        Config.log("____Visible____");
    }

    public static boolean isVisible() {
        return imVisible;
    }

    public boolean isAppForeground(){
        return activityCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof  webActivity) {

            // Only one reference is kept: a second webActivity replaces it, and destroying any
            // webActivity clears it.
            mainActivity=(webActivity) activity;
            Config.log("webActivity created, will store it");

        }
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        activityCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        activityCount--;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity instanceof  webActivity) {

            mainActivity=null;
            Config.log("webActivity destroyed, will null it");

        }
    }
    @Override
    public void onActivityStarted(Activity activity) {

    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }
    @Override
    public void onActivityStopped(Activity activity) {

    }



}
