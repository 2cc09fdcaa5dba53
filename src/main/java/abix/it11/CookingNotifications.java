/*
 * Builds and posts the cooking notifications: one ongoing timer card under id TIMER, plus one-shot
 * scenario and temperature alerts under their own ids. Public calls either store the card in
 * timerCard and go through showTimer, or call post directly. post picks the channel, attaches
 * actions and appends the latest probe readings. Readings are kept as shared text, so every later
 * post of the card carries them, while updateReadings itself reposts the card at most every
 * REFRESH_INTERVAL_MS. On Android 8.0 and later both channels are created with no sound, vibration
 * or badge.
 */
package abix.it11;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

final class CookingNotifications {

  static final String PAUSE = "abix.it11.notification.PAUSE";
  static final String RESUME = "abix.it11.notification.RESUME";
  static final String STOP = "abix.it11.notification.STOP";
  static final String DISMISS = "abix.it11.notification.DISMISS";
  static final String MUTE = "abix.it11.notification.MUTE";
  static final String SESSION = "session";
  /**
   * Minimum gap between reposts of the card that are caused only by changed readings.
   */
  private static final long REFRESH_INTERVAL_MS = 10_000L;
  private static final String CHANNEL = "cooking_events";
  private static final String QUIET_CHANNEL = "cooking_timer_status";
  /**
   * Posting again under the same id replaces what is shown, so there is at most one notification
   * of each kind.
   */
  private static final int TIMER = 2;
  private static final int SCENARIO = 3;
  private static final int TEMPERATURE = 4;
  private final Context context;
  private final NotificationManager manager;
  private final NumberFormat temperatureFormat =
      NumberFormat.getNumberInstance(Locale.getDefault());
  /**
   * Text of the last valid readings and the time they arrived; both are empty when no value passed
   * the filter.
   */
  private String readings = "";
  private String readingsTime = "";
  /**
   * The readings text the card showed at its last post, so unchanged readings cause no repost.
   */
  private String displayedReadings = "";
  private TimerCard timerCard;
  /**
   * Channel the card was last posted on, or null when no card has been posted since clearTimer.
   */
  private String timerChannel;
  /**
   * elapsedRealtime of the last showTimer call, used to throttle repeated reposts.
   */
  private long refreshedAt;

  CookingNotifications(Context context) {
    this.context = context;
    manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    temperatureFormat.setMinimumFractionDigits(1);
    temperatureFormat.setMaximumFractionDigits(1);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      var channel = new NotificationChannel(
          CHANNEL,
          context.getString(R.string.cooking_notification_channel),
          NotificationManager.IMPORTANCE_HIGH);
      channel.setSound(null, null);
      channel.enableVibration(false);
      channel.setShowBadge(false);
      manager.createNotificationChannel(channel);
      var quiet = new NotificationChannel(
          QUIET_CHANNEL,
          context.getString(R.string.cooking_notification_quiet_channel),
          NotificationManager.IMPORTANCE_LOW);
      quiet.setSound(null, null);
      quiet.enableVibration(false);
      quiet.setShowBadge(false);
      manager.createNotificationChannel(quiet);
    }
  }

  /**
   * A positive remaining time is written into the body and makes the card paused, so 90000 ms
   * shows "01:30". Otherwise the state text stands alone, and the card stays active only while
   * deadline is positive.
   */
  void timer(int title, String state, long deadline, long remaining, String session) {
    var body = remaining > 0L
        ? context.getString(R.string.cooking_notification_remaining, state, duration(remaining))
        : state;
    timerCard = new TimerCard(title, body, deadline, remaining > 0L, session);
    showTimer(false);
  }

  /**
   * The message and state are formatted first, then that result is formatted again with the timer
   * text. With time remaining, the alert takes over the timer slot as an unpaused card. Otherwise
   * it becomes a separate SCENARIO notification, which post drops while the app is visible.
   */
  void scenario(String message, String state, String timer, long remaining, String session) {
    var body = context.getString(R.string.cooking_notification_details, message, state);
    if (timer != null) {
      body = context.getString(R.string.cooking_notification_details, body, timer);
    }
    if (remaining > 0L) {
      timerCard = new TimerCard(
          R.string.cooking_scenario_triggered,
          body,
          SystemClock.elapsedRealtime() + remaining,
          false,
          session);
      showTimer(false);
    } else {
      post(SCENARIO, R.string.cooking_scenario_triggered, body, null, false, false);
    }
  }

  void temperature(String alarm) {
    post(TEMPERATURE, R.string.cooking_temperature_alert, alarm, null, true, false);
  }

  /**
   * Values that are NaN, infinite or at least 6553.5 are skipped, but kept values keep their
   * position number, so [21.0, NaN, 64.0] yields labels for probes 1 and 3.
   */
  void updateReadings(float[] values) {
    var labels = new ArrayList<String>();
    for (var index = 0; index < values.length; index++) {
      var value = values[index];
      if (!Float.isNaN(value) && !Float.isInfinite(value) && value < 6553.5f) {
        labels.add(context.getString(
            R.string.cooking_notification_reading,
            index + 1,
            temperatureFormat.format(value)));
      }
    }
    readings = TextUtils.join(" · ", labels);
    readingsTime = labels.isEmpty() ? "" : DateFormat.getTimeFormat(context).format(new Date());
    // Reposts only an active card whose text changed, and only if it showed no readings yet or
    // REFRESH_INTERVAL_MS has passed. A change 4 s after the last post is held back, though the
    // stored text still appears in the next post made for any reason.
    if (timerCard != null && timerCard.isActive() && !readings.equals(displayedReadings)
        && (displayedReadings.isEmpty()
            || SystemClock.elapsedRealtime() - refreshedAt >= REFRESH_INTERVAL_MS)) {
      showTimer(true);
    }
  }

  void clearReadings() {
    readings = "";
    readingsTime = "";
    // Reposts only when the card still shows readings, so clearing an already empty set posts
    // nothing.
    if (timerCard != null && timerCard.isActive() && !displayedReadings.isEmpty()) {
      showTimer(true);
    }
  }

  /**
   * Reposting rebuilds the card quietly from current settings, which also decides whether the mute
   * action is still offered.
   */
  void silenceAlerts() {
    manager.cancel(SCENARIO);
    manager.cancel(TEMPERATURE);
    if (timerCard != null && timerCard.isActive()) {
      showTimer(true);
    }
  }

  void clearTimer() {
    // Forgetting timerChannel lets the next card choose its channel afresh.
    timerCard = null;
    timerChannel = null;
    manager.cancel(TIMER);
  }

  String channels(String timer, boolean separate) {
    return context.getString(separate
        ? R.string.cooking_notification_channels
        : R.string.cooking_notification_channel_number, timer);
  }

  /**
   * Recording what is shown and when lets updateReadings throttle later reposts; a finished timer
   * is posted as an alarm.
   */
  private void showTimer(boolean silent) {
    displayedReadings = readings;
    refreshedAt = SystemClock.elapsedRealtime();
    post(TIMER, timerCard.title, timerCard.body, timerCard,
        timerCard.title == R.string.cooking_timer_finished, silent);
  }

  private void post(int id, int title, String body, TimerCard timer, boolean alert, boolean silent) {
    var visible = MyApplication.isVisible();
    // While the app is visible, only the timer card is posted; alerts are dropped, not queued.
    if (visible && id != TIMER) {
      return;
    }
    // From Android 13 posting needs the runtime permission; without it nothing is shown, but the
    // card state is kept.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    var quiet = visible || silent;
    var channel = quiet ? QUIET_CHANNEL : CHANNEL;
    if (id == TIMER) {
      // A silent refresh stays on the card's current channel, so changed readings do not move an
      // alerting card. When the channel does change, the old card is cancelled before the new
      // post. For example, a card first posted on CHANNEL and later re-posted by timer() while the
      // app is visible moves to QUIET_CHANNEL.
      if (silent && timerChannel != null) {
        channel = timerChannel;
      }
      if (timerChannel != null && !timerChannel.equals(channel)) {
        manager.cancel(TIMER);
      }
      timerChannel = channel;
    }
    var open = new Intent(context, webActivity.class).addFlags(
        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    var pending = PendingIntent.getActivity(
        context, 0, open, PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder = new Notification.Builder(context, channel);
    } else {
      //noinspection deprecation
      builder = new Notification.Builder(context);
    }
    var active = timer != null && timer.isActive();
    builder.setSmallIcon(R.drawable.ic_cooking_notification)
        .setContentTitle(context.getString(title))
        .setCategory(alert ? Notification.CATEGORY_ALARM : Notification.CATEGORY_STATUS)
        .setPriority(quiet ? Notification.PRIORITY_LOW : Notification.PRIORITY_HIGH)
        .setContentIntent(pending)
        .setOngoing(active)
        .setAutoCancel(!active)
        .setOnlyAlertOnce(silent)
        .setVisibility(Notification.VISIBILITY_PRIVATE);
    // A positive deadline is taken as an elapsedRealtime time. Its remaining time becomes a
    // wall-clock moment, so Android N and later show a live countdown, while older versions get
    // the remaining time written once into the text.
    if (timer != null && timer.deadline > 0L) {
      var remaining = Math.max(0L, timer.deadline - SystemClock.elapsedRealtime());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        builder.setWhen(System.currentTimeMillis() + remaining)
            .setShowWhen(true)
            .setUsesChronometer(true)
            .setChronometerCountDown(true);
      } else {
        body = context.getString(R.string.cooking_notification_remaining, body, duration(remaining));
      }
    }
    // An active card offers pause or resume, following its paused flag, plus stop, and an inactive
    // alarm card offers dismiss. Mute is added to any notification while sound or vibration is
    // enabled.
    if (active) {
      addAction(builder,
          timer.paused ? RESUME : PAUSE,
          timer.paused ? R.string.cooking_action_resume : R.string.cooking_action_pause,
          timer.session);
      addAction(builder, STOP, R.string.cooking_action_stop, timer.session);
    } else if (timer != null && alert) {
      addAction(builder, DISMISS, R.string.cooking_action_dismiss, timer.session);
    }
    if (AlertSettings.sound(context) || AlertSettings.vibration(context)) {
      addAction(builder, MUTE, R.string.cooking_action_mute, null);
    }
    // The collapsed text appends readings on the same line; the expanded text puts them on a new
    // line with the time they were read.
    var fullBody = readings.isEmpty() ? body : body + " · " + readings;
    var expandedBody = readings.isEmpty()
        ? body
        : body + "\n" + context.getString(
            R.string.cooking_notification_sample, readingsTime, readings);
    builder.setContentText(fullBody)
        .setStyle(new Notification.BigTextStyle().bigText(expandedBody));
    // The permission can be revoked between the check and notify, which then throws; the post is
    // logged and dropped.
    try {
      manager.notify(id, builder.build());
    } catch (SecurityException error) {
      Config.log("Notification permission changed: " + error);
    }
  }

  /**
   * Every action uses request code 0, so PendingIntents differ only by action and data. Putting
   * the session in the data URI gives each session its own PendingIntent, and FLAG_UPDATE_CURRENT
   * refreshes the extras of a matching one. Mute has no session and therefore no data.
   */
  private void addAction(Notification.Builder builder, String action, int title, String session) {
    var intent = new Intent(context, BluetoothLeService.class).setAction(action)
        .putExtra(SESSION, session);
    if (session != null) {
      intent.setData(Uri.fromParts("it11-timer", session, null));
    }
    var pending = PendingIntent.getService(context, 0, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    builder.addAction(new Notification.Action.Builder(
        R.drawable.ic_cooking_notification, context.getString(title), pending).build());
  }

  /**
   * Rounds up to whole seconds, so a countdown never shows zero while time remains: 1500 ms gives
   * "00:02".
   */
  private static String duration(long milliseconds) {
    return DateUtils.formatElapsedTime((milliseconds + 999L) / 1000L);
  }

  private static final class TimerCard {
    final int title;
    final String body;
    final long deadline;
    final boolean paused;
    final String session;

    TimerCard(int title, String body, long deadline, boolean paused, String session) {
      this.title = title;
      this.body = body;
      this.deadline = deadline;
      this.paused = paused;
      this.session = session;
    }

    /**
     * Active means counting down or paused; active cards are ongoing and not auto-cancelled.
     */
    boolean isActive() {
      return deadline > 0L || paused;
    }
  }
}
