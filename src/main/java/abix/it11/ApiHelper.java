/*
 * Static wrappers that each forward one platform call to the object passed in. They cover
 * permission checks on the service or the activity, constructors for a notification builder and a
 * channel bound to a channel id, starting a foreground service, registering a receiver with flags,
 * and fetching a system service by class. Each returns the platform result unchanged.
 */
package abix.it11;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

//Обёртки над вызовами API, недоступными на минимальной версии Android.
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

    public static void warmUpApi() {
        // Empty.
    }

    public static int checkServicePermission(BluetoothLeService receiver, String permission) {
        return receiver.checkSelfPermission(permission);
    }

    public static int checkActivityPermission(webActivity receiver, String permission) {
        return receiver.checkSelfPermission(permission);
    }

    public static android.app.Notification.Builder newNotificationBuilder(Context context, String id) {
        // This constructor takes a channel id, which ties the notifications it builds to a
        // notification channel.
        return new android.app.Notification.Builder(context, id);
    }

    public static android.app.NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new android.app.NotificationChannel(id, name, importance);
    }

    public static ComponentName startForegroundService(webActivity context, Intent intent) {
        return context.startForegroundService(intent);
    }

    public static Intent registerReceiver(webActivity receiver, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        // The flags argument carries the receiver export options that this overload accepts.
        return receiver.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static Object getSystemService(BluetoothLeService receiver, Class serviceClass) {
        return receiver.getSystemService(serviceClass);
    }

    public static void ensureApiLoaded() {
        // Empty.
    }
}
