/*
 * Defers one of two static calls as a Runnable: selector 0 calls SplashScreen$3.a with settings,
 * any other value calls SplashScreen.g with an activity, and both receive the stored flag and
 * listener.
 */
package com.capacitorjs.plugins.splashscreen;

import ui.HostActivity;

public final class f_2 implements Runnable {
    public final int i;
    public final Object l;
    public final Object m;
    public final boolean j;
    public final SplashListener k;

    public f_2(Object object, Object object2, boolean z, SplashListener listener, int i) {
        this.i = i;
        this.l = object;
        this.m = object2;
        this.j = z;
        this.k = listener;
    }

    @Override
    public final void run() {
        switch (this.i) {
            case 0:
                SplashScreen$3.a((SplashScreen$3) this.l, (SplashScreenSettings) this.m, this.j, this.k);
                break;
            default:
                SplashScreen.g((SplashScreen) this.l, (HostActivity) this.m, this.j, this.k);
                break;
        }
    }
}
