/*
 * Keeps the device able to act at a cooking timer's deadline, given as an elapsedRealtime time. On
 * Android N and later, arm first tries an exact wake-up alarm whose callback runs the supplied
 * runnable on the given handler. If that is refused, or on older versions, it holds a partial wake
 * lock until just past the deadline. Each arm cancels any earlier alarm or lock first.
 */
package abix.it11;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

final class CookingTimerWakeup {

  private final PowerManager power;
  private final DeadlineAlarm alarm;
  private PowerManager.WakeLock wakeLock;

  CookingTimerWakeup(Context context, Handler handler, Runnable wakeLockExpired) {
    power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    alarm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        ? new DeadlineAlarm(context, handler, wakeLockExpired) : null;
  }

  void arm(long deadline) {
    cancel();
    if (alarm != null && alarm.schedule(deadline)) {
      return;
    }
    if (wakeLock == null) {
      wakeLock = power.newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK, "abix.it11:cooking-timer");
      // Not reference counted, so one release frees it however many times acquire ran.
      wakeLock.setReferenceCounted(false);
    }
    // Times out one second after the deadline; a deadline already past still holds the lock for
    // 1001 ms.
    wakeLock.acquire(Math.max(1L, deadline - SystemClock.elapsedRealtime()) + 1_000L);
  }

  void cancel() {
    if (alarm != null) {
      alarm.cancel();
    }
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }
  }

  private static final class DeadlineAlarm {
    private final AlarmManager manager;
    private final Handler handler;
    private final Runnable onDeadline;
    private AlarmManager.OnAlarmListener listener;

    DeadlineAlarm(Context context, Handler handler, Runnable onDeadline) {
      manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      this.handler = handler;
      this.onDeadline = onDeadline;
    }

    boolean schedule(long deadline) {
      var alarmListener = new AlarmManager.OnAlarmListener() {
        @Override
        public void onAlarm() {
          // A listener replaced by a later schedule or cleared by cancel ignores a late callback.
          if (listener != this) {
            return;
          }
          listener = null;
          onDeadline.run();
        }
      };
      try {
        manager.setExact(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            deadline,
            "abix.it11:cooking-timer",
            alarmListener,
            handler);
        listener = alarmListener;
        return true;
      } catch (SecurityException error) {
        return false;
      }
    }

    void cancel() {
      if (listener != null) {
        manager.cancel(listener);
        listener = null;
      }
    }
  }
}
