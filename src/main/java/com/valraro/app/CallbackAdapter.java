/*
 * Implements several callback interfaces in one class. It holds two captured objects whose types
 * depend on the interface method called and, for create and execute, on kind. create builds a
 * library version string from the Context or wraps a component factory in a trace section. apply
 * loads a batch of persisted transport events together with their metadata. execute either deletes
 * uploaded events or records dropped-event counts. onActivityResult returns picked media to the
 * caller, and onResult decides whether to show the update dialog. The remaining methods forward to
 * static handlers in the printer and shell plugins.
 */
package com.valraro.app;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Trace;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.emoji2.text.t_2;

import com.getcapacitor.PluginCall;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreConfig;
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.platforminfo.LibraryVersion;

import io.ionic.libs.ioncameralib.view.IONCAMROpenPhotoPickerActivity;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;

import support.VersionExtractorLambda;

/**
 * Callback object shared by several call sites; {@link #kind} selects the
 * behaviour where one interface serves more than one of them, and
 * {@link #first} and {@link #second} hold the captured values.
 */
public final class CallbackAdapter implements UpdateCallback, PermissionCallback, OnApplyWindowInsetsListener,
        ActivityResultCallback, SynchronizationGuard.CriticalSection, SQLiteEventStore.Function, ComponentFactory {
    /**
     * Only create (8 versus any other value) and execute (5 versus any other value) branch on
     * this; every other method ignores it.
     */
    public final int kind;
    /**
     * Each method casts first and second to the types it expects, so pairing them with the wrong
     * method fails with ClassCastException when called.
     */
    public final Object first;
    public final Object second;

    public CallbackAdapter(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object create(ComponentContainer container) {
        switch (kind) {
            case 8:
                {
                    String sdkName = (String) first;
                    VersionExtractorLambda extractor = (VersionExtractorLambda) second;
                    Context context = (Context) container.get(Context.class);
                    String version;
                    // Variant 25 gives the target SDK, 26 the min SDK and 27 the form factor; any
                    // other variant reports the installer package. Each branch falls back to an
                    // empty string.
                    switch (extractor.variant) {
                        case 25:
                            {
                                ApplicationInfo applicationInfo = context.getApplicationInfo();
                                if (applicationInfo != null) {
                                    version = String.valueOf(applicationInfo.targetSdkVersion);
                                    break;
                                }
                                version = "";
                                break;
                            }
                        case 26:
                            {
                                ApplicationInfo applicationInfo = context.getApplicationInfo();
                                if (applicationInfo != null) {
                                    version = String.valueOf(applicationInfo.minSdkVersion);
                                    break;
                                }
                                version = "";
                                break;
                            }
                        case 27:
                            {
                                // The form-factor checks run in order, so a device reporting
                                // several features gets the first match. The embedded feature is
                                // only queried from API 26.
                                int sdkInt = Build.VERSION.SDK_INT;
                                if (context.getPackageManager().hasSystemFeature("android.hardware.type.television")) {
                                    version = "tv";
                                    break;
                                }
                                if (context.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
                                    version = "watch";
                                    break;
                                }
                                if (context.getPackageManager().hasSystemFeature("android.hardware.type.automotive")) {
                                    version = "auto";
                                    break;
                                }
                                if (sdkInt >= 26 && context.getPackageManager()
                                        .hasSystemFeature("android.hardware.type.embedded")) {
                                    version = "embedded";
                                    break;
                                }
                                version = "";
                                break;
                            }
                        default:
                            {
                                String installerPackageName = context.getPackageManager()
                                        .getInstallerPackageName(context.getPackageName());
                                if (installerPackageName != null) {
                                    version = FirebaseCommonRegistrar.safeValue(installerPackageName);
                                    break;
                                }
                                version = "";
                                break;
                            }
                    }
                    return LibraryVersion.create(sdkName, version);
                }
            default:
                {
                    String traceName = (String) first;
                    Component component = (Component) second;
                    // The finally block ends the trace section even when the factory throws, so
                    // begin and end stay paired.
                    try {
                        Trace.beginSection(traceName);
                        return component.getFactory().create(container);
                    } finally {
                        Trace.endSection();
                    }
                }
        }
    }

    /**
     * Reads up to the configured batch size, first for the requested context's priority. It then
     * queries each other priority through a context built from the same backend name and extras
     * until the batch is full. For example, with a batch size of 200 and 150 events found at the
     * requested priority, at most 50 more are read.
     */
    @Override
    public Object apply(Object input) {
        SQLiteEventStore eventStore = (SQLiteEventStore) first;
        TransportContext transportContext = (TransportContext) second;
        SQLiteDatabase database = (SQLiteDatabase) input;
        EventStoreConfig config = eventStore.config;
        List events = eventStore.loadEvents(database, transportContext, config.getLoadBatchSize());
        for (Priority priority : Priority.values()) {
            if (priority != transportContext.getPriority()) {
                int remaining = config.getLoadBatchSize() - events.size();
                // Once the batch is full, all later priorities are skipped.
                if (remaining <= 0) {
                    break;
                }
                t_2 contextBuilder = TransportContext.builder();
                contextBuilder.C(transportContext.getBackendName());
                if (priority == null) {
                    throw new NullPointerException("Null priority");
                }
                contextBuilder.l_3 = priority;
                contextBuilder.k = transportContext.getExtras();
                events.addAll(eventStore.loadEvents(database, contextBuilder.i(), remaining));
            }
        }
        HashMap<Long, Set<SQLiteEventStore.Metadata>> metadataByEvent = new HashMap<>();
        // Builds an IN clause from the loaded numeric ids; for example, ids 4, 9 and 12 give
        // "event_id IN (4,9,12)".
        StringBuilder selection = new StringBuilder("event_id IN (");
        for (int index = 0; index < events.size(); index++) {
            selection.append(((PersistedEvent) events.get(index)).getId());
            if (index < events.size() - 1) {
                selection.append(',');
            }
        }
        selection.append(')');
        Cursor cursor = database.query("event_metadata", new String[]{"event_id", "name", "value"}, selection.toString(),
                null, null, null, null);
        // Groups metadata rows by event id. The cursor is closed in finally even if reading fails.
        try {
            while (cursor.moveToNext()) {
                long eventId = cursor.getLong(0);
                Set<SQLiteEventStore.Metadata> metadata = metadataByEvent.get(eventId);
                if (metadata == null) {
                    metadata = new HashSet<>();
                    metadataByEvent.put(eventId, metadata);
                }
                metadata.add(new SQLiteEventStore.Metadata(cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        // Attach the loaded metadata to each event.
        ListIterator iterator = events.listIterator();
        while (iterator.hasNext()) {
            PersistedEvent event = (PersistedEvent) iterator.next();
            long eventId = event.getId();
            // Events with no metadata rows stay in the list unchanged.
            if (!metadataByEvent.containsKey(eventId)) {
                continue;
            }
            EventInternal.Builder eventBuilder = event.getEvent().toBuilder();
            for (SQLiteEventStore.Metadata metadata : metadataByEvent.get(eventId)) {
                eventBuilder.addMetadata(metadata.key, metadata.value);
            }
            TransportContext eventContext = event.getTransportContext();
            EventInternal merged = eventBuilder.build();
            // Replaces the element in place through the iterator, keeping the list's order and
            // size.
            iterator.set(PersistedEvent.create(eventId, eventContext, merged));
        }
        return events;
    }

    @Override
    public void onPermissionResult(boolean granted) {
        ValraroPrinterPlugin.handlePermissionResult((ValraroPrinterPlugin) first, (PluginCall) second, granted);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        return ValraroShellPlugin.applyWindowInsets((ValraroShellPlugin) first, (WebView) second, view, insets);
    }

    /**
     * first holds the selection limit, where a value of zero or less means no limit. A non-empty
     * selection is cut to that limit, and each kept URI is passed to activity.f before the result
     * is set. An empty selection finishes with result code 0.
     */
    @Override
    public void onActivityResult(Object result) {
        Ref.IntRef limit = (Ref.IntRef) first;
        IONCAMROpenPhotoPickerActivity activity = (IONCAMROpenPhotoPickerActivity) second;
        List uris = (List) result;
        if (!uris.isEmpty()) {
            // For example, a limit of 3 with five URIs keeps the first three, and a limit of 1
            // keeps only the first. A limit at or above the list size keeps a copy of the whole
            // list.
            int maxCount = limit.element;
            if (maxCount > 0) {
                if (maxCount < 0) {
                    throw new IllegalArgumentException("Requested element count " + maxCount + " is less than zero.");
                }
                List emptyList = CollectionsKt.emptyList();
                if (maxCount != 0) {
                    if (maxCount >= uris.size()) {
                        uris = CollectionsKt.toList(uris);
                    } else if (maxCount == 1) {
                        if (uris.isEmpty()) {
                            throw new NoSuchElementException("List is empty.");
                        }
                        uris = CollectionsKt.listOf(uris.get(0));
                    } else {
                        ArrayList taken = new ArrayList<>(maxCount);
                        Iterator iterator = uris.iterator();
                        int count = 0;
                        while (iterator.hasNext()) {
                            taken.add(iterator.next());
                            if (++count == maxCount) {
                                break;
                            }
                        }
                        int size = taken.size();
                        if (size != 0) {
                            emptyList = size != 1 ? taken : CollectionsKt.listOf(taken.get(0));
                        }
                        uris = emptyList;
                    }
                } else {
                    uris = emptyList;
                }
            }
            Log.d("PhotoPicker", "Selected URIs: " + uris);
            Intent intent = new Intent();
            // With several URIs the first becomes the ClipData built by newUri and the rest are
            // appended. A single URI is set as the intent data.
            if (uris.size() > 1) {
                ClipData clipData = ClipData.newUri(activity.getContentResolver(), "Selected Media", (Uri) uris.get(0));
                activity.f((Uri) uris.get(0));
                int size = uris.size();
                for (int index = 1; index < size; index++) {
                    clipData.addItem(new ClipData.Item((Uri) uris.get(index)));
                    activity.f((Uri) uris.get(index));
                }
                intent.setClipData(clipData);
            } else {
                intent.setData((Uri) uris.get(0));
                activity.f((Uri) uris.get(0));
            }
            // Grants the receiving side read access to the returned content URIs; -1 is the OK
            // result code.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.setResult(-1, intent);
            activity.finish();
            return;
        }
        Log.d("PhotoPicker", "No media selected");
        activity.setResult(0);
        activity.finish();
    }

    /**
     * In kind 5, deletes the given events by id. In any other kind, it records each log source's
     * count from the map as dropped events with reason INVALID_PAYLOD.
     */
    @Override
    public Object execute() {
        switch (kind) {
            case 5:
                {
                    Uploader uploader = (Uploader) first;
                    Iterable events = (Iterable) second;
                    SQLiteEventStore eventStore = (SQLiteEventStore) uploader.eventStore;
                    // The delete runs only when there is at least one event.
                    if (events.iterator().hasNext()) {
                        String statement = "DELETE FROM events WHERE _id in " + SQLiteEventStore.toIdList(events);
                        eventStore.getDb().compileStatement(statement).execute();
                    }
                    return null;
                }
            default:
                {
                    Uploader uploader = (Uploader) first;
                    for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) second).entrySet()) {
                        ClientHealthMetricsStore metricsStore = uploader.clientHealthMetricsStore;
                        long droppedCount = ((Integer) entry.getValue()).intValue();
                        String logSource = (String) entry.getKey();
                        metricsStore.recordLogEventDropped(droppedCount, LogEventDropped.Reason.INVALID_PAYLOD, logSource);
                    }
                    return null;
                }
        }
    }

    /**
     * Treats 131 as this build's code. A null info, or a newer version while the activity is
     * finishing, changes nothing. A version that is not newer clears any stored requiredCode.
     * Otherwise the update is either required, and shown every time, or optional, and passed
     * through a rollout bucket and a once-per-day limit.
     */
    @Override
    public void onResult(UpdateInfo info, String message) {
        MainActivity activity = (MainActivity) first;
        SharedPreferences prefs = (SharedPreferences) second;
        if (info != null && info.versionCode > 131 && !activity.isFinishing()) {
            // The update is required when forced or when this build (131) is below the minimum.
            boolean required;
            // For example, with forced false and minSupportedCode 140 the update is required; with
            // minSupportedCode 120 it is optional.
            if (!info.forced && 131 >= info.minSupportedCode) {
                required = false;
            } else {
                required = true;
            }
            if (required) {
                // A required update's code is persisted; it is removed once an offered update
                // becomes optional.
                prefs.edit().putInt("requiredCode", info.versionCode).apply();
            } else {
                prefs.edit().remove("requiredCode").apply();
            }
            if (!required) {
                int rolloutPercent = info.rolloutPercent;
                // A rollout of 100 or more shows the update to every install, and 0 or less to
                // none.
                if (rolloutPercent < 100) {
                    if (rolloutPercent <= 0) {
                        return;
                    }
                    // Stable per-install bucket (0-99) derived from a random salt and the version.
                    String salt = prefs.getString("rolloutSalt", "");
                    if (salt.isEmpty()) {
                        salt = UUID.randomUUID().toString();
                        prefs.edit().putString("rolloutSalt", salt).apply();
                    }
                    // If hashing throws, the exception is swallowed and the code continues to the
                    // day check as if the install were inside the rollout.
                    try {
                        byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + ":" + info.versionCode).getBytes("UTF-8"));
                        // The first four digest bytes form an unsigned value from 0 to 4294967295,
                        // and its remainder by 100 is the bucket. Installs whose bucket is at or
                        // above rolloutPercent skip this version; for example, bucket 37 shows at
                        // 40 percent but not at 30. The stored salt keeps the bucket fixed per
                        // version.
                        if (((digest[0] & 0xffL) << 24 | (digest[1] & 0xffL) << 16 | (digest[2] & 0xffL) << 8 | digest[3] & 0xffL)
                                % 100L >= info.rolloutPercent) {
                            return;
                        }
                    } catch (Exception ignored) {}
                }
            }
            // Locale.ROOT keeps the day string's format independent of the device locale. Optional
            // updates show at most once per day, while required ones ignore the stored day.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
            if (required || !today.equals(prefs.getString("lastShownDay", ""))) {
                if (!required) {
                    prefs.edit().putString("lastShownDay", today).apply();
                }
                UpdateDialog.show(activity, info, required);
            }
        } else if (info != null && info.versionCode <= 131) {
            // When the offered version is not newer, any stale requirement is dropped.
            prefs.edit().remove("requiredCode").apply();
        }
    }
}
