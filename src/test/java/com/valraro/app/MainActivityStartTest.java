/*
 * Starts MainActivity under Robolectric and checks what a launch sets up: the two bridge plugins,
 * the first page loaded, the notification channels, the extended user agent and its saved copy,
 * web authentication support, and a once-a-day fleet report posted to a local HTTP server. A
 * second test cuts connectivity and turns off the fleet report, then shows that the first page
 * switches to the point-of-sale address only after the shell preferences mark it ready offline.
 * Work the launch hands to ShellExecutors.executor is waited on by submitting an empty task and
 * blocking on it.
 */
package com.valraro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** Starts the app as its launcher does; also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startJoinsEveryPart() throws Exception {
        // Records each fleet request as its body, a space, then its X-Valraro-App header, so the
        // number of reports and their content can be checked.
        List<String> fleet = new ArrayList<>();
        try (StandInServer server = new StandInServer()) {
            server.handle("/api/fleet", exchange -> {
                fleet.add(new String(exchange.getRequestBody().readAllBytes()) + " " + exchange.getRequestHeaders().getFirst("X-Valraro-App"));
                // A 204 with length -1 sends no response body, and closing the exchange completes
                // the response.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            });
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Blocking on an empty task is the barrier for the fleet report started during the
            // launch, so that fleet holds it before the assertions run.
            ShellExecutors.executor.submit(() -> { }).get();
            WebView webView = activity.getBridge().getWebView();
            System.out.println("Started MainActivity: plugins " + activity.getBridge().getPluginIds()
                + ", loaded URL " + shadowOf(webView).getLastLoadedUrl());

            assertEquals(List.of("ValraroShell", "ValraroPrinter"), activity.getBridge().getPluginIds());
            assertEquals("https://localhost/", shadowOf(webView).getLastLoadedUrl());
            NotificationManager notifications = activity.getSystemService(NotificationManager.class);
            assertNotNull(notifications.getNotificationChannel("valraro_orders_v7"));
            assertNotNull(notifications.getNotificationChannel("valraro_admin_l5_v8"));
            String agent = webView.getSettings().getUserAgentString();
            // The agent keeps the WebView's own text and gains a build suffix with code 131 and
            // channel direct; the full agent must also be saved in valraro_shell under userAgent.
            assertTrue(agent.endsWith(" ValraroBuild/131 (direct)"));
            assertEquals(agent, activity.getSharedPreferences("valraro_shell", Context.MODE_PRIVATE).getString("userAgent", null));
            assertEquals(WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP, WebSettingsCompat.getWebAuthenticationSupport(webView.getSettings()));
            assertEquals(1, fleet.size());
            // Exactly one report, whose JSON body carries versionCode 131 and whose header,
            // appended after a space, reads android/1.3.1 (131; direct).
            assertTrue(fleet.get(0), fleet.get(0).contains("\"versionCode\":131") && fleet.get(0).endsWith("android/1.3.1 (131; direct)"));
            // lastDay is recorded by the first run; the second launch below sends nothing further
            // to the server.
            assertFalse(activity.getSharedPreferences("valraro_fleet", Context.MODE_PRIVATE).getString("lastDay", "").isEmpty());

            // A second start the same day makes no second fleet run.
            Robolectric.buildActivity(MainActivity.class).setup();
            ShellExecutors.executor.submit(() -> { }).get();
            assertEquals(1, fleet.size());

            // Six seconds on, the startup task explains the notification permission.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            // The latest alert dialog is identified as the notification permission explanation by
            // its title string.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(dialog);
            assertEquals(activity.getString(R.string.perm_notifications_title), shadowOf(dialog).getTitle().toString());
        }
    }

    @Test
    public void offlineStartOpensThePointOfSaleOnlyWhenReady() {
        // The application context shares its preferences with every activity built afterwards, so
        // values written here are read by the launches below.
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the device look offline for both launches.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // commit() writes synchronously, so the fleet report is already off when the first launch
        // runs.
        app.getSharedPreferences("valraro_fleet", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).commit();
        MainActivity notReady = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Without posOfflineReady the offline launch keeps the local start page.
        assertEquals("https://localhost/", shadowOf(notReady.getBridge().getWebView()).getLastLoadedUrl());

        // With posOfflineReady true, the same offline launch loads the point-of-sale page instead.
        app.getSharedPreferences("valraro_shell", Context.MODE_PRIVATE).edit().putBoolean("posOfflineReady", true).commit();
        MainActivity ready = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://marketdesk.example/pos", shadowOf(ready.getBridge().getWebView()).getLastLoadedUrl());
    }
}
