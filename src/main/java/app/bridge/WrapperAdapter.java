/*
 * Wraps one object in target and uses the int kind to decide how target is read, so one class can
 * serve many small callback interfaces. Each constructor sets kind and builds or stores target,
 * several of them choosing an implementation by Build.VERSION.SDK_INT. The callback methods cast
 * target to the type they expect and forward to it, and b, n, t and toString also switch on kind.
 * A method only works for the kind whose target type it casts to; on another kind the cast throws
 * ClassCastException.
 */
package app.bridge;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.emoji2.text.q_2;
import androidx.fragment.app.z0_2;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.LocationResult;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.mlkit.vision.codescanner.internal.GmsBarcodeScanningDelegateActivity;

import g.m0_2;

import g3.f7_2;
import g3.tc;

import g7.g0_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import k.f_2;
import k.g_2;
import k.h;
import k.l_2;
import k.p_2;

import l.g2_2;
import l.k_2;
import l.z2_2;

import l1.g1_2;
import l1.i0_2;
import l1.j0;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

import p0.e_2;
import p0.o0_2;
import p0.p1_2;
import p0.r_2;
import p0.s1_2;
import p0.t1_2;
import p0.u1;
import p0.v1_2;
import p0.w1;

import p3.d_2;
import p3.i;
import p3.o;

import q2.j_2;

import r2.y_2;

import t1.n_2;

import v0.u0_2;
import v0.v0_2;

public class WrapperAdapter implements q_2, j_2, c2.b_2, g2_2, l_2, g1_2, d_2, e_2, n_2, r_2, d.b_2 {
    /**
     * Set once by a constructor; b, n, t and toString branch on it, and it tells which casts on
     * target will succeed.
     */
    public final int kind;
    /**
     * Not final and public, so it can be replaced after construction; the int-only constructor
     * leaves it null for kinds other than 17, 18 and 22.
     */
    public Object target;

    public WrapperAdapter(EditText editText) {
        this.kind = 2;
        this.target = new a1.d_2(editText);
    }

    public WrapperAdapter(ContentInfo contentInfo) {
        this.kind = 15;
        // Calling getClass on the argument throws NullPointerException at once for a null
        // ContentInfo instead of failing later in d, o, m or r.
        contentInfo.getClass();
        this.target = (ContentInfo) contentInfo;
    }

    public WrapperAdapter(Window window, View view) {
        this.kind = 16;
        l5.c_2 delegate = new l5.c_2(view);
        // Checks run from the highest level down, so each device gets the newest matching class:
        // level 35 or higher w1, 30 to 34 v1_2, 26 to 29 u1, below 26 t1_2, all sharing the same
        // l5.c_2 built from the view.
        if (Build.VERSION.SDK_INT >= 35) {
            this.target = new w1(window, delegate);
            return;
        }
        if (Build.VERSION.SDK_INT >= 30) {
            this.target = new v1_2(window, delegate);
        } else if (Build.VERSION.SDK_INT >= 26) {
            this.target = new u1(window, delegate);
        } else {
            this.target = new t1_2(window, delegate);
        }
    }

    public WrapperAdapter(int kind) {
        this.kind = kind;
        // Kind 18 hands this adapter to the q0 object it creates, so that object can reach back
        // into the adapter.
        switch (kind) {
            case 17:
                this.target = new o();
                return;
            case 18:
                if (Build.VERSION.SDK_INT >= 26) {
                    this.target = new q0.g_2(this);
                    return;
                } else {
                    this.target = new q0.f_2(this);
                    return;
                }
            case 22:
                this.target = new g0_2(v0_2.b);
                return;
            default:
                return;
        }
    }

    public WrapperAdapter(Uri uri, ClipDescription clipDescription, Uri linkUri) {
        this.kind = 19;
        // Level 25 and above gets r0.e_2; older levels get a2.k_2 with the same three arguments
        // plus the constant 15.
        if (Build.VERSION.SDK_INT >= 25) {
            this.target = new r0.e_2(uri, clipDescription, linkUri);
        } else {
            this.target = new a2.k_2(uri, clipDescription, linkUri, 15);
        }
    }

    public WrapperAdapter(Set set) {
        this.kind = 0;
        this.target = new HashMap();
        for (DelegateHolder holder : (Set<DelegateHolder>) set) {
            ((HashMap) this.target).put(RegistryKey.class, holder.delegate);
        }
    }

    public WrapperAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Cancels every pending callback on the handler, finds the list entry whose b is this menu,
     * and posts an f_2 for it and the entry after it. If the menu is not in the list, nothing is
     * posted.
     */
    @Override
    public void a(k.n_2 menu, p_2 item) {
        h menuBuilder = (h) this.target;
        menuBuilder.m.removeCallbacksAndMessages(null);
        ArrayList<g_2> list = menuBuilder.o;
        int index = 0;
        // Linear search by reference; index ends at -1 when no entry matches.
        while (true) {
            if (index >= list.size()) {
                index = -1;
                break;
            } else if (menu == list.get(index).b) {
                break;
            } else {
                index++;
            }
        }
        if (index != -1) {
            int nextIndex = index + 1;
            g_2 next = null;
            // With three entries and a match at index 2, nextIndex is 3, which is not below the
            // size, so next stays null.
            if (nextIndex < list.size()) {
                next = list.get(nextIndex);
            }
            // Runs 200 ms later on the uptime clock, with menu as the token so g can cancel just
            // this post.
            menuBuilder.m.postAtTime(new f_2(this, next, item, menu), menu, SystemClock.uptimeMillis() + 200);
        }
    }

    /**
     * Kind 23 rebuilds the dialog's inset callback from the new insets; every other kind stores
     * the insets on the CoordinatorLayout. Both paths return the insets unchanged.
     */
    @Override
    public s1_2 b(View view, s1_2 insets) {
        switch (this.kind) {
            case 23: {
                v3.e_2 dialog = (v3.e_2) this.target;
                v3.d_2 previous = dialog.t;
                // Removes the old callback first, so the behavior's list never keeps a callback
                // built from stale insets.
                if (previous != null) {
                    dialog.m.Y.remove(previous);
                }
                dialog.t = new v3.d_2(dialog.p, insets);
                dialog.t.b(dialog.getWindow());
                BottomSheetBehavior behavior = dialog.m;
                v3.d_2 current = dialog.t;
                ArrayList callbacks = behavior.Y;
                // The contains check keeps a single copy of the current callback in the list.
                if (!callbacks.contains(current)) {
                    callbacks.add(current);
                }
                return insets;
            }
            default: {
                p1_2 impl = insets.a;
                CoordinatorLayout layout = (CoordinatorLayout) this.target;
                // Work and a relayout happen only when the insets differ from the stored ones, so
                // repeated identical insets cost nothing.
                if (!Objects.equals(layout.u, insets)) {
                    layout.u = insets;
                    boolean hasTopInset = insets.d() > 0;
                    layout.v = hasTopInset;
                    // The layout skips drawing only when insets.d() is zero or less and it has no
                    // background; either one alone keeps drawing on.
                    layout.setWillNotDraw(!hasTopInset && layout.getBackground() == null);
                    if (!impl.m()) {
                        int childCount = layout.getChildCount();
                        for (int childIndex = 0; childIndex < childCount; childIndex++) {
                            View child = layout.getChildAt(childIndex);
                            WeakHashMap viewState = o0_2.a;
                            if (child.getFitsSystemWindows() && ((z.d_2) child.getLayoutParams()).a != null
                                    && impl.m()) {
                                break;
                            }
                        }
                    }
                    layout.requestLayout();
                }
                return insets;
            }
        }
    }

    @Override
    public Object c() {
        return this;
    }

    @Override
    public ClipData d() {
        return ((ContentInfo) this.target).getClip();
    }

    /**
     * Resumes the d7.h target once from the finished task. A non-null exception is checked first
     * and wins over the task's d flag; the flag leads to l(null), and otherwise the task's result
     * is resumed.
     */
    @Override
    public void e(i task) {
        Exception error = task.h();
        if (error != null) {
            ((d7.h) this.target).resumeWith(f7_2.a(error));
        } else if (((o) task).d) {
            ((d7.h) this.target).l(null);
        } else {
            ((d7.h) this.target).resumeWith(task.i());
        }
    }

    /**
     * Cancels only the callbacks posted with this menu as token, the ones that a queued.
     */
    @Override
    public void g(k.n_2 menu, MenuItem item) {
        ((h) this.target).m.removeCallbacksAndMessages(menu);
    }

    /**
     * Reads the context from the h6.a_2 provider on each call and builds a new h2.j_2 every time;
     * nothing is cached.
     */
    @Override
    public Object get() {
        Context context = (Context) ((h6.a_2) this.target).get();
        int version = h2.j_2.k;
        return new h2.j_2(version, context, "com.google.android.datatransport.events");
    }

    @Override
    public void h(Object output) {
        GmsBarcodeScanningDelegateActivity gmsBarcodeScanningDelegateActivity = (GmsBarcodeScanningDelegateActivity) this.target;
        d.a_2 results = (d.a_2) output;
        Intent intent = results.i;
        // Success needs result code -1, the platform's RESULT_OK, plus an intent carrying the
        // barcode bytes; anything else takes the error path.
        if (results.h_2 == -1 && intent != null && intent.hasExtra("extra_barcode_result")) {
            byte[] byteArrayExtra = intent.getByteArrayExtra("extra_barcode_result");
            y_2.f(byteArrayExtra);
            Parcelable.Creator<tc> creator = tc.CREATOR;
            y_2.f(creator);
            Parcel obtain = Parcel.obtain();
            obtain.unmarshall(byteArrayExtra, 0, byteArrayExtra.length);
            // unmarshall leaves the read position at the end of the data, so it is reset to 0
            // before the creator reads the fields.
            obtain.setDataPosition(0);
            tc barcode = creator.createFromParcel(obtain);
            // Returns the Parcel to the platform pool once the barcode has been read out.
            obtain.recycle();
            v5.c_2.d(new t5.a_2(new t1.h(26, barcode)), 0);
        } else {
            // When the intent is null or has no error code, 13 is reported.
            v5.c_2.d(null, intent != null ? intent.getIntExtra("extra_error_code", 13) : 13);
        }
        // Runs on both paths, so the activity closes whether the scan succeeded or failed.
        gmsBarcodeScanningDelegateActivity.finish();
    }

    @Override
    public String[] f() {
        return ((WebViewProviderFactoryBoundaryInterface) this.target).getSupportedFeatures();
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        // The raw object from the factory is passed with the boundary interface class to n7.b_2.a,
        // and the result is cast to that interface.
        return (StaticsBoundaryInterface) n7.b_2.a(StaticsBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.target).getStatics());
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        return (WebViewProviderBoundaryInterface) n7.b_2.a(WebViewProviderBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.target).createWebView(webView));
    }

    /**
     * For kind 10, returns true only when a callback is set and the toolbar's N handles the item
     * or its listener's onMenuItemSelected with 0 returns true; every other kind returns false.
     */
    @Override
    public boolean n(k.n_2 menu, MenuItem item) {
        switch (this.kind) {
            case 10: {
                l.n_2 callback = ((ActionMenuView) this.target).H;
                boolean handled = false;
                if (callback != null) {
                    Toolbar toolbar = (Toolbar) ((l5.c_2) callback).i;
                    boolean selected;
                    if (toolbar.N.a(item)) {
                        selected = true;
                    } else {
                        z2_2 listener = toolbar.P;
                        selected = listener != null ? ((m0_2) ((t1.h) listener).i).b.onMenuItemSelected(0, item) : false;
                    }
                    if (selected) {
                        handled = true;
                    }
                }
                return handled;
            }
            default:
                return false;
        }
    }

    /**
     * Kind 10 forwards to the ActionMenuView's C callback when one is set. Other kinds treat
     * target as a Toolbar, notify its providers, then its V delegate.
     */
    @Override
    public void t(k.n_2 menu) {
        switch (this.kind) {
            case 10:
                l_2 l_2Callback = ((ActionMenuView) this.target).C;
                if (l_2Callback != null) {
                    l_2Callback.t(menu);
                    return;
                }
                return;
            default:
                Toolbar toolbar = (Toolbar) this.target;
                k_2 presenter = toolbar.h.A;
                // Providers are told only when there is no presenter or its h() is false; V is
                // told in either case.
                if (presenter == null || !presenter.h()) {
                    for (p0.n_2 provider : (CopyOnWriteArrayList<p0.n_2>) toolbar.N.b) {
                        ((z0_2) provider).a.t(menu);
                    }
                }
                l5.c_2 delegate = toolbar.V;
                if (delegate != null) {
                    delegate.t(menu);
                    return;
                }
                return;
        }
    }

    @Override
    public ContentInfo o() {
        return (ContentInfo) this.target;
    }

    @Override
    public View p(int index) {
        return ((i0_2) this.target).u(index);
    }

    @Override
    public int m() {
        return ((ContentInfo) this.target).getFlags();
    }

    @Override
    public int r() {
        return ((ContentInfo) this.target).getSource();
    }

    @Override
    public int q() {
        return ((i0_2) this.target).E();
    }

    /**
     * Subtracts F() from the manager's n field.
     */
    @Override
    public int i() {
        i0_2 layoutManager = (i0_2) this.target;
        return layoutManager.n - layoutManager.F();
    }

    /**
     * Returns false to stop at the first match with the target string, after marking the emoji;
     * any other span returns true to keep going.
     */
    @Override
    public boolean j(CharSequence charSequence, int start, int end, androidx.emoji2.text.y_2 emoji) {
        String sequence = charSequence.subSequence(start, end).toString();
        String targetAndroidxUi = (String) this.target;
        if (TextUtils.equals(sequence, targetAndroidxUi)) {
            // Keeps the low two bits of c, sets the 4 bit and clears all higher bits: c = 9
            // becomes (9 & 3) | 4 = 5.
            emoji.c = (emoji.c & 3) | 4;
            return false;
        }
        return true;
    }

    /**
     * Left edge widened by the params' b.left and the left margin: left 100, b.left 8, margin 4
     * gives 88.
     */
    @Override
    public int k(View view) {
        j0 layoutParams = (j0) view.getLayoutParams();
        return view.getLeft() - ((j0) view.getLayoutParams()).b.left - layoutParams.leftMargin;
    }

    /**
     * Right edge widened the same way to the right: right 200, b.right 8, margin 4 gives 212.
     */
    @Override
    public int s(View view) {
        j0 layoutParams = (j0) view.getLayoutParams();
        return view.getRight() + ((j0) view.getLayoutParams()).b.right + layoutParams.rightMargin;
    }

    @Override
    public void l(l3.b_2 callback) {
        callback.a((LocationResult) this.target);
    }

    @Override
    public String toString() {
        // Only kind 15 prints its ContentInfo; other kinds use Object's default form.
        switch (this.kind) {
            case 15:
                return "ContentInfoCompat{" + this.target + "}";
            default:
                return super.toString();
        }
    }

    /**
     * Reads the raw stored value and maps the h7.c_2.b marker to null, since the flow stores that
     * marker instead of null.
     */
    public u0_2 getCurrentState() {
        g0_2 stateFlow = (g0_2) this.target;
        t1.h nullSymbol = h7.c_2.b;
        Object value = g0_2.l.get(stateFlow);
        return (u0_2) (value == nullSymbol ? null : value);
    }

    /**
     * Retries until h swaps the value it read for the new one, so a concurrent change just forces
     * another pass over the rules below.
     */
    public void setCurrentState(u0_2 newState) {
        u6.h.e("newState", newState);
        g0_2 stateFlow = (g0_2) this.target;
        Object update;
        Object expected;
        // Compare-and-set loop; the null symbol stands for a null state in the stored value.
        do {
            update = h7.c_2.b;
            expected = g0_2.l.get(stateFlow);
            if (expected == update) {
                expected = null;
            }
            u0_2 current = (u0_2) expected;
            // A v0.o0_2 state, a null state or one equal to v0_2.b is always replaced. A v0.c_2
            // state is replaced only by a higher a: 3 to 5 replaces, 3 to 2 keeps 3. A v0.m0_2
            // state is kept, and any other type throws.
            if (current instanceof v0.o0_2 ? false : !u6.h.a(current, v0_2.b)) {
                if (!(current instanceof v0.c_2)) {
                    if (!(current instanceof v0.m0_2)) {
                        throw new androidx.fragment.app.g0_2();
                    }
                } else if (newState.a > current.a) {
                    current = newState;
                }
            } else {
                current = newState;
            }
            // Maps null back to the marker for the compare; update stays the marker only if the
            // chosen state is null.
            if (expected == null) {
                expected = update;
            }
            if (current != null) {
                update = current;
            }
        } while (!stateFlow.h(expected, update));
    }

    public q0.e_2 createNode(int id) {
        return null;
    }

    public q0.e_2 findNode(int focus) {
        return null;
    }

    public boolean performAction(int id, int action, Bundle arguments) {
        return false;
    }

    /**
     * The child at the index is passed to RecyclerView.I and has its animation cleared before the
     * RecyclerView removes it; with no child there, only the removal runs.
     */
    public void removeViewAt(int index) {
        ViewGroup recyclerView = (RecyclerView) this.target;
        View child = recyclerView.getChildAt(index);
        if (child != null) {
            RecyclerView.I(child);
            child.clearAnimation();
        }
        recyclerView.removeViewAt(index);
    }
}
