/*
 * Runs a foreground location service that collects GPS or network fixes and posts them as JSON to
 * the backend, using the WebView's session cookies. onStartCommand picks job or idle mode and a
 * clamped interval, goes foreground, then registers location listeners on the main looper and
 * schedules periodicTask on mainHandler. Fixes land in lastLocation. sendCurrentLocation turns the
 * newest fix into a payload and hands it to a single-thread executor, which posts it through
 * postLocation. Points whose post returns false are queued in pendingPoints and replayed while
 * under 110 seconds old. Static volatile fields expose tracking state and status, and stopTracking
 * tears it all down.
 */
package com.valraro.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import channels.NotificationChannelFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CourierLocationService extends Service implements LocationListener {
  private static final String CHANNEL_ID = "valraro_courier_live_v2";
  private static final int NOTIFICATION_ID = 4107;
  private static final String ACTION_STOP = "com.valraro.app.COURIER_TRACKING_STOP";
  private static final String MODE_JOB = "job";
  private static final String MODE_IDLE = "idle";
  /**
   * Queued points whose at timestamp is older than this (110 000 ms) are dropped by
   * flushPendingPoints instead of replayed.
   */
  private static final long STALE_FIX_MS = 110L * 1000L;

  /**
   * Static and volatile because status and lastSuccessMillis are written from both the main thread
   * and the executor thread, and the fields are readable without an instance.
   */
  public static volatile boolean tracking = false;
  public static volatile long lastSuccessMillis = 0;
  public static volatile String status = "idle";
  public static volatile String mode = MODE_JOB;

  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Points whose post returned false, oldest first; drained by flushPendingPoints and cleared by
   * stopTracking.
   */
  public final ArrayDeque<JSONObject> pendingPoints = new ArrayDeque<>();
  public LocationManager locationManager;
  public Location lastLocation;
  /**
   * Fix time of the last location turned into a payload, so the same fix is not posted twice.
   */
  public long lastFixTime = 0;
  /**
   * Seconds between scheduled sends; replaced by the clamped value from each start intent.
   */
  public int intervalSeconds = 10;
  public String userAgent = "";
  /**
   * Posted with a delay of intervalSeconds whenever a session starts or changes, and removed again
   * on stop or destroy.
   */
  public final ActionRunnable periodicTask = new ActionRunnable(0, this);

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    // A missing intent or the notification's stop action ends the session; every path returns
    // START_NOT_STICKY, so the system does not recreate the service after killing it.
    if (intent == null || ACTION_STOP.equals(intent.getAction())) {
      stopTracking("stopped");
      return START_NOT_STICKY;
    }
    String requestedMode = MODE_IDLE.equals(intent.getStringExtra("mode"))
      ? MODE_IDLE : MODE_JOB;
    // Borne la cadence demandee selon le mode.
    int requested = MODE_IDLE.equals(requestedMode)
      ? intent.getIntExtra("intervalSeconds", 60)
      : intent.getIntExtra("intervalSeconds", 10);
    // Idle defaults to 60 and is clamped to 60..120 s; job defaults to 10 and is clamped to 5..120
    // s. Example: job with 3 gives 5, idle with 30 gives 60, either with 300 gives 120.
    if (MODE_IDLE.equals(requestedMode)) {
      requested = Math.max(60, Math.min(120, requested));
    } else {
      requested = Math.max(5, Math.min(120, requested));
    }
    // Une session deja active ne redemarre que si le mode ou la cadence change.
    boolean sessionChanged = tracking && (!requestedMode.equals(mode) || requested != intervalSeconds);
    // The sessionChanged comparison above must run before these assignments overwrite the old mode
    // and interval.
    mode = requestedMode;
    intervalSeconds = requested;
    String ua = intent.getStringExtra("userAgent");
    // Used for the User-Agent header in postLocation; empty means the header is left out.
    userAgent = ua != null ? ua : "";
    // Passe au premier plan avec la notification de suivi.
    try {
      // If building or starting the foreground notification throws, the session stops with status
      // not_allowed.
      Notification notification = buildNotification();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      } else {
        startForeground(NOTIFICATION_ID, notification);
      }
    } catch (Exception e) {
      stopTracking("not_allowed");
      return START_NOT_STICKY;
    }
    // On a first start, listeners are registered and the first periodic run is set one interval
    // ahead. A running session re-registers only when mode or interval changed, removing the old
    // registration first so the new rate and distance apply. Otherwise only the notification was
    // refreshed.
    if (!tracking) {
      tracking = true;
      status = "starting";
      startLocationUpdates();
      mainHandler.removeCallbacks(periodicTask);
      mainHandler.postDelayed(periodicTask, intervalSeconds * 1000L);
    } else if (sessionChanged) {
      if (locationManager != null) {
        try { locationManager.removeUpdates(this); } catch (Exception e) {}
      }
      startLocationUpdates();
      mainHandler.removeCallbacks(periodicTask);
      mainHandler.postDelayed(periodicTask, intervalSeconds * 1000L);
    }
    return START_NOT_STICKY;
  }

  @Override
  public final IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public final void onDestroy() {
    // The listener and timer are undone only while still tracking, since stopTracking already does
    // both; shutdown lets tasks already queued on the executor finish but accepts no new ones.
    if (tracking) {
      tracking = false;
      mainHandler.removeCallbacks(periodicTask);
      if (locationManager != null) {
        try { locationManager.removeUpdates(this); } catch (Exception e) {}
      }
    }
    executor.shutdown();
    super.onDestroy();
  }

  @Override
  public final void onLocationChanged(Location location) {
    // Keeps the new fix if it is the first, more than 15 s newer than the kept one, or at least as
    // accurate (smaller radius). Example: with a kept fix at t=0 and 20 m, a 35 m fix at t=10 s is
    // ignored, but the same fix at t=16 s replaces it.
    boolean immediate = lastLocation == null;
    if (
      lastLocation == null ||
      location.getTime() > lastLocation.getTime() + 15_000L ||
      location.getAccuracy() <= lastLocation.getAccuracy()
    ) {
      lastLocation = location;
    }
    // Only the first fix this instance receives is sent at once; later fixes are only stored here.
    if (immediate) {
      sendCurrentLocation();
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public final void onStatusChanged(String provider, int newStatus, Bundle extras) {}

  @Override
  public final void onProviderEnabled(String provider) {
    // Re-registers a provider that comes back on, with the same interval and distance as
    // startLocationUpdates. gps needs fine permission, and a refused registration is ignored
    // rather than stopping the session.
    if (!tracking || locationManager == null) return;
    boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    if ("gps".equals(provider) && !fine) return;
    try {
      locationManager.requestLocationUpdates(
        provider, getIntervalMillis(), MODE_IDLE.equals(mode) ? 0 : 10, this, Looper.getMainLooper()
      );
    } catch (SecurityException | IllegalArgumentException e) {
    }
  }

  @Override
  public final void onProviderDisabled(String provider) {}

  public final void startLocationUpdates() {
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
      == PackageManager.PERMISSION_GRANTED;
    boolean coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
      == PackageManager.PERMISSION_GRANTED;
    // Needs fine or coarse permission; without either, or without a LocationManager, the session
    // stops as denied.
    if (locationManager == null || (!fine && !coarse)) {
      stopTracking("denied");
      return;
    }
    long intervalMillis = getIntervalMillis();
    // Idle uses 0 m, so updates come by time alone; job also asks for at least 10 m of movement.
    float meters = MODE_IDLE.equals(mode) ? 0 : 10;
    // GPS is registered only with fine permission and only if the device lists it. The network
    // provider is also registered when present, so both can feed onLocationChanged.
    if (fine) {
      boolean hasGps = false;
      try {
        hasGps = locationManager != null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
      } catch (Exception e) {}
      if (hasGps) {
        try {
          locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, intervalMillis, meters, this, Looper.getMainLooper()
          );
        } catch (SecurityException | IllegalArgumentException e) {
          // A refused registration on a listed provider ends the session as unavailable.
          stopTracking("unavailable");
          return;
        }
      }
    }
    boolean hasNetwork = false;
    try {
      hasNetwork = locationManager != null && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
    } catch (Exception e) {}
    // Without a network provider this returns with only GPS registered, or with nothing registered
    // if GPS was absent too.
    if (!hasNetwork) return;
    try {
      locationManager.requestLocationUpdates(
        LocationManager.NETWORK_PROVIDER, intervalMillis, meters, this, Looper.getMainLooper()
      );
    } catch (SecurityException | IllegalArgumentException e) {
      stopTracking("unavailable");
    }
  }

  /**
   * Idle asks for fixes at the send interval; job asks twice as often, with a floor of 2 s.
   * Example: job 10 s gives 5000 ms, job 5 s gives 2500 ms, idle 60 s gives 60000 ms.
   */
  public final long getIntervalMillis() {
    if (MODE_IDLE.equals(mode)) return intervalSeconds * 1000L;
    return Math.max(2000L, intervalSeconds * 500L);
  }

  public final void sendCurrentLocation() {
    // lastLocation is read once, so a fix arriving mid-method cannot change what is sent.
    Location snapshot = lastLocation;
    if (!tracking || snapshot == null) return;
    // A fix no newer than the last one sent is not posted again; only the backlog gets another
    // try.
    if (snapshot.getTime() <= lastFixTime) {
      if (!pendingPoints.isEmpty()) flushPendingPoints();
      return;
    }
    lastFixTime = snapshot.getTime();
    JSONObject payload = new JSONObject();
    try {
      payload.put("lat", snapshot.getLatitude());
      payload.put("lng", snapshot.getLongitude());
      // Missing accuracy, bearing or speed become JSON null. A zero fix time falls back to the
      // current clock, so the staleness check in flushPendingPoints still has a timestamp.
      payload.put("accuracy", snapshot.hasAccuracy() ? (double) snapshot.getAccuracy() : JSONObject.NULL);
      payload.put("heading", snapshot.hasBearing() ? (double) snapshot.getBearing() : JSONObject.NULL);
      payload.put("speed", snapshot.hasSpeed() ? (double) snapshot.getSpeed() : JSONObject.NULL);
      payload.put("at", snapshot.getTime() > 0 ? snapshot.getTime() : System.currentTimeMillis());
    } catch (Exception e) {
      return;
    }
    // Rejoue d'abord les positions en attente.
    if (!pendingPoints.isEmpty()) flushPendingPoints();
    // The executor has one thread and runs tasks in order, so the backlog submitted by the flush
    // above goes out before this point. A false result keeps the point for replay; true triggers
    // another flush.
    executor.execute(() -> {
      if (postLocation(payload)) {
        flushPendingPoints();
      } else {
        enqueuePoint(payload);
      }
    });
  }

  private void enqueuePoint(JSONObject payload) {
    synchronized (pendingPoints) { pendingPoints.addLast(payload); }
  }

  public final void flushPendingPoints() {
    // Drains the whole queue and keeps only points at most 110 s old. Example: now=1 000 000 ms
    // gives freshAfter=890 000, so a point at 880 000 is dropped and one at 900 000 is kept.
    long freshAfter = System.currentTimeMillis() - STALE_FIX_MS;
    ArrayDeque<JSONObject> toSend = new ArrayDeque<>();
    // The main thread and the executor both reach the queue, so it is only touched under its lock.
    synchronized (pendingPoints) {
      Iterator<JSONObject> iterator = pendingPoints.iterator();
      while (iterator.hasNext()) {
        JSONObject point = iterator.next();
        iterator.remove();
        // Ne rejoue jamais une position trop ancienne.
        if (point.optLong("at", 0) >= freshAfter) toSend.addLast(point);
      }
    }
    if (toSend.isEmpty()) return;
    // Kept points are posted in order on the executor; sending stops at the first post that
    // returns false, and that point and the ones after it go back to the queue.
    executor.execute(() -> {
      while (!toSend.isEmpty() && postLocation(toSend.peekFirst())) toSend.pollFirst();
      for (JSONObject point : toSend) enqueuePoint(point);
    });
  }

  // Envoie une position ; false si elle est a rejouer plus tard.
  public final boolean postLocation(JSONObject payload) {
    // Returns true when the point needs no replay, including rejected and session cases. It
    // returns false only for responses from 500 up and for exceptions, which also set status to
    // retrying.
    HttpURLConnection connection = null;
    try {
      URL url = new URL("https://delivery.example/api/courier-location");
      connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      // Redirects are not followed, so a 3xx falls into the non-2xx branch and counts as done.
      connection.setInstanceFollowRedirects(false);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("X-Valraro-App", "android/1.3.1 (131; direct)");
      connection.setRequestProperty("Origin", "https://delivery.example");
      connection.setRequestProperty("Referer", "https://delivery.example/courier-dashboard");
      if (!userAgent.isEmpty()) connection.setRequestProperty("User-Agent", userAgent);
      // Authenticates with the WebView's cookies for the site. With none, nothing is sent, the
      // notification shows expired, and returning true keeps the point out of the queue.
      String cookies = CookieManager.getInstance().getCookie("https://delivery.example");
      if (cookies == null || cookies.isEmpty()) {
        mainHandler.post(() -> updateNotification("expired"));
        return true;
      }
      connection.setRequestProperty("Cookie", cookies);
      byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body);
      }
      int code = connection.getResponseCode();
      // Codes from 400 up are read from the error stream; only the first read, up to 4096 bytes,
      // is scanned for the active flag.
      InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
      String text = "";
      if (stream != null) {
        try (InputStream input = stream) {
          byte[] buffer = new byte[4096];
          int length = input.read(buffer);
          if (length > 0) {
            text = new String(buffer, 0, length, StandardCharsets.UTF_8);
          }
        }
      }
      // Outcomes: 409 in idle shows on. 409 in job, or a job body with active false, shows busy.
      // 401 or 403 shows expired. Other non-2xx codes are dropped below 500 and kept from 500 up.
      // A 2xx not caught above records lastSuccessMillis and status on.
      boolean inactive = text.contains("\"active\":false");
      boolean idleMode = MODE_IDLE.equals(mode);
      if (code == 409 && idleMode) {
        // Notification updates go through mainHandler because this method runs on the executor
        // thread.
        mainHandler.post(() -> updateNotification("on"));
        return true;
      }
      if (code == 409 || (inactive && !idleMode)) {
        mainHandler.post(() -> updateNotification("busy"));
        return code < 500;
      }
      if (code == 401 || code == 403) {
        mainHandler.post(() -> updateNotification("expired"));
        return true;
      }
      if (code < 200 || code >= 300) {
        // 5xx : la position reste a rejouer.
        return code < 500;
      }
      lastSuccessMillis = System.currentTimeMillis();
      // A success after an expired or busy answer puts the notification's usual text back.
      if (!"on".equals(status)) mainHandler.post(() -> updateNotification("on"));
      status = "on";
      return true;
    } catch (Exception e) {
      status = "retrying";
      return false;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Called on the stop action, denial, foreground failure and provider errors. It drops the queue
   * so nothing is replayed after the session ends, and removes the notification as the service
   * leaves the foreground.
   */
  public final void stopTracking(String nextStatus) {
    tracking = false;
    synchronized (pendingPoints) { pendingPoints.clear(); }
    status = nextStatus;
    mainHandler.removeCallbacks(periodicTask);
    if (locationManager != null) {
      try { locationManager.removeUpdates(this); } catch (Exception e) {}
    }
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  public final Notification buildNotification() {
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // On Android 8 and later the channel is built and registered before each use; the platform
    // allows creating an existing channel again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
      NotificationChannelFactory.prepare(manager);
      NotificationChannelFactory.prepareDefaults();
      NotificationChannel channel = NotificationSetup.courierLiveChannel(getString(R.string.ch_courier_location));
      channel.setDescription(getString(R.string.ch_courier_location_d));
      NotificationSetup.hideBadge(channel);
      NotificationSetup.clearSound(channel);
      NotificationSetup.disableVibration(channel);
      NotificationSetup.disableLights(channel);
      manager.createNotificationChannel(channel);
    }
    Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Distinct request codes 0 and 1 keep the open and stop PendingIntents apart; the stop intent
    // comes back to onStartCommand with ACTION_STOP.
    PendingIntent openPending = PendingIntent.getActivity(
      this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    Intent stop = new Intent(this, CourierLocationService.class).setAction(ACTION_STOP);
    PendingIntent stopPending = PendingIntent.getService(
      this, 1, stop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    // Title and text depend on mode, so a mode change shows once the notification is rebuilt; an
    // expired or busy status from postLocation replaces the text.
    boolean idle = MODE_IDLE.equals(mode);
    int titleId = idle ? R.string.courier_idle_title : R.string.courier_title;
    int textId = "expired".equals(status) ? R.string.courier_expired_text
      : "busy".equals(status) ? R.string.courier_busy_text
      : idle ? R.string.courier_idle_text : R.string.courier_text;
    String title = getString(titleId);
    String text = getString(textId);
    String stopLabel = getString(R.string.courier_stop);
    // Marked ongoing and alert-once, so re-posting it for status changes stays silent.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_valraro)
      .setColor(getColor(R.color.valraro_brand))
      .setContentTitle(title)
      .setContentText(text)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setContentIntent(openPending)
      .addAction(0, stopLabel, stopPending);
    return builder.build();
  }

  private void updateNotification(String requestedStatus) {
    // The status is stored even after tracking stopped, but the notification is re-posted only
    // while tracking and on Android 8 or later.
    status = requestedStatus;
    if (!tracking) return;
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    manager.notify(NOTIFICATION_ID, buildNotification());
  }
}
