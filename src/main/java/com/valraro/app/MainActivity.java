/*
 * Hosts the app's web bridge activity and ties native state to the WebView. onCreate registers
 * plugins, tags the WebView user agent and stores it for native requests, may start a once-a-day
 * inventory run, and posts startup tasks. onNewIntent routes incoming own links into the loaded
 * page. On pause and resume, the language cookie is copied from the site to the local origin and
 * resumed is updated for other classes to read. Resume may also start an update check, at most
 * every six hours unless a newer build is required.
 */
package com.valraro.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  public static volatile boolean resumed = false;
  public static volatile String languageCode = "";
  /**
   * Matches the language cookie only as a whole entry, at the start of the string or after a
   * semicolon. That entry set to fr captures fr; any value other than ar, fr or en does not match.
   */
  public static final Pattern languageCookiePattern = Pattern.compile("(?:^|;\\s*)tchahit-language=(ar|fr|en)(?:;|$)");

  public static void syncLanguageFromCookie() {
    // Recopie la langue choisie sur le site vers l'origine locale du WebView.
    try {
      CookieManager manager = CookieManager.getInstance();
      String cookies = manager.getCookie("https://delivery.example");
      if (cookies != null) {
        Matcher matcher = languageCookiePattern.matcher(cookies);
        if (matcher.find()) {
          languageCode = matcher.group(1);
          // The copy lasts one year (31 536 000 s), and flush writes the cookie store so the copy
          // survives a restart.
          manager.setCookie(
            "https://localhost",
            "valraro-language=" + matcher.group(1) + "; Path=/; Max-Age=31536000; Secure; SameSite=Lax"
          );
          manager.flush();
        }
      }
    } catch (Exception ignored) {
    }
  }

  public final Handler uiHandler = new Handler(Looper.getMainLooper());

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    final Intent intent = getIntent();
    // Read before super.onCreate; true when the app was opened through a link, which skips the
    // offline start below.
    final boolean onDeepLink = intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
      && intent.getData() != null;

    // Plugins are registered before super.onCreate so they are in place when the bridge is set up
    // there.
    registerPlugin(ValraroShellPlugin.class);
    registerPlugin(ValraroPrinterPlugin.class);
    super.onCreate(savedInstanceState);
    AppConfig.createNotificationChannels(this);

    WebView.setWebContentsDebuggingEnabled(false);
    WebView webView = getBridge() != null ? getBridge().getWebView() : null;
    if (webView != null) {
      String agent = webView.getSettings().getUserAgentString();
      if (agent == null) agent = "";
      // Retire un ancien marqueur de build avant d'ajouter le marqueur courant.
      agent = agent.replaceAll("\\s*ValraroBuild/\\d+ \\([a-z]+\\)", "");
      // Example: a user agent already ending in the marker for build 130 loses it and gets the 131
      // marker, so repeated launches never stack markers.
      agent = (agent + " ValraroBuild/131 (direct)").trim();
      webView.getSettings().setUserAgentString(agent);
      webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
      // Memorise le user agent du WebView pour les requetes natives.
      getSharedPreferences("valraro_shell", MODE_PRIVATE)
        .edit()
        .putString("userAgent", webView.getSettings().getUserAgentString())
        .apply();
      // Web authentication is turned on only where the WebView reports support; a RuntimeException
      // from it does not stop startup.
      try {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
          WebSettingsCompat.setWebAuthenticationSupport(webView.getSettings(), WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
        }
      } catch (RuntimeException ignored) {
      }
    }
    // Inventaire au plus une fois par jour (GMT+1).
    final Context appContext = getApplicationContext();
    // Enabled unless the flag was stored as false. It runs on the shared shell executor only when
    // today's date in GMT+1, formatted yyyy-MM-dd, differs from the stored lastDay.
    if (appContext.getSharedPreferences("valraro_fleet", MODE_PRIVATE).getBoolean("enabled", true)) {
      SharedPreferences fleetPrefs = appContext.getSharedPreferences("valraro_fleet", MODE_PRIVATE);
      DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
      format.setTimeZone(TimeZone.getTimeZone("GMT+01:00"));
      String today = format.format(new Date());
      if (!today.equals(fleetPrefs.getString("lastDay", ""))) {
        ShellExecutors.executor.execute(() -> FleetLogger.run(fleetPrefs, today));
      }
    }

    // Sans reseau et sans lien entrant, lance la caisse hors ligne si elle est prete.
    if (!onDeepLink && webView != null) {
      ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivity != null) {
        boolean online;
        try {
          NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
          // Offline means no capabilities for the active network or no internet capability.
          online = capabilities != null
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception ignored) {
          // En cas de doute, on garde le chargement normal.
          online = true;
        }
        // The task is posted only when offline and the point-of-sale flag posOfflineReady is set.
        if (!online && getSharedPreferences("valraro_shell", MODE_PRIVATE).getBoolean("posOfflineReady", false)) {
          webView.post(new OfflinePosTask(webView));
        }
      }
    }

    // Runs six seconds after creation; onDestroy removes it if the activity goes first.
    uiHandler.postDelayed(new StartupTask(this), 6000);

    getOnBackPressedDispatcher().addCallback(this, new MainBackPressedCallback(this));
  }


  @Override
  public final void onDestroy() {
    // Passing null clears every pending callback and message, including the six-second task.
    uiHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  // App deja ouverte : le lien arrive ici et s'ouvre dans le WebView existant.
  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
    Uri data = intent.getData();
    // Only URLs accepted by isOwnUrl are loaded; the data is then cleared so the intent no longer
    // carries the link.
    if (data == null || !ValraroShellPlugin.isOwnUrl(data.toString())) return;
    intent.setData(null);
    WebView webView = getBridge() != null ? getBridge().getWebView() : null;
    if (webView != null) {
      String url = data.toString();
      // JSONObject.quote turns the URL into an escaped JavaScript string literal; location.replace
      // changes the page without adding a history entry.
      webView.post(() -> webView.evaluateJavascript("location.replace(" + JSONObject.quote(url) + ");", null));
    }
  }

  @Override
  public final void onPause() {
    resumed = false;
    syncLanguageFromCookie();
    super.onPause();
  }

  @Override
  public final void onResume() {
    super.onResume();
    resumed = true;
    // Language sync runs on both pause and resume, so a change made in the page is copied either
    // way.
    syncLanguageFromCookie();
    // No check starts while an update dialog is showing.
    if (UpdateManager.dialogShowing) return;
    SharedPreferences updaterPrefs = getSharedPreferences("valraro_updater", MODE_PRIVATE);
    long now = System.currentTimeMillis();
    // 131 : code de version de cette build.
    boolean locked = updaterPrefs.getInt("requiredCode", 0) > 131;
    // Due after six hours (21 600 000 ms); a required code above this build forces a check on
    // every resume. Example: a last check five hours ago with requiredCode 0 means no check.
    boolean due = now - updaterPrefs.getLong("lastCheck", 0) >= 6L * 3600L * 1000L;
    if (!locked && !due) return;
    // lastCheck is written before the check starts, so unless locked, another resume within six
    // hours will not queue a second check.
    updaterPrefs.edit().putLong("lastCheck", now).apply();
    Runnable updateCheck = () -> UpdateManager.check(this, updaterPrefs);
    UpdateManager.executor.execute(() -> updateCheck.run());
  }
}
