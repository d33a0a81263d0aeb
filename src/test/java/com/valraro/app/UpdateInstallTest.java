/*
 * Checks the listener behind the unknown-sources button. Clicking it zeroes the updater's stored
 * lastCheck time and opens the system screen for this app's install-from-unknown-sources setting.
 */
package com.valraro.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateInstallTest {
    @Test
    public void unknownSourcesButtonResetsCheckAndOpensSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Seeded with 99, so a 0 read afterwards can only come from the listener.
        activity.getSharedPreferences("valraro_updater", Context.MODE_PRIVATE).edit().putLong("lastCheck", 99L).commit();
        new UnknownSourcesClickListener(activity).onClick(null, 0);
        assertEquals(0L, activity.getSharedPreferences("valraro_updater", Context.MODE_PRIVATE).getLong("lastCheck", -1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next.getAction());
        // The settings screen is aimed at this app's own package through a package: URI.
        assertEquals("package:com.valraro.app", next.getDataString());
    }
}
