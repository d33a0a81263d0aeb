package com.valraro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.DeliveryStandIn;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CourierTrackingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeliveryStandIn delivery = new DeliveryStandIn();

    @Before
    public void setUp() {
        CourierLocationService.tracking = false;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CookieManager.getInstance().setCookie("https://delivery.example", "session=c1");
    }

    private static ServiceController<CourierLocationService> start(String mode, int interval) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourierLocationService.class)
            .putExtra("mode", mode).putExtra("intervalSeconds", interval).putExtra("userAgent", "UA-test");
        return Robolectric.buildService(CourierLocationService.class, intent).create().startCommand(0, 1);
    }

    private void fix(double lat, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(2.35);
        location.setAccuracy(5);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startPostsFixesStatusOnThenStopEndsIt() throws Exception {
        try (StandInServer server = new StandInServer()) {
            server.handle("/api/", delivery);
            ServiceController<CourierLocationService> controller = start("job", 10);
            assertTrue(CourierLocationService.tracking);
            assertTrue(shadowOf(controller.get()).isLastForegroundNotificationAttached());
            long now = System.currentTimeMillis();
            fix(48.85, now);
            await(() -> "on".equals(CourierLocationService.status));
            assertEquals("on", CourierLocationService.status);
            DeliveryStandIn.Request first = delivery.requests.get(0);
            assertEquals("POST", first.method);
            assertEquals("/api/courier-location", first.path);
            assertEquals("session=c1", first.headers.getFirst("Cookie"));
            assertEquals("UA-test", first.headers.getFirst("User-Agent"));
            assertEquals(48.85, new JSONObject(first.body).getDouble("lat"), 1e-9);
            // A later fix is only kept; it goes out on the next periodic run, ten seconds on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            fix(48.86, now + 6000);
            assertEquals(1, delivery.requests.size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            await(() -> delivery.requests.size() == 2);
            assertEquals(48.86, new JSONObject(delivery.requests.get(1).body).getDouble("lat"), 1e-9);
            controller.withIntent(new Intent("com.valraro.app.COURIER_TRACKING_STOP")).startCommand(0, 2);
            assertFalse(CourierLocationService.tracking);
            assertEquals("stopped", CourierLocationService.status);
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
        }
    }

    private static int pending(CourierLocationService service) {
        synchronized (service.pendingPoints) { return service.pendingPoints.size(); }
    }

    private double lat(int request) throws Exception {
        return new JSONObject(delivery.requests.get(request).body).getDouble("lat");
    }

    @Test
    public void failedReplayKeepsTheBacklogUntilTheDeskAnswers() throws Exception {
        try (StandInServer server = new StandInServer()) {
            server.handle("/api/", delivery.answer(503, "{}"));
            CourierLocationService service = start("job", 10).get();
            long now = System.currentTimeMillis();
            fix(48.81, now);
            await(() -> pending(service) == 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            fix(48.82, now + 6000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // The replay of the first point fails again: it stays queued ahead of the second.
            await(() -> delivery.requests.size() == 3 && pending(service) == 2);
            assertEquals(2, pending(service));
            delivery.answer(200, "{\"active\":true}");
            fix(48.83, now + 12000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            await(() -> delivery.requests.size() == 6);
            assertEquals(48.81, lat(3), 1e-9);
            assertEquals(48.82, lat(4), 1e-9);
            assertEquals(48.83, lat(5), 1e-9);
            assertEquals(0, pending(service));
        }
    }

    @Test
    public void notificationShowsAnExpiredSessionAndABusyDesk() throws Exception {
        try (StandInServer server = new StandInServer()) {
            server.handle("/api/", delivery.answer(401, "{}"));
            CourierLocationService service = start("job", 10).get();
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            long now = System.currentTimeMillis();
            fix(48.85, now);
            await(() -> "expired".equals(CourierLocationService.status));
            assertEquals(app.getString(R.string.courier_expired_text), text(manager));
            delivery.answer(409, "{}");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            fix(48.86, now + 6000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            await(() -> "busy".equals(CourierLocationService.status));
            assertEquals(app.getString(R.string.courier_busy_text), text(manager));
            delivery.answer(200, "{\"active\":true}");
            fix(48.87, now + 12000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            await(() -> "on".equals(CourierLocationService.status) && delivery.requests.size() == 3);
            assertEquals(app.getString(R.string.courier_text), text(manager));
            service.stopTracking("stopped");
        }
    }

    private static String text(NotificationManager manager) {
        return String.valueOf(shadowOf(manager).getNotification(4107).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void deniedStartLeavesNoPeriodicLoop() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CourierLocationService service = start("job", 10).get();
        assertEquals("denied", CourierLocationService.status);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(service.mainHandler.hasCallbacks(service.periodicTask));
    }
}
