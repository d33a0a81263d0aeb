/*
 * The once-a-day fleet run: reports this install's build and device to the delivery desk, in the
 * style of the app's other native requests, and stores the day so the run happens once a day.
 */
package com.valraro.app;

import android.content.SharedPreferences;
import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public abstract class FleetLogger {

    /** Sends the day's report; lastDay is stored once the desk has taken it (2xx). */
    public static void run(SharedPreferences prefs, String today) {
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject()
                .put("day", today)
                .put("versionCode", 131)
                .put("versionName", "1.3.1")
                .put("channel", "direct")
                .put("sdk", Build.VERSION.SDK_INT)
                .put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER)
                .put("model", Build.MODEL == null ? "" : Build.MODEL);
            connection = (HttpURLConnection) new URL("https://delivery.example/api/fleet").openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Valraro-App", "android/1.3.1 (131; direct)");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                prefs.edit().putString("lastDay", today).apply();
            }
        } catch (Exception ignored) {
            // Without the desk, the run is tried again at the next start.
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
