package com.valraro.app;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import g.m0_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

import l.s1_2;

import l1.w0;

import p0.o0_2;

/** Runs one of several posted actions on its target, chosen by kind. */
public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch in run(): 0 to 16 each have their own case, and any other value takes the
     * last branch.
     */
    public final int kind;
    public final Object target;

    /**
     * The target must have the type that the kind's case casts to, or run() throws
     * ClassCastException.
     */
    public ActionRunnable(int classAcceptOrder, Object intentAcceptParams) {
        this.kind = classAcceptOrder;
        this.target = intentAcceptParams;
    }

    /**
     * Kinds 0 to 4 return from the first switch, and every other kind falls through to the second.
     */
    @Override
    public final void run() {
        int kind = this.kind;
        Object obj = this.target;
        switch (kind) {
            case 0:
            {
                CourierLocationService courierLocationService = (CourierLocationService) obj;
                boolean running = CourierLocationService.running;
                // If sending throws, the re-post below is skipped and the repeating loop stops.
                courierLocationService.sendCurrentLocation();
                // Re-posts this same runnable, so the send repeats every intervalSeconds; 30 gives
                // a 30000 ms delay, and the cast to long before multiplying keeps it from
                // overflowing int.
                courierLocationService.mainHandler.postDelayed(this, ((long) courierLocationService.intervalSeconds) * 1000);
                return;
            }
            case 1:
            {
                m0_2 menuHost = (m0_2) obj;
                k.n_2 panelMenu = null;
                Window.Callback callback = menuHost.b;
                Menu menu = menuHost.p();
                // When the menu is not a k.n_2, the w() and v() pair is skipped.
                if (menu instanceof k.n_2) {
                    panelMenu = (k.n_2) menu;
                }
                if (panelMenu != null) {
                    panelMenu.w();
                }
                // The finally pairs v() with the earlier w() even when a callback throws.
                try {
                    menu.clear();
                    // onPreparePanel is reached only if onCreatePanelMenu returned true, and if
                    // either declines, the menu is left empty.
                    if (!callback.onCreatePanelMenu(0, menu) || !callback.onPreparePanel(0, null, menu)) {
                        menu.clear();
                    }
                    return;
                } finally {
                    if (panelMenu != null) {
                        panelMenu.v();
                    }
                }
            }
            case 2:
                ((s1_2) obj).s = null;
                ((s1_2) obj).drawableStateChanged();
                return;
            case 3:
                SearchView.SearchAutoComplete autoComplete = (SearchView.SearchAutoComplete) obj;
                // Shows the keyboard once per request, because the flag is cleared right after.
                if (autoComplete.m) {
                    ((InputMethodManager) autoComplete.getContext().getSystemService("input_method")).showSoftInput(autoComplete, 0);
                    autoComplete.m = false;
                    return;
                }
                return;
            case 4:
                Toolbar toolbar = (Toolbar) obj;
                toolbar.u();
                return;
        }
        switch (kind) {
            case 5:
            {
                l1.l_2 transitionHelperListener = (l1.l_2) obj;
                ValueAnimator ofFloat = transitionHelperListener.z;
                int state = transitionHelperListener.A;
                // State 1 cancels the running animator first, state 2 goes on from its current
                // value, and any other state does nothing.
                if (state == 1) {
                    ofFloat.cancel();
                } else if (state != 2) {
                    return;
                }
                transitionHelperListener.A = 3;
                // Starting from the current animated value avoids a jump; the animator then runs
                // to 0 over 500 ms in state 3.
                ofFloat.setFloatValues(new float[]{((Float) ofFloat.getAnimatedValue()).floatValue(), 0.0f});
                ofFloat.setDuration(500);
                ofFloat.start();
                return;
            }
            case 6:
                RecyclerView recyclerView = (RecyclerView) obj;
                l1.f0_2 baseAnimator = recyclerView.P;
                if (baseAnimator != null) {
                    l1.h itemAnimator = (l1.h) baseAnimator;
                    long duration = itemAnimator.d;
                    ArrayList arrayList = itemAnimator.h;
                    boolean isEmpty = arrayList.isEmpty();
                    ArrayList arrayList2 = itemAnimator.j;
                    boolean isEmpty2 = arrayList2.isEmpty();
                    ArrayList arrayList3 = itemAnimator.k;
                    boolean isEmpty3 = arrayList3.isEmpty();
                    ArrayList arrayList4 = itemAnimator.i;
                    boolean isEmpty4 = arrayList4.isEmpty();
                    // Animations start only when at least one of the four lists is non-empty, and
                    // q0 is reset either way.
                    if (!isEmpty || !isEmpty2 || !isEmpty4 || !isEmpty3) {
                        // Fade out the first list now; the other lists run after it, or at once when it was empty.
                        Iterator it = arrayList.iterator();
                        while (it.hasNext()) {
                            w0 holder = (w0) it.next();
                            View view = holder.a;
                            ViewPropertyAnimator animate = view.animate();
                            itemAnimator.q.add(holder);
                            animate.setDuration(duration).alpha(0.0f).setListener(new l1.c_2(itemAnimator, holder, animate, view)).start();
                        }
                        arrayList.clear();
                        // The list is copied into a new batch before clearing, so the posted
                        // runnable keeps its items.
                        if (!isEmpty2) {
                            ArrayList arrayList5 = new ArrayList();
                            arrayList5.addAll(arrayList2);
                            itemAnimator.m.add(arrayList5);
                            arrayList2.clear();
                            l1.b_2 moveRunnable = new l1.b_2(itemAnimator, arrayList5, 0);
                            // Delayed by duration when fades are running, so these start after
                            // them, and run at once otherwise.
                            if (!isEmpty) {
                                View view2 = ((l1.g_2) arrayList5.get(0)).a.a;
                                WeakHashMap weakHashMap = o0_2.a;
                                view2.postOnAnimationDelayed(moveRunnable, duration);
                            } else {
                                moveRunnable.run();
                            }
                        }
                        if (!isEmpty3) {
                            ArrayList arrayList6 = new ArrayList();
                            arrayList6.addAll(arrayList3);
                            itemAnimator.n.add(arrayList6);
                            arrayList3.clear();
                            l1.b_2 changeRunnable = new l1.b_2(itemAnimator, arrayList6, 1);
                            if (!isEmpty) {
                                View view3 = ((l1.f_2) arrayList6.get(0)).a.a;
                                WeakHashMap weakHashMap2 = o0_2.a;
                                view3.postOnAnimationDelayed(changeRunnable, duration);
                            } else {
                                changeRunnable.run();
                            }
                        }
                        if (!isEmpty4) {
                            ArrayList arrayList7 = new ArrayList();
                            arrayList7.addAll(arrayList4);
                            itemAnimator.l.add(arrayList7);
                            arrayList4.clear();
                            l1.b_2 addRunnable = new l1.b_2(itemAnimator, arrayList7, 2);
                            // Runs at once only when the other three lists were all empty.
                            if (isEmpty && isEmpty2 && isEmpty3) {
                                addRunnable.run();
                            } else {
                                long removeDelay = isEmpty ? 0L : duration;
                                // For example, with duration 120, e 250 and f 200, and all lists
                                // non-empty, the delay is max(250, 200) + 120 = 370 ms.
                                long totalDelay = Math.max(!isEmpty2 ? itemAnimator.e : 0L, !isEmpty3 ? itemAnimator.f : 0L) + removeDelay;
                                View view4 = ((w0) arrayList7.get(0)).a;
                                WeakHashMap weakHashMap3 = o0_2.a;
                                view4.postOnAnimationDelayed(addRunnable, totalDelay);
                            }
                        }
                    }
                }
                // Reset whether or not an animator is set.
                recyclerView.q0 = false;
                return;
            case 7:
                ((StaggeredGridLayoutManager) obj).B0();
                return;
            case 8:
                p3.j_2 pendingCall = (p3.j_2) obj;
                IOException iOException = new IOException("TIMEOUT");
                // Logs only when c(...) returns true and stays silent otherwise.
                if (pendingCall.c(iOException)) {
                    Log.w("Rpc", "No response");
                    return;
                }
                return;
            case 9:
                View endIcon = ((TextInputLayout) obj).j.n;
                endIcon.performClick();
                endIcon.jumpDrawablesToCurrentState();
                return;
            case 10:
                o3.a_2 wakeLock = (o3.a_2) obj;
                Object obj2 = wakeLock.a;
                // The check, the release and the second check all run under the lock held in a.
                synchronized (obj2) {
                    if (wakeLock.b()) {
                        Log.e("WakeLock", String.valueOf(wakeLock.j).concat(" ** IS FORCE-RELEASED ON TIMEOUT **"));
                        wakeLock.d();
                        // If it is still held after d(), sets c to 1 and calls e().
                        if (wakeLock.b()) {
                            wakeLock.c = 1;
                            wakeLock.e();
                        }
                    }
                    return;
                }
            case 11:
                // onCanceled runs while holding the lock in j.
                synchronized (((p3.m_2) obj).j) {
                    ((p3.c_2) ((p3.m_2) obj).k).onCanceled();
                }
                return;
            case 12:
                ((q2.p_2) obj).h();
                return;
            case 13:
                p2.c_2 client = ((q2.p_2) ((t1.h) obj).i).c;
                client.c(client.getClass().getName().concat(" disconnecting because it was signed out."));
                return;
            case 14:
                ((q2.z_2) obj).i.b(new o2.a_2(4));
                return;
            case 15:
                s0.d_2 autoScroller = (s0.d_2) obj;
                s1_2 listView = autoScroller.j;
                s0.a_2 scroller = autoScroller.h;
                // Only v gates the step, and t marks the first run, which resets the scroller's
                // clock and sets h to 0.5.
                if (autoScroller.v) {
                    if (autoScroller.t) {
                        autoScroller.t = false;
                        long currentTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                        scroller.e = currentTimeMillis;
                        scroller.g = -1;
                        scroller.f = currentTimeMillis;
                        scroller.h = 0.5f;
                    }
                    // Stops once g is set (above 0) and more than i ms have passed since g.
                    if (scroller.g <= 0 || AnimationUtils.currentAnimationTimeMillis() <= scroller.g + scroller.i) {
                        if (!autoScroller.e()) {
                            autoScroller.v = false;
                            return;
                        }
                        // Sends one ACTION_CANCEL event (action 3) to the list, then recycles it.
                        if (autoScroller.u) {
                            autoScroller.u = false;
                            long uptimeMillis = SystemClock.uptimeMillis();
                            MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                            listView.onTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                        }
                        // An f of 0 means the start time was never set, so the step throws
                        // instead.
                        if (scroller.f != 0) {
                            long currentTimeMillis2 = AnimationUtils.currentAnimationTimeMillis();
                            float value = scroller.a(currentTimeMillis2);
                            long elapsed = currentTimeMillis2 - scroller.f;
                            scroller.f = currentTimeMillis2;
                            // The delta is elapsed times (4v - 4v²) times d, and the cast
                            // truncates toward zero. For example, v 0.5 gives 1, so 16 ms with d
                            // 10 scrolls 160 px, while v 0 or 1 scrolls nothing.
                            autoScroller.x.scrollListBy((int) (elapsed * (value * 4.0f + -4.0f * value * value) * scroller.d));
                            WeakHashMap weakHashMap4 = o0_2.a;
                            // Re-posts itself for the next frame while scrolling continues.
                            listView.postOnAnimation(this);
                            return;
                        }
                        throw new RuntimeException("Cannot compute scroll delta before calling start()");
                    }
                    autoScroller.v = false;
                    return;
                }
                return;
            case 16:
                ((u0.d_2) obj).n(0);
                return;
            default:
                // Handles kind 17 and any other value not listed above.
                l4.f_2 stateSettler = (l4.f_2) obj;
                stateSettler.b = false;
                BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) stateSettler.e;
                u0.d_2 helper = bottomSheetBehavior.O;
                // If the helper's f() returns true, calls c again with the same state; otherwise,
                // only when N is 2, passes that state to I.
                if (helper != null && helper.f()) {
                    stateSettler.c(stateSettler.c);
                    return;
                } else if (bottomSheetBehavior.N == 2) {
                    bottomSheetBehavior.I(stateSettler.c);
                    return;
                } else {
                    return;
                }
        }
    }
}
