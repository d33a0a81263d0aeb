/*
 * Shows data-only push messages whose tc field is "1" and that carry a non-empty title as native
 * notifications, then passes the message to the parent plugin service. Every payload field is
 * trimmed and length-capped by truncateText before use. The url field is reduced by
 * sanitizeUrlPath to a single-slash relative path, which buildContentIntent turns into an activity
 * intent. The channel id gets a "_v8" suffix when AppConfig reports an admin level for it,
 * otherwise "_v7". That admin level then drives id reuse, priority, category, lock-screen
 * visibility, vibration and the insistent flag. showNotification is a simpler path that posts
 * plain text under the same suffix rules.
 */
package com.valraro.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Extends the push-notification plugin's service: data-only Valraro messages
 * ("tc" = "1") are shown as native notifications before the message is handed
 * to the plugin.
 */
public class ValraroMessagingService extends MessagingService {

  /**
   * Returns an empty string for null, so callers can call isEmpty and matches without null checks.
   * Otherwise it returns the trimmed value cut to its first max characters, e.g. "  abcdef " with
   * max 3 gives "abc".
   */
  public static String truncateText(String value, int max) {
    if (value == null) return "";
    String trimmed = value.trim();
    return trimmed.length() > max ? trimmed.substring(0, max) : trimmed;
  }

  /**
   * The comparison is exact and case-sensitive, so "Admin" or an empty role falls through to the
   * customer group key.
   */
  public static String roleGroupKey(String role) {
    if ("admin".equals(role)) {
      return "valraro.admin";
    }
    if ("merchant".equals(role)) {
      return "valraro.merchant";
    }
    if ("courier".equals(role)) {
      return "valraro.courier";
    }
    // Missing or unknown roles fall back to the customer group.
    return "valraro.customer";
  }

  /**
   * SINGLE_TOP with CLEAR_TOP reuses a MainActivity already at the top of its task instead of
   * stacking a new one. Callers pass different request codes so the intents of one notification do
   * not merge into a single PendingIntent.
   */
  public static PendingIntent buildContentIntent(int requestCode, Context context, String path) {
    String safePath = sanitizeUrlPath(path);
    Intent contentIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://marketdesk.example" + safePath), context, MainActivity.class);
    contentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return PendingIntent.getActivity(context, requestCode, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Only a path that starts with exactly one slash and has no backslash is kept, after trimming
   * and capping at 300 characters. For example "/orders?id=5" stays as it is, while null, "orders"
   * or "//x" all become "/".
   */
  public static String sanitizeUrlPath(String path) {
    String safePath = truncateText(path, 300);
    if (!safePath.startsWith("/") || safePath.startsWith("//") || safePath.contains("\\")) return "/";
    return safePath;
  }

  /**
   * Titles the notification with the app name. A channel with an admin level gets "_v8"; any other
   * normalized channel gets "_v7", and a null result gives "valraro_general_v7". With alert false
   * it is silent and alerts only once per id. A SecurityException from notify is swallowed, so
   * nothing is shown and no error is raised.
   */
  public static void showNotification(
    Context context,
    int id,
    String channelId,
    String text,
    String path,
    boolean alert
  ) {
    String normalizedChannel = AppConfig.canonicalChannelId(channelId);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
      normalizedChannel != null && AppConfig.adminLevel(normalizedChannel) > 0
        ? normalizedChannel + "_v8"
        : (normalizedChannel == null ? "valraro_general" : normalizedChannel) + "_v7");
    builder.setSmallIcon(R.drawable.ic_stat_valraro);
    builder.setColor(context.getColor(R.color.valraro_brand));
    builder.setContentTitle(context.getString(R.string.app_name));
    builder.setContentText(text);
    builder.setGroup(roleGroupKey("merchant"));
    builder.setOnlyAlertOnce(!alert);
    builder.setSilent(!alert);
    builder.setAutoCancel(true);
    // Request code id + 4 keeps this content intent apart from the id and the id + 1 to + 3 codes
    // used in onMessageReceived.
    builder.setContentIntent(buildContentIntent(id + 4, context, path));
    try {
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null) manager.notify(id, builder.build());
    } catch (SecurityException ignored) {}
  }

  /**
   * A message that has a notification block, or lacks tc "1", skips all native handling and goes
   * straight to the parent call.
   */
  @Override
  public final void onMessageReceived(RemoteMessage remoteMessage) {
    Map<String, String> data = remoteMessage.getData();
    if (
      "1".equals(data.get("tc"))
      && remoteMessage.getNotification() == null
    ) {
      String actions = truncateText(data.get("actions"), 20);
      // Order prompts are not shown while the activity is resumed.
      if (!(MainActivity.resumed && ("accept_refuse".equals(actions) || "open_job".equals(actions)))) {
      String title = truncateText(data.get("title"), 160);
      // A message without a title is never shown natively.
      if (!title.isEmpty()) {
        String body = truncateText(data.get("body"), 500);
        // The requested channel is capped at 60 characters before normalization. A null result
        // selects the general channel.
        String requestedChannel = AppConfig.canonicalChannelId(truncateText(data.get("channelId"), 60));
        String channelId;
        if (requestedChannel != null && AppConfig.adminLevel(requestedChannel) > 0) {
          channelId = requestedChannel + "_v8";
        } else {
          channelId = (requestedChannel == null ? "valraro_general" : requestedChannel) + "_v7";
        }
        // From API 26 a notification needs a registered channel, so if the suffixed id is missing
        // the full channel set is created before posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          NotificationManager manager = getSystemService(NotificationManager.class);
          if (manager != null && manager.getNotificationChannel(channelId) == null) {
            AppConfig.createNotificationChannels(this);
          }
        }
        String role = truncateText(data.get("role"), 20);
        String safePath = sanitizeUrlPath(data.get("url"));
        String safeOrderId = truncateText(data.get("orderId"), 40);
        String safeRestaurantId = truncateText(data.get("restaurantId"), 12);
        // The hash remainder lies in -999999..999999; abs makes it 0..999999 and +1000 gives
        // 1000..1000999. For example, a remainder of -42 gives id 1042. The same notificationId
        // and title therefore update one notification.
        int notificationId = Math.abs((truncateText(data.get("notificationId"), 80) + title).hashCode() % 1000000) + 1000;
        // Admin alerts with a valid tag get a stable id, so a newer alert
        // replaces the previous one instead of stacking.
        int adminLevel = "admin".equals(role) ? AppConfig.adminLevel(channelId) : 0;
        String rawTag = truncateText(data.get("tag"), 40);
        // The tag must be 3 to 40 letters, digits, underscores or hyphens. Tag ids fall in
        // 2000000..2999999, above the hash range, so they cannot collide with hash-based ids.
        if (adminLevel > 0 && rawTag.matches("^[A-Za-z0-9_-]{3,40}$")) {
          notificationId = 2000000 + Math.abs(rawTag.hashCode() % 1000000);
        }
        // Truncating to one character means any insistent value whose first trimmed character is
        // "1" counts. The flag only applies at admin level 5.
        boolean insistent = adminLevel == 5 && "1".equals(truncateText(data.get("insistent"), 1));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.ic_stat_valraro);
        builder.setColor(getColor(R.color.valraro_brand));
        builder.setContentTitle(title);
        builder.setAutoCancel(true);
        // Grouping follows the payload role, so each role's notifications collapse under their own
        // summary.
        builder.setGroup(roleGroupKey(role));
        // High priority for severe admin channels (level 3 and up) or for
        // channels flagged "H" in the channel specs.
        String canonicalChannel = AppConfig.canonicalChannelId(channelId);
        boolean highPriority;
        if (canonicalChannel == null) {
          highPriority = false;
        } else {
          int channelAdminLevel = AppConfig.adminLevel(canonicalChannel);
          if (channelAdminLevel > 0) {
            highPriority = channelAdminLevel >= 3;
          } else {
            highPriority = false;
            // Each channelSpecs entry holds the channel id at index 0 and a priority flag at
            // index 2. A channel not found there keeps default priority.
            for (String[] spec : AppConfig.channelSpecs) {
              if (spec[0].equals(canonicalChannel)) {
                highPriority = "H".equals(spec[2]);
                break;
              }
            }
          }
        }
        builder.setPriority(highPriority ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
        // The checks run in order: level 5 is an alarm, levels 3 and 4 are errors, order prompts
        // count as calls, and everything else is status.
        if (adminLevel == 5) {
          builder.setCategory(NotificationCompat.CATEGORY_ALARM);
        } else if (adminLevel >= 3) {
          builder.setCategory(NotificationCompat.CATEGORY_ERROR);
        } else if ("accept_refuse".equals(actions) || "open_job".equals(actions)) {
          builder.setCategory(NotificationCompat.CATEGORY_CALL);
        } else {
          builder.setCategory(NotificationCompat.CATEGORY_STATUS);
        }
        builder.setContentIntent(buildContentIntent(notificationId, this, safePath));
        if (adminLevel > 0) {
          // Admin alerts: shown on the lock screen and alert on every update.
          builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
          builder.setOnlyAlertOnce(false);
          // Levels 4 and 5 override the priority set above with the maximum.
          if (adminLevel >= 4) builder.setPriority(NotificationCompat.PRIORITY_MAX);
          // The pattern alternates off and on durations in milliseconds, starting with no delay.
          if (adminLevel == 5) builder.setVibrate(new long[]{0, 600, 200, 600, 200, 600, 200, 1000});
        }
        // An empty body leaves only the title; a non-empty body is also used as expandable big
        // text.
        if (!body.isEmpty()) {
          builder.setContentText(body);
          NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
          style.bigText(body);
          builder.setStyle(style);
        }
        // The buttons are added only when the order id has the TCH- form and the restaurant id is
        // 1 to 10 digits. Otherwise the prompt has no buttons.
        if (
          "accept_refuse".equals(actions) &&
          safeOrderId.matches("^TCH-[A-Z0-9-]{8,36}$") &&
          safeRestaurantId.matches("^\\d{1,10}$")
        ) {
          // Accept is a broadcast to NotificationActionReceiver carrying the order, restaurant,
          // channel and notification ids. Refuse opens a dashboard path inside the app instead.
          Intent acceptIntent = new Intent(this, NotificationActionReceiver.class)
            .setAction("com.valraro.app.ORDER_ACCEPT")
            .putExtra("orderId", safeOrderId)
            .putExtra("restaurantId", safeRestaurantId)
            .putExtra("channelId", channelId)
            .putExtra("valraroNotificationId", notificationId);
          // The intent's action and target are the same for every prompt, so the per-notification
          // request code stops FLAG_UPDATE_CURRENT from overwriting the extras of another pending
          // prompt.
          PendingIntent acceptPendingIntent = PendingIntent.getBroadcast(
            this,
            notificationId,
            acceptIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
          );
          // Uri.encode escapes the order id for use in the query string.
          String refusePath = "/restaurant-dashboard?refuse="
            + Uri.encode(safeOrderId) + "#restaurant-orders";
          builder.addAction(new NotificationCompat.Action.Builder(0, getString(R.string.act_accept), acceptPendingIntent).build());
          builder.addAction(0, getString(R.string.act_refuse), buildContentIntent(notificationId + 1, this, refusePath));
        } else if ("open_job".equals(actions)) {
          builder.addAction(0, getString(R.string.act_open_job), buildContentIntent(notificationId + 2, this, safePath));
        }
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        // When the user has disabled notifications nothing is posted, but the message still
        // reaches the parent service below.
        if (notificationManagerCompat.areNotificationsEnabled()) {
          try {
            Notification visibleNotification = builder.build();
            if (insistent) visibleNotification.flags |= Notification.FLAG_INSISTENT;
            notificationManagerCompat.notify(notificationId, visibleNotification);
            // Group summary for the role; only the child notifications alert.
            NotificationCompat.Builder summary = new NotificationCompat.Builder(this, channelId);
            summary.setSmallIcon(R.drawable.ic_stat_valraro);
            summary.setColor(getColor(R.color.valraro_brand));
            summary.setContentTitle(getString(R.string.app_name));
            summary.setGroup(roleGroupKey(role));
            summary.setGroupSummary(true);
            summary.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
            summary.setAutoCancel(true);
            summary.setContentIntent(buildContentIntent(notificationId + 3, this, safePath));
            // The summary id is the hash of the role's group key, so each role has one summary
            // that later messages update.
            notificationManagerCompat.notify(roleGroupKey(role).hashCode(), summary.build());
          } catch (SecurityException ignored) {}
        }
      }
      }
    }
    // Runs whether or not a native notification was shown, so the plugin also receives the
    // message.
    super.onMessageReceived(remoteMessage);
  }
}
