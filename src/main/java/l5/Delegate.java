/*
 * Delegate is one class that stands in for many small callback and adapter types, and the `kind`
 * value picks which behaviour an instance has. Each constructor sets `kind` and puts the helper
 * object for that kind into `target`. Each interface method casts `target` to the type its
 * behaviour needs, and some methods also switch on `kind`. A method called on an instance whose
 * `target` has a different type fails with ClassCastException, so callers must match the method to
 * the kind they built. The static `instance` field is one slot shared by the whole process.
 */
package l5;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.emoji2.text.k_2;
import androidx.profileinstaller.ProfileInstallReceiver;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.mlkit.vision.codescanner.internal.GmsBarcodeScanningDelegateActivity;

import g.d0_2;
import g.m0_2;

import g3.k8;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import k.f0_2;
import k.l_2;
import k.y_2;

import l.n_2;

import p0.o0_2;

import p3.d_2;
import p3.e_2;
import p3.f_2;
import p3.h;
import p3.i;
import p3.j_2;

import q0.o;

import q2.m_2;

import t6.p_2;

import v0.g_2;

public final class Delegate implements k_2, c2.b_2, m_2, d_2, y_2, l_2, j1.d_2, n_2, p0.c_2, f_2, e_2, p3.c_2, o, h,
        w3.b_2, g_2 {

    /**
     * Volatile, so a value written on one thread is seen by reads on other threads without extra
     * locking.
     */
    public static volatile Delegate instance;

    // Selects which of the merged behaviours this instance provides.
    public final int kind;

    /**
     * Its runtime type depends on the constructor and kind used. It is the latch, map, set,
     * counter, builder, presenter or task source that the methods below cast to.
     */
    public Object target;

    public Delegate(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Fixed kind 18. Only `target` is kept.
     */
    public Delegate(q2.l_2 target, q2.i config) {
        this.kind = 18;
        this.target = target;
    }

    /**
     * Fixed kind 22. `target` is the request that the default branch of accept writes into its
     * Parcel.
     */
    public Delegate(v2.g_2 client, v2.a_2 target) {
        this.kind = 22;
        this.target = target;
    }

    /**
     * Keeps the application context instead of the context passed in, so the instance does not
     * hold a shorter-lived context such as an activity.
     */
    public Delegate(Context context) {
        this.kind = 2;
        this.target = context.getApplicationContext();
    }

    public Delegate(View view) {
        this.kind = 15;
        // On API 30 and later the view goes into a p0.y_2 whose `j` field is also set to the view.
        // Earlier versions use t1.h. Both are built with 18 as their first argument.
        if (Build.VERSION.SDK_INT >= 30) {
            p0.y_2 controller = new p0.y_2(18, view);
            controller.j = view;
            this.target = controller;
            return;
        }
        this.target = new t1.h(18, view);
    }

    /**
     * Kind 16 gets a one-count latch and kind 17 gets a map. Kind 19 leaves `target` null. Kind 21
     * gets a counter starting at 0. Every other kind gets an empty HashSet, which is the set that
     * VersionReport locks and reads.
     */
    public Delegate(final int kind) {
        this.kind = kind;
        switch (kind) {
            case 16:
                this.target = new CountDownLatch(1);
                return;
            case 17:
                // With true as the third argument, iteration runs from the least to the most
                // recently accessed entry, not in insertion order.
                this.target = new LinkedHashMap<>(0, 0.75f, true);
                return;
            case 19:
                return;
            case 21:
                this.target = new AtomicInteger(0);
                return;
            default:
                this.target = new HashSet<>();
                return;
        }
    }

    public Delegate(ClipData clipData, int source) {
        this.kind = 14;
        // Kind 14. The value stored here is later cast to ContentInfo.Builder by build, j, p and
        // setExtras.
        this.target = com.capacitorjs.plugins.splashscreen.e_2.m(clipData, source);
    }

    @Override
    public final void a(k.n_2 menu, boolean closeAll) {
        // Kind 7 passes the menu to d0_2.s. Every other kind treats `target` as an l.k_2 and
        // forwards the call to its `l` callback when one is set.
        switch (this.kind) {
            case 7:
                ((d0_2) this.target).s(menu);
                return;
            default:
                if (menu instanceof f0_2) {
                    ((f0_2) menu).z.k().c(false);
                }
                y_2 callback = ((l.k_2) this.target).l;
                if (callback != null) {
                    callback.a(menu, closeAll);
                }
                return;
        }
    }

    @Override
    public final void accept(Object object, Object object2) {
        // Both branches write a request and a binder callback that wraps the task source into a
        // Parcel, then send it with a transaction code. The write order must match the order in
        // which the receiving service reads the Parcel.
        switch (this.kind) {
            case 5: {
                j_2 source = (j_2) object2;
                com.google.android.gms.common.internal.a_2 client = (f3.m_2) object;
                l3.e_2 request = (l3.e_2) this.target;
                // Kind 5 gets a Parcel that already carries its header from service.d(). The
                // default branch writes the interface token itself.
                c3.a_2 service = (f3.d0_2) client.q();
                f3.g_2 callback = new f3.g_2(0, source);
                Parcel parcel = service.d();
                f3.d_2.b(parcel, request);
                parcel.writeStrongBinder(callback);
                // A null string goes after the callback to fill the slot the receiver expects
                // there.
                parcel.writeString(null);
                service.j(parcel, 63);
                return;
            }
            default: {
                com.google.android.gms.common.internal.a_2 client = (v2.h) object;
                j_2 source = (j_2) object2;
                v2.f_2 callback = new v2.f_2(1, source);
                c3.a_2 service = (v2.e_2) client.q();
                v2.a_2 request = (v2.a_2) this.target;
                Parcel parcel = Parcel.obtain();
                parcel.writeInterfaceToken(service.d);
                int marker = c3.c_2.a;
                parcel.writeStrongBinder(callback);
                c3.c_2.c(parcel, request);
                // A null binder goes after the request in the same way.
                parcel.writeStrongBinder(null);
                service.a(parcel, 2);
                return;
            }
        }
    }

    @Override
    public final boolean b(View view) {
        // Returns false and leaves the view untouched when behavior.v rejects it. Otherwise it
        // moves the view sideways by its full width and makes it fully transparent.
        SwipeDismissBehavior behavior = (SwipeDismissBehavior) this.target;
        boolean canSwipe = behavior.v(view);
        boolean rtl = false;
        if (canSwipe) {
            if (view.getLayoutDirection() == 1) {
                rtl = true;
            }
            int direction = behavior.d;
            // Direction 0 in right-to-left layout, or direction 1 in left-to-right layout, moves
            // the view left. Every other case moves it right. For example, a view 300 pixels wide
            // with direction 0 in left-to-right layout moves by +300.
            int offset = direction == 0 && rtl || direction == 1 && !rtl ? -view.getWidth() : view.getWidth();
            WeakHashMap views = o0_2.a;
            view.offsetLeftAndRight(offset);
            view.setAlpha(0.0F);
            return true;
        }
        return false;
    }

    @Override
    public final p0.f_2 build() {
        // Builds the platform ContentInfo and wraps it twice to return the p0.f_2 type.
        return new p0.f_2(new q5.c_2(((ContentInfo.Builder) this.target).build()));
    }

    @Override
    public final Object c(p_2 producer, m6.g_2 continuation) {
        // Wraps the producer in a z0.c_2 and hands it to the wrapped target's c, passing the
        // continuation through unchanged.
        return ((g_2) this.target).c(new z0.c_2(producer, null, 0), continuation);
    }

    @Override
    public final void d(Object result) {
        ((CountDownLatch) this.target).countDown();
    }

    @Override
    public final void e(i task) {
        // Acts only when task.k() is false and forwards the task's exception to the source.
        // requireNonNull makes a missing exception throw NullPointerException here instead of
        // passing null on.
        if (!task.k()) {
            j_2 source = (j_2) this.target;
            Exception exception = task.h();
            Objects.requireNonNull(exception);
            source.c(exception);
        }
    }

    @Override
    public final boolean f(k.n_2 menu) {
        // Kind 7 tells the window callback that the menu opened and always returns true. Other
        // kinds return true only when the menu is not the presenter's current menu `j` and the
        // presenter's callback handles it. The getClass calls only throw NullPointerException when
        // their receiver is null.
        switch (this.kind) {
            case 7: {
                Window.Callback callback = ((d0_2) this.target).s.getCallback();
                if (callback != null) {
                    callback.onMenuOpened(108, menu);
                }
                return true;
            }
            default: {
                l.k_2 presenter = (l.k_2) this.target;
                k.n_2 current = presenter.j;
                boolean handled = false;
                if (menu != current) {
                    ((f0_2) menu).A.getClass();
                    presenter.getClass();
                    y_2 callback = presenter.l;
                    if (callback != null) {
                        handled = callback.f(menu);
                    }
                }
                return handled;
            }
        }
    }

    @Override
    public final void g(g3.l_2 callback) {
        androidx.emoji2.text.a_2 threadFactory = new androidx.emoji2.text.a_2("EmojiCompatInitializer");
        // Has at most one worker thread, zero core threads, a 15 second keep-alive and an
        // unbounded queue. Tasks therefore run one at a time, in order, on a thread that exits
        // when idle.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingDeque<>(), threadFactory);
        executor.allowCoreThreadTimeOut(true);
        // The task gets the executor as well as the callback.
        executor.execute(new androidx.emoji2.text.m_2(this, callback, executor, 0));
    }

    @Override
    public final Object get() {
        // Kind 3 builds an a2.k_2 from the stored context and new clock objects. Other kinds
        // return the package name and throw NullPointerException instead of returning null.
        switch (this.kind) {
            case 3: {
                Context context = (Context) ((c2.c_2) this.target).h;
                s5.a_2 wallClock = new s5.a_2();
                p5.a_2 monotonicClock = new p5.a_2();
                return new a2.k_2(context, wallClock, monotonicClock, 4);
            }
            default: {
                String packageName = ((Context) ((h6.a_2) this.target).get()).getPackageName();
                if (packageName == null) {
                    throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
                }
                return packageName;
            }
        }
    }

    @Override
    public final g7.e_2 getData() {
        return ((g_2) this.target).getData();
    }

    @Override
    public final void h() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public final void i(int code, Object data) {
        String string;
        // Codes without a case, including 9, map to an empty string, which is then logged as is.
        switch (code) {
            case 1:
                string = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                string = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                string = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                string = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                string = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                string = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                string = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                string = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                string = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                string = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                string = "";
                break;
        }
        // Codes 6, 7 and 8 are logged as errors with `data` cast to Throwable, so for these codes
        // `data` must be a Throwable or null. Other codes are logged at debug level and `data` is
        // ignored.
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", string);
        } else {
            Log.e("ProfileInstaller", string, (Throwable) data);
        }
        ((ProfileInstallReceiver) this.target).setResultCode(code);
    }

    @Override
    public final void j(Uri uri) {
        com.capacitorjs.plugins.splashscreen.e_2.v((ContentInfo.Builder) this.target, uri);
    }

    @Override
    public final i k(Object options) {
        v5.c_2 scanner = (v5.c_2) this.target;
        boolean available;
        // The scan can start only when options.h is set and some activity resolves for the scan
        // action in the named package. Otherwise the method takes the fallback path below.
        if (((u2.a_2) options).h) {
            PackageManager packageManager = scanner.a.getApplicationContext().getPackageManager();
            if (new Intent().setPackage("com.google.android.gms")
                    .setAction("com.google.android.gms.mlkit.ACTION_SCAN_BARCODE").resolveActivity(packageManager)
                    != null) {
                available = true;
            } else {
                available = false;
            }
        } else {
            available = false;
        }
        p3.o failed;
        // The shared lock keeps concurrent calls from mixing up the pending slot and the one-time
        // flag. Both clock readings are taken first, so each path reports the same start time.
        synchronized (v5.c_2.f) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long currentTimeMillis = System.currentTimeMillis();
            if (available) {
                AtomicReference pending = v5.c_2.e;
                // getAndSet removes the earlier pending pair atomically, so only one caller can
                // cancel the earlier pair's task.
                Pair previous = (Pair) pending.getAndSet(null);
                if (previous != null) {
                    // Cancel the scan that is still waiting for a result.
                    ((p3.o) ((p3.a_2) previous.second).a.i).p(null);
                }
                p3.a_2 cancellation = new p3.a_2();
                j_2 source = new j_2(cancellation.a);
                // The new source and cancellation pair is stored before the activity starts.
                pending.set(new Pair<>(source, cancellation));
                Intent intent = new Intent(scanner.a, GmsBarcodeScanningDelegateActivity.class);
                intent.putExtra("extra_supported_formats", scanner.b.a);
                scanner.b.getClass();
                intent.putExtra("extra_allow_manual_input", false);
                scanner.b.getClass();
                intent.putExtra("extra_enable_auto_zoom", true);
                intent.setFlags(268435456);
                scanner.a.startActivity(intent);
                p3.o task = source.a;
                // The listener gets the start times taken under the lock, so it can report the
                // duration when the task completes.
                task.c(new v5.a_2(scanner, elapsedRealtime, currentTimeMillis));
                return task;
            }
            // The static flag is read and set under the same lock, so r5.h.a runs at most once, on
            // the first unavailable call.
            if (!v5.c_2.g) {
                r5.h.a(scanner.a);
                v5.c_2.g = true;
            }
            // Reports code 200 with the start times, and returns an already failed task carrying
            // the same code.
            scanner.c(200, elapsedRealtime, currentTimeMillis);
            failed = k8.d(new n5.a_2("Waiting for the Barcode UI module to be downloaded.", 200));
        }
        return failed;
    }

    @Override
    public final void l(Exception exception) {
        ((CountDownLatch) this.target).countDown();
    }

    public final k4.d_2 offsetSize(final k4.d_2 size) {
        // Returns sizes of type k4.j_2 unchanged. Any other size is wrapped with the negated
        // target.i(), so an i() of 8 gives a k4.b_2 of -8 around the size.
        if (size instanceof k4.j_2) {
            return size;
        }
        return new k4.b_2(-((k4.i) this.target).i(), size);
    }

    @Override
    public final boolean n(k.n_2 menu, MenuItem menuItem) {
        // Always returns false, so no menu item selection is handled here.
        return false;
    }

    @Override
    public final void onCanceled() {
        ((CountDownLatch) this.target).countDown();
    }

    @Override
    public final void p(int flags) {
        com.capacitorjs.plugins.splashscreen.e_2.u((ContentInfo.Builder) this.target, flags);
    }

    @Override
    public final void setExtras(Bundle bundle) {
        com.capacitorjs.plugins.splashscreen.e_2.w((ContentInfo.Builder) this.target, bundle);
    }

    @Override
    public final void t(k.n_2 menu) {
        m0_2 actionBar = (m0_2) this.target;
        Window.Callback callback = actionBar.b;
        // When actionBar.a.a.o() is true, the panel is reported as closed. Otherwise onMenuOpened
        // is called only if onPreparePanel accepts the menu.
        if (actionBar.a.a.o()) {
            callback.onPanelClosed(108, menu);
            return;
        }
        if (callback.onPreparePanel(0, null, menu)) {
            callback.onMenuOpened(108, menu);
        }
    }
}
