/*
 * Handles the accept action from an order notification by moving the order to preparing on the
 * server. onReceive validates the extras, at once updates the same notification to an accepting
 * state, then keeps the broadcast open with goAsync and hands the work to a worker thread running
 * PushAcceptTask. acceptOrder performs the POST with the WebView's cookies and the stored user
 * agent, and reports success for a 2xx response.
 */
package com.valraro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActionReceiver extends BroadcastReceiver {

  @Override
  public final void onReceive(final Context context, final Intent intent) {
    // Every action other than order accept is ignored.
    if (intent == null || !"com.valraro.app.ORDER_ACCEPT".equals(intent.getAction())) return;

    // Extras are cut to 40, 12 and 60 characters before validation.
    final String orderId = ValraroMessagingService.truncateText(intent.getStringExtra("orderId"), 40);
    final String restaurantId = ValraroMessagingService.truncateText(intent.getStringExtra("restaurantId"), 12);
    final String channelId = ValraroMessagingService.truncateText(intent.getStringExtra("channelId"), 60);
    final int notificationId = intent.getIntExtra("valraroNotificationId", 0);
    // Requires TCH- plus 8 to 36 capitals, digits or hyphens, a branch id of 1 to 10 digits, and a
    // non-zero notification id. Example: TCH-AB12CD34 passes, TCH-AB12 does not.
    if (
      !orderId.matches("^TCH-[A-Z0-9-]{8,36}$") ||
      !restaurantId.matches("^\\d{1,10}$") ||
      notificationId == 0
    ) return;
    final Context appContext = context.getApplicationContext();

    // Retour immediat dans la meme notification, avant l'appel reseau.
    ValraroMessagingService.showNotification(
      appContext, notificationId, channelId, appContext.getString(R.string.push_accepting),
      "/restaurant-dashboard#restaurant-orders", false
    );

    // goAsync keeps the broadcast open after onReceive returns; the pending result goes to the
    // worker thread along with the ids it needs.
    final BroadcastReceiver.PendingResult pending = goAsync();
    Thread worker = new Thread(
      new PushAcceptTask(appContext, orderId, restaurantId, notificationId, channelId, pending),
      "order-accept"
    );
    worker.start();
  }

  public static boolean acceptOrder(Context context, String orderId, String restaurantId) throws IOException, JSONException {
    // Cookies lus ici plutot que passes en parametre.
    String cookies = CookieManager.getInstance().getCookie("https://delivery.example");
    // Without cookies no request is sent and false is returned.
    if (cookies == null || cookies.isEmpty()) return false;

    JSONObject body = new JSONObject();
    body.put("action", "transition_order");
    // parseLong cannot fail for an id that passed the 1-to-10-digit check in onReceive.
    body.put("branchId", Long.parseLong(restaurantId));
    body.put("orderId", orderId);
    body.put("status", "preparing");

    URL url = new URL("https://delivery.example/api/restaurant-dashboard");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(12000);
      connection.setReadTimeout(12000);
      // Redirects are not followed, so a 3xx counts as failure.
      connection.setInstanceFollowRedirects(false);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept", "application/json");
      // Cle d'idempotence stable par commande.
      connection.setRequestProperty("Idempotency-Key", "notif-accept-" + orderId);
      connection.setRequestProperty("X-Valraro-App", "android/1.3.1 (131; direct)");
      connection.setRequestProperty("Origin", "https://delivery.example");
      connection.setRequestProperty("Referer", "https://delivery.example/restaurant-dashboard");
      String userAgent = context.getSharedPreferences("valraro_shell", Context.MODE_PRIVATE).getString("userAgent", "");
      if (userAgent == null) userAgent = "";
      if (!userAgent.isEmpty()) connection.setRequestProperty("User-Agent", userAgent);
      connection.setRequestProperty("Cookie", cookies);

      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(bytes);
      }
      int status = connection.getResponseCode();
      // Only 2xx counts as accepted; network failures reach the caller as IOException.
      return status >= 200 && status < 300;
    } finally {
      connection.disconnect();
    }
  }
}
