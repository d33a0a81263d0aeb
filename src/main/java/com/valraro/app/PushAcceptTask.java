/*
 * Runs the accept-order request for a notification action, replaces the notification with the
 * outcome and finishes the broadcast's PendingResult. There are three paths: success, a false
 * result and a thrown error. Each one shows one notification under the same id and channel, then calls
 * finish once, which lets the system release the held broadcast.
 */
package com.valraro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.Uri;

/**
 * Accepts an order from a push notification action, reports the outcome through a new
 * notification and finishes the pending broadcast.
 */
public final class PushAcceptTask implements Runnable {

    public final Context context;
    public final String orderId;
    public final String restaurantId;
    public final int notificationId;
    public final String channelId;
    /**
     * Keeps the broadcast open while this task runs; every exit path of run finishes it once.
     */
    public final BroadcastReceiver.PendingResult pendingResult;

    public PushAcceptTask(Context context, String orderId, String restaurantId, int notificationId, String channelId, BroadcastReceiver.PendingResult pendingResult) {
        this.context = context;
        this.orderId = orderId;
        this.restaurantId = restaurantId;
        this.notificationId = notificationId;
        this.channelId = channelId;
        this.pendingResult = pendingResult;
    }

    @Override
    public void run() {
        boolean ok;
        int messageId;

        try {
            ok = NotificationActionReceiver.acceptOrder(context, orderId, restaurantId);
            // A false return from acceptOrder is an ordinary failure handled further down, unlike
            // an exception.
            messageId = ok ? R.string.push_accepted : R.string.push_accept_failed;
        } catch (Exception e) {
            ValraroMessagingService.showNotification(context, notificationId, channelId, context.getString(R.string.push_accept_failed),
                    "/restaurant-dashboard?order=" + Uri.encode(orderId) + "#restaurant-orders", true);
            pendingResult.finish();
            return;
        } catch (Throwable t) {
            ValraroMessagingService.showNotification(context, notificationId, channelId, context.getString(R.string.push_accept_failed),
                    "/restaurant-dashboard?order=" + Uri.encode(orderId) + "#restaurant-orders", true);
            pendingResult.finish();
            throw t;
        }

        String message = context.getString(messageId);
        String url;
        boolean failed;

        // Success links to the general orders list. Failure links to the specific order, with
        // orderId URI-encoded (for example, 'a b' becomes 'a%20b'), and marks the notification as
        // failed.
        if (ok) {
            url = "/restaurant-dashboard#restaurant-orders";
            failed = false;
        } else {
            url = "/restaurant-dashboard?order=" + Uri.encode(orderId) + "#restaurant-orders";
            failed = true;
        }

        ValraroMessagingService.showNotification(context, notificationId, channelId, message, url, failed);
        pendingResult.finish();
    }
}
