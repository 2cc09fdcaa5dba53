package abix.it11;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.os.Build;

public final class ApiHelper {

    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(String CHANNEL_ID, CharSequence name, int importance) {
        return new NotificationChannel(CHANNEL_ID, name, importance);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermissions(webActivity activity , String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static void noop() {}
}
