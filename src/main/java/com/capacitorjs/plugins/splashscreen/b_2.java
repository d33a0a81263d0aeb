/*
 * Holds a deferred splash-screen step as a Runnable. The selector picks the static method, and the
 * two stored objects are cast to that method's types only when run executes.
 */
package com.capacitorjs.plugins.splashscreen;

import ui.HostActivity;

public final class b_2 implements Runnable {
    public final int i;
    public final Object j;
    public final Object k;

    public b_2(int i, Object object, Object object2) {
        this.i = i;
        this.j = object;
        this.k = object2;
    }

    @Override
    public final void run() {
        // Selectors 0, 1 and 2 call SplashScreen j, a and f with an activity. Any other value
        // expects SplashScreen$2 and settings instead, so a mismatched selector fails with a cast
        // error.
        switch (this.i) {
            case 0:
                SplashScreen.j((SplashScreen) this.j, (HostActivity) this.k);
                break;
            case 1:
                SplashScreen.a((SplashScreen) this.j, (HostActivity) this.k);
                break;
            case 2:
                SplashScreen.f((SplashScreen) this.j, (HostActivity) this.k);
                break;
            default:
                SplashScreen$2.a((SplashScreen$2) this.j, (SplashScreenSettings) this.k);
                break;
        }
    }
}
