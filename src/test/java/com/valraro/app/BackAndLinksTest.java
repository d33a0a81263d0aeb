package com.valraro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BackAndLinksTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView web;

    @Before
    public void start() {
        RuntimeEnvironment.getApplication().getSharedPreferences("valraro_fleet", Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", false).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = shadowOf(activity.getBridge().getWebView());
    }

    @Test
    public void backGoesThroughHistoryThenAsksThePageThenFinishes() {
        web.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("new Event('valraro:back',{cancelable:true})"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"pass\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ownLinksReplaceTheOpenPageAndOthersAreIgnored() {
        Intent foreign = new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/x"));
        controller.newIntent(foreign);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(String.valueOf(web.getLastEvaluatedJavascript()).contains("location.replace"));

        Intent own = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.marketdesk.example/orders/7"));
        controller.newIntent(own);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("location.replace(" + org.json.JSONObject.quote("https://www.marketdesk.example/orders/7") + ");", web.getLastEvaluatedJavascript());
    }

    @Test
    public void languageCookieIsCopiedToTheLocalOriginOnPauseAndResume() {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://delivery.example", "tchahit-language=fr");
        controller.pause();
        assertFalse(MainActivity.resumed);
        assertEquals("fr", MainActivity.languageCode);
        assertTrue(cookies.getCookie("https://localhost").contains("valraro-language=fr"));

        cookies.setCookie("https://delivery.example", "tchahit-language=de");
        cookies.setCookie("https://delivery.example", "tchahit-language=ar");
        controller.resume();
        assertTrue(MainActivity.resumed);
        assertEquals("ar", MainActivity.languageCode);
        assertTrue(cookies.getCookie("https://localhost").contains("valraro-language=ar"));
    }
}
