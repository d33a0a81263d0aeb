package com.valraro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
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

    @Test
    public void deniedStartLeavesNoPeriodicLoop() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CourierLocationService service = start("job", 10).get();
        assertEquals("denied", CourierLocationService.status);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(service.mainHandler.hasCallbacks(service.periodicTask));
    }
}
