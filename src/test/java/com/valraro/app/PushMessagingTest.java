/*
 * Feeds data messages to ValraroMessagingService as MESSAGING_EVENT intents and checks the
 * notifications it posts through the shadow NotificationManager: channel, category, actions,
 * grouping, priority and alarm flags. Action intents taken from posted notifications are then
 * delivered to MainActivity or sent, to check what they do. Accepting an order calls a local HTTP
 * server with the WebView session cookie and replaces the prompt with a result notification.
 * awaitText polls for that replacement, which arrives from a worker thread.
 */
package com.valraro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.DeliveryStandIn;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);

    /** Delivers a push message the way Firebase does: the MESSAGING_EVENT intent with its data as extras. */
    private static void push(String... pairs) {
        // Every message gets the tc extra, then the remaining arguments are read as key and value
        // pairs; an odd count throws at pairs[i + 1].
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("tc", "1");
        for (int i = 0; i < pairs.length; i += 2) intent.putExtra(pairs[i], pairs[i + 1]);
        // Builds and creates the service, then passes the intent to onStartCommand with flags 0
        // and start id 1.
        Robolectric.buildService(ValraroMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static void pushOrder() {
        // A merchant order with accept and refuse actions; orderId and restaurantId are what the
        // accept request later sends.
        push("title", "New order", "body", "2 pizzas", "channelId", "valraro_orders", "role", "merchant",
            "actions", "accept_refuse", "orderId", "TCH-AB12CD34", "restaurantId", "42", "notificationId", "n1");
    }

    private List<Notification> shown() {
        return shadowOf(manager).getAllNotifications();
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void orderMessageShowsAcceptRefuseOnOrdersChannel() {
        pushOrder();
        // The order prompt is the notification with actions; the group summary has none.
        Notification order = shown().stream().filter(n -> n.actions != null).findFirst().get();
        // The channelId valraro_orders in the message is posted on the versioned channel
        // valraro_orders_v7.
        assertEquals("valraro_orders_v7", order.getChannelId());
        assertEquals("New order", String.valueOf(order.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Accept", String.valueOf(order.actions[0].title));
        assertEquals("Refuse", String.valueOf(order.actions[1].title));
        assertEquals(Notification.CATEGORY_CALL, order.category);
        // A group summary is posted alongside the prompt.
        assertTrue(shown().stream().anyMatch(n -> (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0));
    }

    @Test
    public void openJobActionLoadsItsPathInTheRunningApp() {
        push("title", "New job", "channelId", "valraro_courier", "role", "courier", "actions", "open_job", "url", "/courier/jobs/9");
        Notification job = shown().stream().filter(n -> n.actions != null).findFirst().get();
        assertEquals("Open job", String.valueOf(job.actions[0].title));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // The action's saved intent reaches the running activity through newIntent; the path from
        // the url key is resolved against the app's origin and loaded with location.replace.
        app.newIntent(shadowOf(job.actions[0].actionIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("location.replace(" + JSONObject.quote("https://marketdesk.example/courier/jobs/9") + ");",
            shadowOf(app.get().getBridge().getWebView()).getLastEvaluatedJavascript());
        app.pause().stop().destroy(); // order prompts stay hidden while the app is resumed
    }

    @Test
    public void adminLevelFiveIsAnInsistentAlarm() {
        push("title", "Order late", "channelId", "valraro_admin_l5", "role", "admin", "insistent", "1", "tag", "late-1");
        // The alarm is the notification that is not the group summary.
        Notification alarm = shown().stream().filter(n -> (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0).findFirst().get();
        assertEquals("valraro_admin_l5_v8", alarm.getChannelId());
        assertEquals(Notification.CATEGORY_ALARM, alarm.category);
        assertEquals(Notification.PRIORITY_MAX, alarm.priority);
        // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or the shade
        // is opened.
        assertNotEquals(0, alarm.flags & Notification.FLAG_INSISTENT);
        assertEquals(Notification.VISIBILITY_PUBLIC, alarm.visibility);
        assertNotEquals(null, manager.getNotificationChannel("valraro_admin_l5_v8"));
    }

    @Test
    public void messageWithoutTitleIsIgnored() {
        push("body", "no title", "channelId", "valraro_orders");
        // Without a title nothing is posted, not even a group summary.
        assertEquals(0, shown().size());
    }

    @Test
    public void acceptPostsTransitionThenShowsAcceptedOrFailed() throws Exception {
        // The session cookie for the delivery origin must be forwarded in the accept request.
        CookieManager.getInstance().setCookie("https://delivery.example", "session=s1");
        DeliveryStandIn delivery = new DeliveryStandIn();
        try (StandInServer server = new StandInServer()) {
            server.handle("/api/", delivery);
            pushOrder();
            Notification order = shown().stream().filter(n -> n.actions != null).findFirst().get();
            // Sending action 0 runs Accept.
            order.actions[0].actionIntent.send();
            assertEquals("Order accepted", awaitText("Order accepted"));
            // Once accepted, no notification with actions remains.
            assertTrue("replaces the order prompt", shown().stream().noneMatch(n -> n.actions != null));
            DeliveryStandIn.Request request = delivery.requests.get(0);
            assertEquals("/api/restaurant-dashboard", request.path);
            assertEquals("session=s1", request.headers.getFirst("Cookie"));
            // The idempotency key is notif-accept- followed by the order id, so repeated accepts
            // of one order share one key.
            assertEquals("notif-accept-TCH-AB12CD34", request.headers.getFirst("Idempotency-Key"));
            assertTrue(request.body, request.body.contains("\"action\":\"transition_order\""));
            // The restaurantId string 42 is sent as the number branchId 42.
            assertTrue(request.body, request.body.contains("\"branchId\":42"));
            // The next reply is a 500, so the second accept must end in the failure text.
            delivery.answer(500, "{}");
            order.actions[0].actionIntent.send();
            assertEquals("Could not accept the order", awaitText("Could not accept the order"));
        }
    }

    /** Runs the broadcast, then waits for the accept worker thread to replace the order's notification. */
    private String awaitText(String expected) throws InterruptedException {
        // last holds the text of the latest posted notification that is neither a prompt nor a
        // summary; after 200 rounds of 20 ms, about four seconds, the last text seen is returned
        // so the caller's assertEquals shows it.
        String last = null;
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shown()) {
                if (n.actions == null && (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) last = text(n);
            }
            if (expected.equals(last)) return last;
            Thread.sleep(20);
        }
        return last;
    }
}
